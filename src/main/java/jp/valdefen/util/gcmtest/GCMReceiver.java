package jp.valdefen.util.gcmtest;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import jp.valdefen.dino.R;
import jp.valdefen.webbaseapp.StartActivity;

/**
 * Receives pushes ({"title","message","url"} in the extra "message"): hands the JSON to the screen
 * by the app-internal broadcast and posts a notification whose tap opens the url in StartActivity.
 */
public class GCMReceiver extends BroadcastReceiver {

	private static final String TAG = "GCMReceiver";

	/** Action of a push delivered by the push service. */
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/** Tag of the push notifications. */
	private static final String NOTIFY_TAG = "push";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (!ACTION_RECEIVE.equals(intent.getAction())) {
			return;
		}
		final String json = intent.getStringExtra("message");
		Log.d(TAG, "onReceive: " + json);
		if (TextUtils.isEmpty(json)) {
			return;
		}

		final Intent internal = new Intent(GCMUtil.ACTION_NOTIFICATION);
		internal.setPackage(context.getPackageName());
		internal.putExtra(GCMUtil.EXTRA_JSONSTR, json);
		context.sendBroadcast(internal);

		try {
			final JSONObject push = new JSONObject(json);
			notify(context, push.optString("title", ""), push.optString("message", ""), push.optString("url", ""));
		} catch (final JSONException e) {
			Log.e(TAG, "bad push JSON: " + json, e);
		}
	}

	/**
	 * Posts the notification. Its id comes from the url, so a newer push with the same link
	 * replaces the older one.
	 */
	private static void notify(final Context context, String title, final String message, final String url) {
		if (TextUtils.isEmpty(title)) {
			title = context.getString(R.string.app_name);
		}
		final int notifyId = url.hashCode() == 0 ? 1 : url.hashCode();

		final Intent open = TextUtils.isEmpty(url) ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		open.setClass(context, StartActivity.class);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		open.putExtra("notifyid", notifyId);
		open.putExtra("notifytag", NOTIFY_TAG);
		final PendingIntent pending = PendingIntent.getActivity(context, notifyId, open, PendingIntent.FLAG_UPDATE_CURRENT);

		final Notification notification = new Notification.Builder(context) //
				.setSmallIcon(R.drawable.main) //
				.setContentTitle(title) //
				.setContentText(message) //
				.setTicker(message) //
				.setWhen(System.currentTimeMillis()) //
				.setAutoCancel(true) //
				.setContentIntent(pending) //
				.build();
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.notify(NOTIFY_TAG, notifyId, notification);
		}
	}
}
