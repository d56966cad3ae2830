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
		if (mActivity.isFinishing()) {
			result.cancel();
			return true;
		}
		new AlertDialog.Builder(mActivity) //
				.setMessage(message) //
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						result.confirm();
					}
				}) //
				.setOnCancelListener(new CancelResult(result)) //
				.show();
		return true;
	}

	@Override
	public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
		if (mActivity.isFinishing()) {
			result.cancel();
			return true;
		}
		new AlertDialog.Builder(mActivity) //
				.setMessage(message) //
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						result.confirm();
					}
				}) //
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						result.cancel();
					}
				}) //
				.setOnCancelListener(new CancelResult(result)) //
				.show();
		return true;
	}

	@Override
	public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
		Log.d(TAG, consoleMessage.messageLevel() + ": " + consoleMessage.message() //
				+ " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
		return true;
	}

	/** Cancels the JavaScript dialog when the native one is closed by the back key. */
	private static class CancelResult implements DialogInterface.OnCancelListener {
		private final JsResult mResult;

		CancelResult(final JsResult result) {
			mResult = result;
		}

		@Override
		public void onCancel(final DialogInterface dialog) {
			mResult.cancel();
		}
	}
}
