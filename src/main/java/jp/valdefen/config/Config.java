package jp.valdefen.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.valdefen.dino.R;
import jp.valdefen.util.Crypto;
import jp.valdefen.util.StringUtil;
import jp.valdefen.webbaseapp.ValdefenApplication;

/**
 * The app's settings: those fetched from the service (settings.json) and those kept on the
 * device across launches. Everything is stored in SharedPreferences.
 */
public class Config {

	/** Follows the app's debuggable flag; set when the Config is built. */
	public static boolean debuggable = false;

	/** Sends the apdebug cookie to the service. */
	public static boolean isApDebug = false;

	/** Where the settings are fetched from. The debug URL dialog replaces it. */
	public static String URL_SETTINGS = "http://app.studio.example/api/settings.json";

	private static final String PREFS_NAME = "config";
	private static final String KEY_SETTINGS = "settings";
	private static final String KEY_NUMBER_OF_LAUNCHES = "numberOfLaunches";
	private static final String KEY_INSTALL_DATE = "installDate";
	private static final String KEY_VERSION_CODE_OF_LAST_LAUNCH = "versionCodeOfLastLaunch";
	private static final String KEY_REFERRER = "referrer";
	private static final String KEY_OPEN_CONVERSION_PAGE = "openConversionPage";
	private static final String KEY_DEVICE_PIXCEL_RATIO = "devicePixcelRatio";

	private final Context mContext;
	private final SharedPreferences mPrefs;
	private final Session mSession;
	private JSONObject mSettings;

