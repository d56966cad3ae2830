/*
 * Drives the preference screen under Robolectric: each test first shapes system services through
 * their shadows (location providers, SIM operator, active network) and then builds the activity,
 * because the screen reads that state when it is set up. The tests then check preference
 * summaries, enabled state, the app config and the intents that clicks start. The helpers build a
 * fresh activity, look up a preference by its string-resource key, and click it through its row in
 * the list adapter.
 */
package jp.valdefen.webbaseapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.pm.*;
import android.location.LocationManager;
import android.net.*;
import android.os.Looper;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ListView;
import java.util.List;
import jp.valdefen.dino.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {
	/**
	 * The first test casts this application context to ValdefenApplication to read the config, so
	 * the runner must create that class.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** Location summary from the providers; the auto-register switch check-in reads; the shortcut's OK pins the app; back gives RESULT_OK. */
	@Test
	public void summaryShortcutAndBack() throws Exception {
		// Providers are set before open() because the summary is built at setup: network on and
		// GPS off give the two-line summary asserted below.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ValdefenPreferenceActivity a = open();
		assertEquals("ネットワーク位置情報を使用する\nGPSを使用しない", pref(a, R.string.pref_key_location_service).getSummary().toString());
		click(a, R.string.pref_key_auto_register);
		assertTrue(((ValdefenApplication) app).getConfig().isAutoRegisterSettingON());
		click(a, R.string.pref_key_create_shortcut);
		// Accepting the confirmation and then idling the looper lets the pin request finish before
		// the pinned list is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
		assertEquals(StartActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	/** The sp-mode items: hidden off docomo, disabled off mobile data, otherwise opening the sp-mode pages. */
	@Test
	public void docomoItems() throws Exception {
		// With the default SIM operator this preference is absent, so findPreference returns null.
		assertNull(pref(open(), R.string.pref_key_docomospmode));
		// Each state change is followed by a new open(), since the items are enabled or removed at
		// setup, not later.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("44010");
		network(ConnectivityManager.TYPE_WIFI);
		ValdefenPreferenceActivity a = open();
		assertFalse(pref(a, R.string.pref_key_docomospmode).isEnabled());
		assertFalse(pref(a, R.string.pref_key_docomospmode2).isEnabled());
		network(ConnectivityManager.TYPE_MOBILE);
		a = open();
		click(a, R.string.pref_key_docomospmode);
		assertEquals("https://spmode.ne.jp/setting/apiControlAuthKeyClean.do", shadowOf(a).getNextStartedActivity().getDataString());
		click(a, R.string.pref_key_docomospmode2);
		assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("https://spmode.ne.jp/setting/apiUsePermitAuthAction.do?"));
	}

	/**
	 * Replaces the active network with a connected one of the given ConnectivityManager type.
	 */
	private void network(int type) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Runs create, start and resume and returns a new instance on each call.
	 */
	private static ValdefenPreferenceActivity open() {
		return Robolectric.buildActivity(ValdefenPreferenceActivity.class).setup().get();
	}

	private static Preference pref(ValdefenPreferenceActivity a, int key) {
		return a.findPreference(a.getString(key));
	}

	/**
	 * Matches rows by object identity against the Preference, so a key that is not in the list
	 * clicks nothing. The idle still runs afterwards.
	 */
	private static void click(ValdefenPreferenceActivity a, int key) {
		ListView list = a.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == pref(a, key)) {
				list.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
