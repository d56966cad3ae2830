package jp.valdefen.webbaseapp;

/**
 * App-wide constants.
 */
public final class AppConsts {
	private AppConsts() {
	}

	/**
	 * Base64 public license key of the app, used by the billing helper to check purchase
	 * signatures. Placeholder, replaced by the real key on release.
	 */
	public static String getAppLicenseKey() {
		return "YOUR_APP_LICENSE_KEY";
	}
}