	public Config(final Context context) {
		mContext = context.getApplicationContext();
		mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mSession = new Session();
		mSettings = parse(mPrefs.getString(KEY_SETTINGS, null));
		debuggable = (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	private static JSONObject parse(final String json) {
		try {
			return json == null ? new JSONObject() : new JSONObject(json);
		} catch (final JSONException e) {
			return new JSONObject();
		}
	}

	/**
	 * Clears everything the app keeps: stored settings, session, launch records and cookies.
	 */
	public static void allClear(final Context context) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
		((ValdefenApplication) context.getApplicationContext()).getConfig().mSettings = new JSONObject();
		CookieManager.getInstance().removeAllCookie();
	}

	/**
	 * Takes the fetched settings when they hold what the app needs.
	 *
	 * @return false when the start, upgrade or base URL or the cookie domain is missing
	 */
	public boolean setSettings(final JSONObject settings) {
		final JSONObject urls = settings.optJSONObject("urls");
		if (urls == null || urls.optString("start").length() == 0 || urls.optString("upgrade").length() == 0
				|| urls.optString("base").length() == 0 || settings.optString("cookieDomain").length() == 0) {
			return false;
		}
		mSettings = settings;
		UrlConfig.clearAll();
		return true;
	}

	/** Stores the settings taken by {@link #setSettings(JSONObject)} for later launches. */
	public void save() {
		mPrefs.edit().putString(KEY_SETTINGS, mSettings.toString()).commit();
	}

	private String url(final String name) {
		String url = UrlConfig.get(name);
		if (url == null) {
			final JSONObject urls = mSettings.optJSONObject("urls");
			url = urls == null ? null : urls.optString(name, null);
			UrlConfig.put(name, url);
		}
		return url;
	}

	public String getUrlOfStart() {
		return url("start");
	}

	public String getUrlOfUpgrade() {
		return url("upgrade");
	}

	public String getBaseUrl() {
		return url("base");
	}

	public String getUrlOfGuestCheckInPage() {
		return url("guestCheckInPage");
	}

	public String getUrlOfGuestCheckInPost() {
		return url("guestCheckInPost");
	}

	public String getUrlOfCheckInPost() {
		return url("checkInPost");
	}

	public String getUrlOfInAppBillingSuccess() {
		return url("inAppBillingSuccess");
	}

	public String getUrlOfDepositPrepare() {
		return url("depositPrepare");
	}

	public String getUrlOfDepositPost() {
		return url("depositPost");
	}

	/** The lowest version code the service still accepts. */
	public int getRequiredVersionCode() {
		return mSettings.optInt("requiredVersionCode", 0);
	}

	public String getLocationCheckKey() {
		return mSettings.optString("locationCheckKey");
	}

	/**
	 * @return the names of the two location settings to turn on, or null when the service gives none
	 */
	public String[] getLocationSettingWording() {
		final JSONArray wording = mSettings.optJSONArray("locationSettingWording");
		if (wording == null || wording.length() < 2) {
			return null;
		}
		return new String[] { wording.optString(0), wording.optString(1) };
	}

	// Cookies ////////////////////////////////////////////////////////////////

	public String getCookieDomain() {
		return mSettings.optString("cookieDomain");
	}

	public String getCookieWebBaseAppDomain() {
		return mSettings.optString("webBaseAppDomain", getCookieDomain());
	}

	public String getAppVersionCookieName() {
		return "appVersion";
	}

	public String getOSVersionCookieName() {
		return "osVersion";
	}

	public String getAppTypeCookieName() {
		return "appType";
	}

	public String getAppTypeCookieValue() {
		return "android";
	}

	public String getWebBaseAppAndroidTokenCookieName() {
		return "androidToken";
	}

	/**
	 * A token the service checks: the time in seconds and a hash of it with the version code.
	 */
	public String generateToken() {
		final String time = Long.toString(System.currentTimeMillis() / 1000);
		return time + "." + StringUtil.generateHashByJoiningColon(Crypto.getGuestSeed(),
				new String[] { Integer.toString(getVersionCode()), time });
	}

	public Session getSession() {
		return mSession;
	}

	// Launch records /////////////////////////////////////////////////////////

	public void incrementNumberOfLaunches() {
		mPrefs.edit().putInt(KEY_NUMBER_OF_LAUNCHES, mPrefs.getInt(KEY_NUMBER_OF_LAUNCHES, 0) + 1).commit();
	}

	public String getInstallDate() {
		return mPrefs.getString(KEY_INSTALL_DATE, null);
	}

	public void setInstallDate(final String installDate) {
		mPrefs.edit().putString(KEY_INSTALL_DATE, installDate).commit();
	}

	/**
	 * @return true on the first launch after an update; false on a new install and on later launches
	 */
	public boolean isUpdatedAndFirstLaunchOfThisVersion() {
		final int last = mPrefs.getInt(KEY_VERSION_CODE_OF_LAST_LAUNCH, 0);
		return last != 0 && last != getVersionCode();
	}

	public void updateVersionCodeOfLastLaunch() {
		mPrefs.edit().putInt(KEY_VERSION_CODE_OF_LAST_LAUNCH, getVersionCode()).commit();
	}

	/** @return the install referrer, or "" when none was received */
	public String getReferrerAtInstalled() {
		return mPrefs.getString(KEY_REFERRER, "");
	}

	public void setReferrerAtInstalled(final String referrer) {
		mPrefs.edit().putString(KEY_REFERRER, referrer).commit();
	}

	public int getOpenConversionPageFlag() {
		return mPrefs.getInt(KEY_OPEN_CONVERSION_PAGE, 0);
	}

	public void setOpenConversionPageFlag() {
		mPrefs.edit().putInt(KEY_OPEN_CONVERSION_PAGE, 1).commit();
	}

	public float getDevicePixcelRatio() {
		return mPrefs.getFloat(KEY_DEVICE_PIXCEL_RATIO, 1.0f);
	}

	public void setDevicePixcelRatio(final float ratio) {
		mPrefs.edit().putFloat(KEY_DEVICE_PIXCEL_RATIO, ratio).commit();
	}

	/** The settings screen's auto-register switch. */
	public boolean isAutoRegisterSettingON() {
		return PreferenceManager.getDefaultSharedPreferences(mContext)
				.getBoolean(mContext.getString(R.string.pref_key_auto_register), false);
	}

	// Versions ///////////////////////////////////////////////////////////////

	private PackageInfo getPackageInfo() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getVersionName() {
		return getPackageInfo().versionName;
	}

	public int getVersionCode() {
		return getPackageInfo().versionCode;
	}

	public int getOSVersion() {
		return Build.VERSION.SDK_INT;
	}

	/** The service's session: the session cookie's name and its value, kept across launches. */
	public class Session {
		private static final String KEY_SID = "sid";

		public String getName() {
			return "sid";
		}

		public String getSid() {
			return mPrefs.getString(KEY_SID, null);
		}

		public void setSid(final String sid) {
			mPrefs.edit().putString(KEY_SID, sid).commit();
		}

		public void signOut() {
			mPrefs.edit().remove(KEY_SID).commit();
			CookieManager.getInstance().setCookie("http://" + getCookieDomain(), getName() + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
		}
	}
}
