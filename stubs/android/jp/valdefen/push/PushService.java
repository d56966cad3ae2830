/* Stand-in for the push service (Google Cloud Messaging): it hands out registration ids and
 * delivers a push as a broadcast to the app's own package. It sends nothing off the machine. */
package jp.valdefen.push;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class PushService {

	/** Action of a delivered push (what the push service broadcasts). */
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/** Registration id per sender id, kept for the life of the process. */
	private static final Map<String, String> REGISTRATIONS = new HashMap<String, String>();

	private PushService() {
	}

	/** @return this device's registration id for senderId (random, the same for the process) */
	public static synchronized String register(final Context context, final String senderId) {
		String id = REGISTRATIONS.get(senderId);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			REGISTRATIONS.put(senderId, id);
		}
		return id;
	}

	/** Delivers a push: broadcasts {@link #ACTION_RECEIVE} with extra "message" = jsonMessage to this app. */
	public static void send(final Context context, final String jsonMessage) {
		final Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra("message", jsonMessage);
		context.sendBroadcast(intent);
	}
}
