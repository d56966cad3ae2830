/*
 * Turns the page's JavaScript alert and confirm into native dialogs on the activity and logs
 * console messages. Both go through showJsDialog, which always returns true so the WebView leaves
 * the JsResult to this client instead of showing its own dialog; confirm differs only by adding a
 * Cancel button.
 */
package jp.valdefen.libs.webkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.valdefen.dino.R;

/**
 * Shows the page's JavaScript alert and confirm as native dialogs on the activity, and logs the
 * console messages.
 */
public class ValdefenWebChromeClient extends WebChromeClient {

	private static final String TAG = "WebConsole";

	private final Activity mActivity;

	public ValdefenWebChromeClient(final Activity activity) {
		mActivity = activity;
	}

	@Override
	public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
		return showJsDialog(message, result, false);
	}

	@Override
	public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
		return showJsDialog(message, result, true);
	}

	/** OK confirms the result; Cancel, the back key or a finishing activity cancels it. */
	private boolean showJsDialog(final String message, final JsResult result, final boolean withCancel) {
		// A finishing activity cannot show a dialog, so the result is answered at once rather than
		// left pending.
		if (mActivity.isFinishing()) {
			result.cancel();
			return true;
		}
		final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Alert has only OK, so this branch is reached only by confirm's Cancel.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					result.confirm();
				} else {
					result.cancel();
				}
			}
		};
		final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity) //
				.setMessage(message) //
				.setPositiveButton(R.string.ok, onClick) //
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// Covers the back key, which closes the dialog without any button, so
						// every path still answers the result.
						result.cancel();
					}
				});
		if (withCancel) {
			builder.setNegativeButton(R.string.cancel, onClick);
		}
		builder.show();
		return true;
	}

	@Override
	public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
		Log.d(TAG, consoleMessage.messageLevel() + ": " + consoleMessage.message() //
				+ " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
		// True marks the message as handled here.
		return true;
	}
}
