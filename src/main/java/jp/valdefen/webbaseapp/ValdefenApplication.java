package jp.valdefen.webbaseapp;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.util.HashMap;

import jp.valdefen.config.Config;
import jp.valdefen.util.AnalyticsUtil;

/**
 * The app's process-wide state: the Config, analytics, the wake lock, network and carrier checks,
 * and the location measurement that the check-in pages use.
 */
public class ValdefenApplication extends Application {

	/** docomo's MCC and MNC. */
	private static final String DOCOMO_OPERATOR = "44010";

	private Config mConfig;
	private AnalyticsUtil mAnalyticsUtil;
	private String mUrlOfShowSPModeDialog;
	private PowerManager.WakeLock mWakeLock;

	private LocationManager mLocationManager;
	private boolean mIsMeasuring = false;
	/** The latest fix of each provider. */
	private final HashMap<String, Location> mLocations = new HashMap<String, Location>();

	private final LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(final Location location) {
			synchronized (mLocations) {
				mLocations.put(location.getProvider(), location);
			}
		}

		public void onStatusChanged(final String provider, final int status, final Bundle extras) {
		}

		public void onProviderEnabled(final String provider) {
		}

		public void onProviderDisabled(final String provider) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mConfig = new Config(this);
		mAnalyticsUtil = new AnalyticsUtil(this);
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	public Config getConfig() {
		return mConfig;
	}

	public AnalyticsUtil getAnalyticsUtil() {
		return mAnalyticsUtil;
	}

	public void setUrlOfShowSPModeDialog(final String url) {
		mUrlOfShowSPModeDialog = url;
	}

	/** A launch is the first until settings from the service have been stored. */
	public boolean isFirstLaunch() {
		return mConfig.getUrlOfStart() == null;
	}

	/** Stores the settings just taken, so that later launches start on them. */
	public void setConfigDirty(final boolean dirty) {
		if (dirty) {
			mConfig.save();
		}
	}

	public boolean isUpdateRequired() {
		return mConfig.getVersionCode() < mConfig.getRequiredVersionCode();
	}

	// Network ////////////////////////////////////////////////////////////////

	private NetworkInfo getActiveNetworkInfo() {
		return ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	public boolean networkIsConnected() {
		final NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isMobileConnectivity() {
		final NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public boolean isCarrierDoCoMo() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager != null && DOCOMO_OPERATOR.equals(telephonyManager.getSimOperator());
	}

	// Wake lock //////////////////////////////////////////////////////////////

	/** Keeps the screen on while the app is in front. */
	@SuppressWarnings("deprecation")
	public void acquireWakeLock() {
		if (mWakeLock == null) {
			final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Dino");
			mWakeLock.setReferenceCounted(false);
		}
		mWakeLock.acquire();
	}

	public void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	// Location ///////////////////////////////////////////////////////////////

	public boolean isNetworkLocationEnabled() {
		return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public boolean isGPSLocationEnabled() {
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Starts measuring with the enabled providers. The locations of an earlier measurement are
	 * dropped.
	 *
	 * @return 1 started with both providers; 2 started without GPS; 3 started without the network
	 *         provider; -1 both providers are off; -2 already measuring; -3 the device has neither
	 *         provider
	 */
	public int startLocationMeasurement() {
		if (mIsMeasuring) {
			return -2;
		}
		if (!mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
				&& !mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
			return -3;
		}
		final boolean networkOn = isNetworkLocationEnabled();
		final boolean gpsOn = isGPSLocationEnabled();
		if (!networkOn && !gpsOn) {
			return -1;
		}
		synchronized (mLocations) {
			mLocations.clear();
		}
		mIsMeasuring = true;
		if (networkOn) {
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
		}
		if (gpsOn) {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
		}
		return networkOn && gpsOn ? 1 : (networkOn ? 2 : 3);
	}

	/**
	 * Stops measuring.
	 *
	 * @param clearLocations also drop the locations measured so far
	 */
	public void stopLocationMeasurement(final boolean clearLocations) {
		mLocationManager.removeUpdates(mLocationListener);
		mIsMeasuring = false;
		if (clearLocations) {
			synchronized (mLocations) {
				mLocations.clear();
			}
		}
	}

	/** @return a copy of the latest location of each provider */
	public HashMap<String, Location> getLocations() {
		synchronized (mLocations) {
			return new HashMap<String, Location>(mLocations);
		}
	}

	/** @return the newest of the measured locations, or null */
	public Location getLatestLocation() {
		Location latest = null;
		for (final Location location : getLocations().values()) {
			if (latest == null || location.getTime() > latest.getTime()) {
				latest = location;
			}
		}
		return latest;
	}

	/** @return the best accuracy measured, in metres, or Float.MAX_VALUE before any fix */
	public float getNowAccuracy() {
		float accuracy = Float.MAX_VALUE;
		for (final Location location : getLocations().values()) {
			if (location.hasAccuracy() && location.getAccuracy() < accuracy) {
				accuracy = location.getAccuracy();
			}
		}
		return accuracy;
	}
}
