package jp.valdefen.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import jp.valdefen.dino.R;

/**
 * The dialog shown when a request failed for the network: retry or cancel.
 */
public final class NetworkErrorDialog {

	private NetworkErrorDialog() {
	}

	/**
	 * Builds and shows the dialog. Call on the main thread.
	 *
	 * @return the shown dialog
	 */
	public static AlertDialog create(final Context context, final DialogInterface.OnClickListener retry,
			final DialogInterface.OnClickListener cancel) {
		final AlertDialog dialog = new AlertDialog.Builder(context) //
				.setIcon(R.drawable.ic_dialog_error) //
				.setTitle(R.string.network_error) //
				.setMessage(R.string.network_error_occurred) //
				.setPositiveButton(R.string.retry, retry) //
				.setNegativeButton(R.string.cancel, cancel) //
				.setCancelable(false) //
				.create();
		dialog.show();
		return dialog;
	}
}
