package jp.valdefen.webbaseapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the referrer that the store sends once the app is installed.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String referrer = intent.getStringExtra("referrer");
		if (referrer != null) {
			((ValdefenApplication) context.getApplicationContext()).getConfig().setReferrerAtInstalled(referrer);
		}
	}
}
