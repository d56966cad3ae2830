/*
 * Tests the location features of StartActivity under Robolectric. Pages are opened by loading a
 * URL and calling the WebViewClient's callbacks by hand, and the page bridge is called through
 * TestHost.bridge. GPS fixes are fed to the shadow LocationManager. The tests then check whether
 * location requests are active, which dialogs appear and what the WebView loads. Each test gets
 * both providers enabled and a freshly launched StartActivity, which tearDown destroys. Helpers
 * idle the main looper after each step, so that work posted there runs before the assertions.
 */
package jp.valdefen.webbaseapp;

import static android.location.LocationManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.app.*;
import android.content.*;
import android.location.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.regex.*;
import jp.valdefen.dino.R;
import jp.valdefen.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	private static final String SVC = "http://app.studio.example/game";
	/**
	 * Arguments for doGuestCheckin; guestCheckin expects the second one, "g1", to come back as the
	 * guid in the posted JSON.
	 */
	private static final Object[] G = { "a1", "g1", "100", "h" };
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Shared by setUp, fix and measuring; fixes are simulated here and location requests are read
	 * back from it.
	 */
	private final ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	private ActivityController<StartActivity> c;
	private StartActivity a;
	private WebView w;
	/**
	 * Base URL of the stub server; tests append paths to it directly, as in b + "start".
	 */
	private String b;

	@Before
	public void setUp() throws Exception {
		lm.setProviderEnabled(GPS_PROVIDER, true);
		lm.setProviderEnabled(NETWORK_PROVIDER, true);
		// The controller is kept so tests can drive pause, stop and restart, and so tearDown can
		// destroy this activity.
		c = TestHost.launchAndLoad(TestHost.launcherIntent());
		a = c.get();
		w = TestHost.webView(a);
		b = TestHost.server().baseUrl();
	}

	@After
	public void tearDown() {
		c.destroy();
	}

	/** The guest check-in page starts measuring, also on restart; another page stops it. */
	@Test
	public void guestPageMeasuresInAdvance() {
		// The check-in page path alone starts measuring, with no bridge call; after pause and
		// stop, restart resumes it because the check-in page is still current.
		page(b + "guest/checkin?p=1");
		assertTrue(measuring());
		c.pause().stop();
		assertFalse(measuring());
		c.restart();
		assertTrue(measuring());
		// Once another page has started, a later restart no longer resumes measuring.
		page(b + "start");
		assertFalse(measuring());
		c.stop().restart();
		assertFalse(measuring());
	}

	/** locateControl starts and stops; getLocation answers the right key on the service's domain only. */
	@Test
	public void bridgeLocation() throws Exception {
		page(SVC);
		js("locateControl", true);
		assertTrue(measuring());
		// fix always sets longitude 139.25 and time 1234, so a latitude of 35.5 gives the expected
		// "35.5 139.25 1234".
		fix(35.5, 30);
		JSONObject j = new JSONObject((String) js("getLocation", md5("stub-location-key.app.studio.example")));
		assertEquals("35.5 139.25 1234", j.get("latitude") + " " + j.get("longitude") + " " + j.get("time"));
		// The key is the MD5 hex of a fixed prefix plus the host; a different prefix yields null.
		assertNull(js("getLocation", md5("x.app.studio.example")));
		js("locateControl", false);
		assertFalse(measuring());
		page(b + "start");
		assertNull(js("getLocation", md5("stub-location-key.127.0.0.1")));
		js("locateControl", true);
		assertFalse(measuring());
	}

	/** Each start code's dialog (none for 1 and -2) and the screen its settings button opens. */
	@Test
	public void startCodeDialogs() throws Exception {
		page(SVC);
		String sys = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
		int more = R.string.location_error_more, err = R.string.location_error_title;
		// Columns: network provider on (1) or off (0), with 2 meaning both providers removed; GPS
		// provider on or off; whether to stop measuring first; expected title resource; expected
		// message; expected started action or class name. Rows with a null message expect no
		// dialog.
		Object[][] cases = { { 1, 1, 1, 0, null, null }, { 1, 1, 0, 0, null, null },
				{ 1, 0, 1, more, a.getString(R.string.cannot_access_location3), sys },
				{ 0, 1, 1, more, a.getString(R.string.cannot_access_location4), ValdefenPreferenceActivity.class.getName() },
				{ 0, 0, 1, err, a.getString(R.string.cannot_access_location2, "位置情報", "GPS"), sys },
				{ 2, 2, 1, err, a.getString(R.string.required_both_location_provider), sys } };
		for (Object[] k : cases) {
			if ((int) k[0] == 2) {
				lm.removeProvider(GPS_PROVIDER);
				lm.removeProvider(NETWORK_PROVIDER);
			} else {
				lm.setProviderEnabled(NETWORK_PROVIDER, (int) k[0] == 1);
				lm.setProviderEnabled(GPS_PROVIDER, (int) k[1] == 1);
			}
			// The second row skips this and calls locateControl while the first row's measuring
			// still runs.
			if ((int) k[2] == 1) {
				js("locateControl", false);
			}
			// Dialogs from earlier rows stay latest, so "no dialog" is checked as the latest one
			// being unchanged.
			AlertDialog before = getLatestAlertDialog();
			js("locateControl", true);
			AlertDialog d = getLatestAlertDialog();
			if (k[4] == null) {
				assertSame(before, d);
				continue;
			}
			// Empty-string concatenation turns both CharSequences into one string, so a single
			// assertion covers title and message.
			assertEquals(a.getString((int) k[3]) + k[4], shadowOf(d).getTitle() + "" + shadowOf(d).getMessage());
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			Intent i = shadowOf(a).getNextStartedActivity();
			// The preference screen is opened by class name and the system settings by action, so
			// each is compared by whichever it has.
			assertEquals(k[5], i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
		}
	}

	/** Auto-register on, accuracy within 60 m: the link posts, the answer shows; a post without usable locations fails, and its retry posts again. */
	@Test
	public void autoRegisterPosts() throws Exception {
		autoRegister(true);
		page(b + "guest/checkin");
		// Accuracy 60 still counts as within the limit and posts at once; confirmScreen uses 61,
		// which goes to the confirm screen.
		fix(35.5, 60);
		// The URL carries a ;jsessionid path parameter and a query; true means the app takes the
		// link over instead of the WebView.
		assertTrue(link(b + "checkin/post;jsessionid=Z9?x=1"));
		TestHost.waitFor(() -> shadowOf(w).getLastLoadDataWithBaseURL() != null);
		assertEquals(b, shadowOf(w).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(w).getLastLoadDataWithBaseURL().data.contains(">35.5<"));
		a.onPostLocation(b + "upgrade");
		assertEquals(b + "upgrade", shadowOf(w).getLastLoadedUrl());
		page(b + "guest/checkin");
		// A NaN latitude leaves no usable location, so the post fails with a network error dialog.
		fix(Double.NaN, 60);
		link(b + "checkin/post");
		AlertDialog d = waitDialog(null, R.string.network_error);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Passing the first dialog as old requires a new dialog instance, which shows that the
		// retry button posted again and failed again.
		waitDialog(d, R.string.network_error);
	}

	/** Otherwise the confirm screen: cancel asks to retry on resume; OK posts and the answer is shown. */
	@Test
	public void confirmScreen() throws Exception {
		page(b + "guest/checkin");
		fix(35.5, 10);
		Activity confirm = confirm();
		confirm.findViewById(R.id.location_confirm_cancel_button).performClick();
		result(confirm, Activity.RESULT_CANCELED);
		c.pause().resume();
		AlertDialog d = waitDialog(null, R.string.dialog_title_location_retry);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The retry dialog's positive button reloads the current page exactly once.
		assertEquals(1, shadowOf(w).getReloadInvocations());

		autoRegister(true);
		page(b + "guest/checkin");
		fix(35.5, 61);
		confirm = confirm();
		// The confirm screen formats the latitude with six decimals.
		assertTrue(((TextView) confirm.findViewById(R.id.location_confirm_location_text)).getText().toString().contains("35.500000"));
		confirm.findViewById(R.id.location_confirm_ok_button).performClick();
		TestHost.waitFor(confirm::isFinishing);
		result(confirm, Activity.RESULT_OK);
		// The posted answer contains the accuracy, 61 formatted as 61.0.
		assertTrue(shadowOf(w).getLastLoadDataWithBaseURL().data.contains(">61.0<"));
	}

	/** doGuestCheckin: -2 without locations, -1 while posting, answer to Dino.onGuestCheckin; failure dialog. */
	@Test
	public void guestCheckin() throws Exception {
		page(SVC);
		js("locateControl", true);
		// No fix has arrived yet, so the call returns -2.
		assertEquals(-2, js("doGuestCheckin", G));
		js("locateControl", true);
		fix(35.5, 20);
		assertEquals(1, js("doGuestCheckin", G));
		// The first call's post is still running, so a second call returns -1.
		assertEquals(-1, js("doGuestCheckin", G));
		TestHost.waitFor(() -> shadowOf(w).getLastLoadedUrl().contains("onGuestCheckin"));
		// Captures the escaped JSON, a 10-digit value and a word-character hash from the
		// JavaScript URL that calls onGuestCheckin.
		Matcher m = Pattern.compile("\\(\"(.*)\", \"(\\d{10})\", \"(\\w+)\"\\)").matcher(shadowOf(w).getLastLoadedUrl());
		assertTrue(m.find());
		String json = m.group(1).replace("\\\"", "\"");
		assertTrue(json.contains("\"guid\":\"g1\"") && json.contains("35.5"));
		// The hash must equal generateHashByJoiningColon over the guest seed, the JSON and the
		// 10-digit value, in that order.
		assertEquals(StringUtil.generateHashByJoiningColon(Crypto.getGuestSeed(), new String[] { json, m.group(2) }), m.group(3));
		page(SVC);
		js("locateControl", true);
		fix(Double.NaN, 20);
		assertEquals(1, js("doGuestCheckin", G));
		waitDialog(null, R.string.checkin_error_title);
	}

	private Activity confirm() {
		assertTrue(link(b + "checkin/post"));
		// The confirm screen is started for a result; Robolectric records it but does not create
		// it, so the next line builds it from the same intent.
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(LocationConfirmActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(LocationConfirmActivity.class, i).setup().get();
	}

	private void result(Activity from, int code) {
		assertEquals(code, shadowOf(from).getResultCode());
		// Hands the confirm screen's result to StartActivity, as the system would deliver it to
		// onActivityResult.
		shadowOf(a).receiveResult(from.getIntent(), code, shadowOf(from).getResultIntent());
	}

	private AlertDialog waitDialog(AlertDialog old, int title) throws Exception {
		// A null old accepts any showing dialog; otherwise only one different from old counts.
		TestHost.waitFor(() -> getLatestAlertDialog() != old && getLatestAlertDialog() != null);
		AlertDialog d = getLatestAlertDialog();
		assertEquals(app.getString(title), shadowOf(d).getTitle().toString());
		assertTrue(d.isShowing());
		return d;
	}

	private void autoRegister(boolean on) {
		// commit, not apply, so the setting is already stored when the next link is followed.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_key_auto_register), on).commit();
	}

	private void page(String url) {
		w.loadUrl(url);
		// The shadow WebView only records the URL, so the client's page-start callback is invoked
		// here, as a device would do it.
		shadowOf(w).getWebViewClient().onPageStarted(w, url, null);
		idle();
	}

	private boolean link(String url) {
		return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
	}

	private Object js(String name, Object... args) throws Exception {
		return TestHost.bridge(w, name, args);
	}

	private void fix(double latitude, float accuracy) {
		Location l = new Location(GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(139.25);
		l.setAccuracy(accuracy);
		l.setTime(1234);
		// Idling afterwards lets the listener delivery posted to the main looper run.
		lm.simulateLocation(l);
		idle();
	}

	private boolean measuring() {
		// Either provider with an active request counts as measuring.
		return !(lm.getLocationRequests(GPS_PROVIDER).isEmpty() && lm.getLocationRequests(NETWORK_PROVIDER).isEmpty());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String md5(String s) throws Exception {
		// %032x keeps leading zeros that BigInteger drops, so the result is always 32 lowercase
		// hex digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
	}
}
