package jp.valdefen.libs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import jp.valdefen.dino.R;

/**
 * Creates the app's home-screen shortcut icon.
 */
public final class ShortCutIcon {

	/** Id of the pinned shortcut (API 26+). */
	private static final String SHORTCUT_ID = "app_launcher";
	/** Legacy launcher broadcast (below API 26). */
	private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

	private ShortCutIcon() {
	}

	/**
	 * Asks the home screen to add a shortcut that starts the app's launcher activity.
	 * API 26+ requests a pinned shortcut (the launcher asks the user); older versions send
	 * the legacy install broadcast.
	 *
	 * @param context any context of the app
	 */
	public static void createAppShortCutIcon(final Context context) {
		final PackageManager pm = context.getPackageManager();
		final String label = context.getApplicationInfo().loadLabel(pm).toString();

		final Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
			if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported()) {
				return;
			}
			final ShortcutInfo info = new ShortcutInfo.Builder(context, SHORTCUT_ID)
					.setShortLabel(label)
					.setIcon(Icon.createWithResource(context, R.drawable.main))
					.setIntent(launchIntent)
					.build();
			shortcutManager.requestPinShortcut(info, null);
		} else {
			final Intent install = new Intent(ACTION_INSTALL_SHORTCUT);
			install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
			install.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
			install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(context, R.drawable.main));
			install.putExtra("duplicate", false);
			context.sendBroadcast(install);
		}
	}
}
