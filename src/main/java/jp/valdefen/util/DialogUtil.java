package jp.valdefen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Shows dialogs from any thread.
 */
public final class DialogUtil {

	private DialogUtil() {
	}

	/**
	 * Shows the builder's dialog on its activity's UI thread, unless the activity is finishing.
	 */
	public static void show(final AlertDialog.Builder builder) {
		final Activity activity = findActivity(builder.getContext());
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!activity.isFinishing()) {
					builder.show();
				}
			}
		});
	}

	/** Shows a dialog with a title, a message and one button that closes it. */
	public static void showSimpleDialog(final Context context, final int titleId, final int messageId, final int buttonId) {
		show(new AlertDialog.Builder(context).setTitle(titleId).setMessage(messageId).setPositiveButton(buttonId, null));
	}

	/** Shows a dialog with a title, a message and one button that closes it. */
	public static void showSimpleDialog(final Context context, final String title, final String message, final int buttonId) {
		show(new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(buttonId, null));
	}

	/** @return the activity behind the context (builders wrap it in a themed context) */
	private static Activity findActivity(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
