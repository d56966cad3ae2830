package jp.valdefen.util.gcmtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import jp.valdefen.config.Config;
import jp.valdefen.push.PushService;
import jp.valdefen.webbaseapp.ValdefenApplication;

/**
 * Push registration and the app-internal broadcast that hands received pushes to the screen.
 */
public final class GCMUtil {

	private static final String TAG = "GCMUtil";

	/** Action of the app-internal broadcast sent for each received push. */
	public static final String ACTION_NOTIFICATION = "jp.valdefen.dino.NOTIFICATION";

	/** Extra of {@link #ACTION_NOTIFICATION}: the push JSON. */
	public static final String EXTRA_JSONSTR = "extra_jsonstr";

	/** Sender id of the push service. */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private static final String PREFS_NAME = "gcm";
	private static final String KEY_REGISTRATION_ID = "registrationId";
	private static final String KEY_VERSION_CODE = "versionCode";

	private GCMUtil() {
	}

	/** Registers receiver for {@link #ACTION_NOTIFICATION}; only this app can send it. */
	public static void registerNotificationReceiver(final Context context, final BroadcastReceiver receiver) {
		final IntentFilter filter = new IntentFilter(ACTION_NOTIFICATION);
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/** Unregisters receiver; nothing happens when it is not registered. */
	public static void unregisterNotificationReceiver(final Context context, final BroadcastReceiver receiver) {
		try {
			context.unregisterReceiver(receiver);
		} catch (final IllegalArgumentException e) {
			Log.d(TAG, "receiver was not registered");
		}
	}

	/**
	 * @return true when no registration id is stored or it was stored by another version of the app
	 */
	public static boolean isNeedToRegister(final Context context, final Config config) {
		final SharedPreferences prefs = getPrefs(context);
		return TextUtils.isEmpty(prefs.getString(KEY_REGISTRATION_ID, null))
				|| prefs.getInt(KEY_VERSION_CODE, Integer.MIN_VALUE) != config.getVersionCode();
	}

	/**
	 * Gets a registration id from the push service and stores it with the app's version code.
	 * Blocking: call off the main thread.
	 */
	public static void register(final Context context) {
		final String registrationId = PushService.register(context, SENDER_ID);
		if (TextUtils.isEmpty(registrationId)) {
			Log.w(TAG, "registration failed");
			return;
		}
		getPrefs(context).edit() //
				.putString(KEY_REGISTRATION_ID, registrationId) //
				.putInt(KEY_VERSION_CODE, ((ValdefenApplication) context.getApplicationContext()).getConfig().getVersionCode()) //
				.commit();
		Log.d(TAG, "registered: " + registrationId);
	}

	private static SharedPreferences getPrefs(final Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
