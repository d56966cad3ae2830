/*
 * Stand-in for the analytics service: page views and custom variables are written to the log
 * only. Nothing is sent off the machine.
 */
package jp.valdefen.util;

import android.content.Context;
import android.util.Log;

public class AnalyticsUtil {

	private static final String TAG = "AnalyticsUtil";

	public static final int SLOT_NO1 = 1;
	public static final int SCOPE_PAGE = 3;

	public AnalyticsUtil(final Context context) {
	}

	public void trackPageView(final String path) {
		Log.i(TAG, "trackPageView " + path);
	}

	public void setCustomVar(final int slot, final String name, final String value, final int scope) {
		Log.i(TAG, "setCustomVar " + slot + " " + name + "=" + value + " scope " + scope);
	}
}
