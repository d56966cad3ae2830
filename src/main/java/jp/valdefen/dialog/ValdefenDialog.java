package jp.valdefen.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import jp.valdefen.dino.R;
import jp.valdefen.webbaseapp.ValdefenApplication;

/**
 * The app's own dialogs.
 */
public class ValdefenDialog extends AlertDialog {

	protected ValdefenDialog(final Context context) {
		super(context);
	}

	public static class Builder {
		private final Context mContext;

		public Builder(final Context context) {
			mContext = context;
		}

		/**
		 * Tells of the update; its OK records this version, so it shows once per version.
		 *
		 * @return the dialog, or null when the activity is finishing
		 */
		public ValdefenDialog createInformChangeDialog() {
			if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
				return null;
			}
			final ValdefenDialog dialog = new ValdefenDialog(mContext);
			dialog.setIcon(R.drawable.ic_dialog_info);
			dialog.setTitle(R.string.inform_change_title);
			dialog.setMessage(mContext.getString(R.string.inform_change_message));
			dialog.setCancelable(false);
			dialog.setButton(BUTTON_POSITIVE, mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface d, final int which) {
					((ValdefenApplication) mContext.getApplicationContext()).getConfig().updateVersionCodeOfLastLaunch();
				}
			});
			return dialog;
		}
	}
}
