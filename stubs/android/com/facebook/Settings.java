/* Stand-in for the Facebook SDK's Settings (install attribution for ads): publishInstallAsync only
 * records, once per app id, that the install would be published. It sends nothing off the machine. */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public final class Settings {

	private static final String TAG = "FacebookSettings";

	private static final String PREFS_NAME = "com.facebook.sdk.attributionTracking";

	private static final String KEY_SUFFIX_PUBLISHED = "ping";

	private Settings() {
	}

	/**
	 * Records that the install of applicationId would be published; the SDK does this once per app
	 * id. Runs at once, as there is nothing to wait for.
	 */
	public static void publishInstallAsync(final Context context, final String applicationId) {
		if (TextUtils.isEmpty(applicationId)) {
			return;
		}
		final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final String key = applicationId + KEY_SUFFIX_PUBLISHED;
		synchronized (Settings.class) {
			if (prefs.getLong(key, 0) != 0) {
				return;
			}
			prefs.edit().putLong(key, System.currentTimeMillis()).commit();
		}
		Log.i(TAG, "install would be published for app id " + applicationId + " (nothing sent)");
	}
}
