package jp.valdefen.webbaseapp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.webkit.CookieManager;
import android.widget.TextView;

import jp.valdefen.config.Config;
import jp.valdefen.dino.R;

/**
 * Base of the app's activities: the UI handler, the app's Config, a progress dialog and the
 * WebView's cookies.
 */
public class ValdefenActivity extends Activity {

	/** Bound to the thread that constructs the activity, the UI thread. */
	public Handler handler = new Handler();

	private Dialog progressDialog;

	public Config getConfig() {
		return getApplicationContext().getConfig();
	}

	/** Shows a non-cancelable progress dialog with the message; callable from any thread. */
	public void showProgressDialog(final String message) {
		handler.post(new Runnable() {
			public void run() {
				progressDialog = new Dialog(ValdefenActivity.this, R.style.Dialog);
				progressDialog.setCancelable(false);
				progressDialog.setContentView(R.layout.custom_progress_dialog);
				((TextView) progressDialog.findViewById(R.id.progressDialogMessage)).setText(message);
				progressDialog.show();
			}
		});
	}

	/** Dismisses the latest progress dialog; callable from any thread. */
	public void dismissProgressDialog() {
		handler.post(new Runnable() {
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Sets a cookie for the domain. A domain starting with "." covers its subdomains.
	 */
	public void setCookie(final String domain, final String name, final String value) {
		final String host = domain.startsWith(".") ? domain.substring(1) : domain;
		CookieManager.getInstance().setCookie("http://" + host, name + "=" + value + "; domain=" + domain + "; path=/");
	}

	/**
	 * @return the value of the domain's cookie with that name, or null when there is none
	 */
	public String getCookie(final String domain, final String name) {
		final String cookies = CookieManager.getInstance().getCookie("http://" + domain);
		if (cookies != null) {
			for (final String cookie : cookies.split(";")) {
				final String[] pair = cookie.trim().split("=", 2);
				if (pair[0].equals(name)) {
					return pair.length > 1 ? pair[1] : "";
				}
			}
		}
		return null;
	}

	@Override
	public ValdefenApplication getApplicationContext() {
		return (ValdefenApplication) super.getApplicationContext();
	}
}
