package jp.valdefen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

/**
 * Shows dialogs from any thread.
 */
public final class DialogUtil {

	private DialogUtil() {
	}

	/**
	 * Shows the builder's dialog on the UI thread. Nothing is shown when the builder's activity is
	 * finishing.
	 */
	public static void show(final AlertDialog.Builder builder) {
		final Activity activity = findActivity(builder.getContext());
		final Runnable showing = new Runnable() {
			@Override
			public void run() {
				if (activity == null || !activity.isFinishing()) {
					builder.show();
				}
			}
		};
		if (activity != null) {
			if (!activity.isFinishing()) {
				activity.runOnUiThread(showing);
			}
		} else if (Looper.myLooper() == Looper.getMainLooper()) {
			showing.run();
		} else {
			new Handler(Looper.getMainLooper()).post(showing);
		}
	}

	/** Shows a dialog with a title, a message and one button that closes it. */
	public static void showSimpleDialog(final Context context, final int titleId, final int messageId, final int buttonId) {
		show(new AlertDialog.Builder(context).setTitle(titleId).setMessage(messageId).setPositiveButton(buttonId, null));
	}

	/** Shows a dialog with a title, a message and one button that closes it. */
	public static void showSimpleDialog(final Context context, final String title, final String message, final int buttonId) {
		show(new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(buttonId, null));
	}

	/** @return the activity behind the context (builders wrap it in a themed context), or null */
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
