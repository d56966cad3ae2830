/* Stand-in for the DoCoMo carrier API library: there is no native library here; loadLibrary() only
 * marks the API as loaded and logs. It sends nothing off the machine. */
package jp.valdefen.api.docomo;

import android.util.Log;

public final class DoCoMoAPI {

	private static final String TAG = "DoCoMoAPI";

	private static boolean loaded;

	private DoCoMoAPI() {
	}

	/** Marks the API as loaded (once). */
	public static synchronized void loadLibrary() {
		if (!loaded) {
			loaded = true;
			Log.i(TAG, "DoCoMo API marked as loaded (no native library in this build)");
		}
	}
}
