/*
 * Covers the start activity against the local test server: launch timing and splash, fetching and
 * storing settings and session, error dialogs, VIEW-intent routing, the referrer conversion page,
 * return after an idle hour, menu and back keys, link handling, error pages and the media
 * lifecycle. setUp clears the stored URL settings and reads the config and the server base URL,
 * from which the expected URLs are built. start only sets the activity up; load also waits until
 * the web view has loaded a URL. Dialogs and log lines are awaited with TestHost.waitFor, and
 * Looper time is advanced for idle periods.
 */
package jp.valdefen.webbaseapp;

import static android.content.DialogInterface.*;
import static jp.valdefen.webbaseapp.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.*;
import android.os.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import jp.valdefen.config.Config;
import jp.valdefen.config.UrlConfig;
import jp.valdefen.dino.R;
import jp.valdefen.util.HTTP;
import jp.valdefen.util.gcmtest.GCMUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(instrumentedPackages = "jp.valdefen.webbaseapp.StartActivity")
public class StartActivityTest {
	private ValdefenApplication app;
	private Config cfg;
	private String base;

	@Before
	public void setUp() throws Exception {
		// Clearing the stored URL settings makes each test begin without settings unless it loads
		// them itself.
		UrlConfig.clearAll();
		app = (ValdefenApplication) RuntimeEnvironment.getApplication();
		cfg = app.getConfig();
		base = server().baseUrl();
	}

	private static ActivityController<StartActivity> start(Intent i) {
		return Robolectric.buildActivity(StartActivity.class, i).setup();
	}

	private static ActivityController<StartActivity> load(Intent i) throws Exception {
		ActivityController<StartActivity> c = start(i);
		waitFor(() -> url(c.get()) != null);
		return c;
	}

	private static String url(StartActivity a) {
		return shadowOf(webView(a)).getLastLoadedUrl();
	}

	private static WebViewClient client(StartActivity a) {
		return shadowOf(webView(a)).getWebViewClient();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialogAfter(AlertDialog old) throws Exception {
		// Waits for the latest dialog to differ from old: null waits for the first dialog, and the
		// current dialog waits for a new one.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != old);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	private static Intent view(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	private void referrer(String r) {
		// Idles after the broadcast so the receiver stores the referrer before the activity
		// starts.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", r));
		idle();
	}

	private static Object js(StartActivity a, String name, Object... args) throws Exception {
		// Calls the named JavaScript bridge method on the activity's web view and returns its
		// result.
		return bridge(webView(a), name, args);
	}

	/** First launch, then the page finished with a session cookie. */
	@Test
	public void firstLaunch() throws Exception {
		referrer("utm_source=ad");
		long t = System.currentTimeMillis();
		StartActivity a = load(launcherIntent()).get();
		// A first launch takes at least 2.5 s and appends the stored referrer to the start URL as
		// its query.
		assertTrue(System.currentTimeMillis() - t >= 2500);
		assertEquals(base + "start?utm_source=ad", url(a));
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), cfg.getInstallDate());
		assertEquals("[trackPageView /install/a/1.0, trackPageView /start/a/1.0]", ShadowLog.getLogsForTag("AnalyticsUtil").stream()
				.map(l -> l.msg).filter(m -> m.startsWith("track")).toList().toString());
		// The three cookies joined give 1/<SDK level>/android.
		assertEquals("1/" + Build.VERSION.SDK_INT + "/android",
				a.getCookie("127.0.0.1", "appVersion") + "/" + a.getCookie("127.0.0.1", "osVersion") + "/" + a.getCookie("127.0.0.1", "appType"));
		View splash = a.findViewById(R.id.splash_view);
		assertEquals(View.VISIBLE, splash.getVisibility());
		// Setting sid and then finishing the page hides the splash and copies the cookie into the
		// stored session.
		CookieManager.getInstance().setCookie(base, "sid=S1");
		client(a).onPageFinished(webView(a), url(a));
		waitFor(() -> splash.getVisibility() == View.GONE && !ShadowLog.getLogsForTag("FacebookSettings").isEmpty());
		assertEquals("S1", cfg.getSession().getSid());
		assertFalse(GCMUtil.isNeedToRegister(app, cfg));
	}

	/** A later launch starts at once on the stored settings and session, refetching them behind. */
	@Test
	public void laterLaunch() throws Exception {
		ActivityController<StartActivity> first = load(launcherIntent());
		String start = url(first.get());
		// After the first launch, a new sid is stored, cookies are dropped and the settings URL
		// points to an unreachable port, so the background refetch fails.
		first.pause().stop().destroy();
		cfg.getSession().setSid("S2");
		CookieManager.getInstance().removeAllCookie();
		Config.URL_SETTINGS = "http://127.0.0.1:1/settings.json";
		long t = System.currentTimeMillis();
		StartActivity a = start(launcherIntent()).get();
		long t1 = System.currentTimeMillis();
		waitFor(() -> url(a) != null);
		// The stored settings let the page load at least 1 s after start, but under 2.5 s after
		// setup returns, so the failing fetch does not block it.
		assertTrue(System.currentTimeMillis() - t >= 1000 && System.currentTimeMillis() - t1 < 2500);
		assertEquals(start, url(a));
		assertEquals("S2", a.getCookie("127.0.0.1", "sid"));
		waitFor(() -> ShadowLog.getLogsForTag("HTTP").stream().anyMatch(l -> l.msg.startsWith(Config.URL_SETTINGS)));
		// The failed refetch shows no dialog, and a fresh Config still returns the earlier start
		// URL.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		UrlConfig.clearAll();
		assertEquals(start, new Config(app).getUrlOfStart());
	}

	/** Debug URL dialog; OK clears all and fetches from the URL, whose settings need an update. */
	@Test
	public void debugUrlDialog() throws Exception {
		// With debuggable set, the launch shows a dialog prefilled with the settings URL and has
		// already cleared the session.
		Config.debuggable = true;
		referrer("c=1");
		cfg.getSession().setSid("S3");
		StartActivity a = start(launcherIntent()).get();
		AlertDialog d = dialogAfter(null);
		EditText edit = d.findViewById(R.id.dialog_text);
		assertEquals(Config.URL_SETTINGS, edit.getText().toString());
		assertNull(cfg.getSession().getSid());
		// With requiredVersionCode=2 the fetched settings require a newer version, so the upgrade
		// page loads; the referrer becomes empty and the install date is cleared.
		edit.setText(Config.URL_SETTINGS + "?requiredVersionCode=2");
		click(d, BUTTON_POSITIVE);
		waitFor(() -> url(a) != null);
		assertEquals(base + "upgrade", url(a));
		assertEquals("", cfg.getReferrerAtInstalled());
		assertNull(cfg.getInstallDate());
	}

	/** No network: the dialog after five checks; Retry checks again, Quit finishes. */
	@Test
	public void noNetwork() throws Exception {
		// A null active network fails every check, so the first dialog comes only after the checks
		// have run.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		StartActivity a = start(launcherIntent()).get();
		AlertDialog d = dialogAfter(null);
		assertEquals(a.getString(R.string.network_error), shadowOf(d).getTitle());
		long t = System.currentTimeMillis();
		// The neutral button retries; the new dialog appears at least 2 s later, and the negative
		// button then finishes without loading a URL.
		click(d, BUTTON_NEUTRAL);
		d = dialogAfter(d);
		assertTrue(System.currentTimeMillis() - t >= 2000);
		click(d, BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
		assertNull(url(a));
	}

	/** Settings that 404 or are not JSON: the settings error dialog, whose button finishes. */
	@Test
	public void settingsError() throws Exception {
		// base + none does not exist and base + start is not JSON, so both give the settings
		// error. Passing the current dialog makes the second pass wait for a new one.
		for (String u : new String[] { base + "none", base + "start" }) {
			Config.URL_SETTINGS = u;
			StartActivity a = start(launcherIntent()).get();
			AlertDialog d = dialogAfter(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(a.getString(R.string.settings_error), shadowOf(d).getTitle());
			click(d, BUTTON_NEUTRAL);
			assertTrue(a.isFinishing());
			assertNull(url(a));
		}
	}

	/** setSettings refuses settings lacking the start, upgrade or base URL or the cookie domain. */
	@Test
	public void setSettingsRefusesIncomplete() throws Exception {
		String json = HTTP.get(Config.URL_SETTINGS, null);
		// A key such as urls/start is split on / and removed from the urls object; a plain key
		// such as urls is removed from the top level. Each copy must be rejected, and no start URL
		// is stored.
		for (String key : new String[] { "urls/start", "urls/upgrade", "urls/base", "cookieDomain", "urls" }) {
			JSONObject s = new JSONObject(json);
			String[] k = key.split("/");
			(k.length > 1 ? s.getJSONObject(k[0]) : s).remove(k[k.length - 1]);
			assertFalse(key, cfg.setSettings(s));
		}
		assertNull(cfg.getUrlOfStart());
		assertTrue(cfg.setSettings(new JSONObject(json)));
		assertEquals(base + "start", cfg.getUrlOfStart());
	}

	/** VIEW intents at launch and later; a notification's is cancelled; another environment's or site's is not opened. */
	@Test
	public void viewIntents() throws Exception {
		ActivityController<StartActivity> c = load(view("http://app.studio.example/event"));
		assertEquals("http://app.studio.example/event", url(c.get()));
		Config.URL_SETTINGS = "http://app.studio.example/api/settings.json";
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		nm.notify("t", 7, new Notification.Builder(app).build());
		// The custom scheme maps to http with the same host and path, and the notifyid and
		// notifytag extras cancel the matching notification.
		c.newIntent(view("colopldino://app.studio.example/gift?id=3").putExtra("notifyid", 7).putExtra("notifytag", "t"));
		assertEquals("http://app.studio.example/gift?id=3", url(c.get()));
		assertNull(shadowOf(nm).getNotification("t", 7));
		// A stg. host, or a host name that appears only in the path, loads the start page instead.
		c.newIntent(view("colopldino://stg.app.studio.example/gift"));
		assertEquals(base + "start", url(c.get()));
		c.newIntent(view("http://other.example/app.studio.example"));
		assertEquals(base + "start", url(c.get()));
	}

	/** Not logged in, referrer c=4500: an app.studio.example page opens the conversion page once. */
	@Test
	public void conversionPage() throws Exception {
		// Referrer c=4500 with no session: the first page request opens the browser at the
		// conversion URL with the whole referrer encoded (c=4500&u=x becomes c%3D4500%26u%3Dx),
		// and the web view loads nothing.
		referrer("c=4500&u=x");
		Intent v = view("http://app.studio.example/top");
		ActivityController<StartActivity> c = start(v);
		ShadowActivity s = shadowOf(c.get());
		waitFor(() -> s.peekNextStartedActivity() != null);
		Intent browser = s.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://s.short.example/ad/cnt_app.php?referrer=c%3D4500%26u%3Dx", browser.getDataString());
		assertNull(url(c.get()));
		// The same intent again loads the page and starts no browser, so the conversion page opens
		// only once.
		c.newIntent(v);
		assertEquals("http://app.studio.example/top", url(c.get()));
		assertNull(s.getNextStartedActivity());
	}

	/** The launcher bringing the app back after over an hour: black.html, then the start page. */
	@Test
	public void backAfterAnHour() throws Exception {
		ActivityController<StartActivity> c = load(launcherIntent());
		StartActivity a = c.get();
		Intent i = launcherIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
				| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		c.pause().stop();
		// 59 minutes of looper time keeps the start page. Two more minutes (61 in all) load
		// black.html first, and finishing that page loads the start page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
		c.newIntent(i);
		assertEquals(base + "start", url(a));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		c.newIntent(i);
		assertEquals("file:///android_asset/black.html", url(a));
		client(a).onPageFinished(webView(a), url(a));
		assertEquals(base + "start", url(a));
	}

	/** Menu top, reload, quit; back goes back in the history, else finishes. */
	@Test
	public void menuAndBack() throws Exception {
		StartActivity a = load(launcherIntent()).get();
		WebView w = webView(a);
		// The history entries give the web view somewhere to go back to, so the first back calls
		// goBack once without finishing, and the second back finishes.
		shadowOf(w).pushEntryToHistory(url(a));
		w.loadUrl(base + "guest/checkin");
		shadowOf(w).pushEntryToHistory(base + "guest/checkin");
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// Menu item 0 loads the start page, item 1 reloads and item 2 quits.
		a.onOptionsItemSelected(menu.getItem(0));
		assertEquals(base + "start", url(a));
		a.onOptionsItemSelected(menu.getItem(1));
		assertEquals(1, shadowOf(w).getReloadInvocations());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(w).getGoBackInvocations());
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(a.isFinishing());
		// A fresh activity checks quit, since a is already finishing; the menu built for a is
		// reused.
		StartActivity b = load(launcherIntent()).get();
		b.onOptionsItemSelected(menu.getItem(2));
		assertTrue(b.isFinishing());
	}

	/** http(s) links stay; tel: opens the dialer; other schemes and YouTube a VIEW intent. */
	@Test
	public void links() throws Exception {
		StartActivity a = load(launcherIntent()).get();
		// An https URL on the server host returns false, so the web view loads it itself.
		assertFalse(client(a).shouldOverrideUrlLoading(webView(a), "https://127.0.0.1/x"));
		String[][] cases = { { "tel:0312345678", Intent.ACTION_DIAL }, { "mailto:a@b.example", Intent.ACTION_VIEW },
				{ "http://www.youtube.com/watch?v=1", Intent.ACTION_VIEW } };
		for (String[] k : cases) {
			assertTrue(client(a).shouldOverrideUrlLoading(webView(a), k[0]));
			Intent i = shadowOf(a).getNextStartedActivity();
			// Action and data are joined so that one assertion checks both; tel: must give
			// ACTION_DIAL with the same number.
			assertEquals(k[0], i.getAction() + i.getDataString(), k[1] + k[0]);
		}
	}

	/** Host lookup, timeout and connect errors show error.html with the failing (even holding $) and top URLs. */
	@Test
	public void errorPage() throws Exception {
		StartActivity a = load(launcherIntent()).get();
		WebView w = webView(a);
		for (int code : new int[] { WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_CONNECT }) {
			// The $ in the failing URL must survive into the page. error.html uses an asset base
			// URL with the failing URL as its history entry, and links to that URL and to the
			// start page.
			client(a).onReceivedError(w, code, "e", base + "price$" + code);
			ShadowWebView.LoadDataWithBaseURL d = shadowOf(w).getLastLoadDataWithBaseURL();
			assertEquals("file:///android_asset/" + base + "price$" + code, d.baseUrl + d.historyUrl);
			assertTrue(d.data.contains("href=\"" + base + "price$" + code + "\"") && d.data.contains("href=\"" + base + "start\""));
		}
		// ERROR_BAD_URL loads nothing new: the last error page is still the one for ERROR_CONNECT.
		client(a).onReceivedError(w, WebViewClient.ERROR_BAD_URL, "e", base + "bad");
		assertEquals(base + "price$" + WebViewClient.ERROR_CONNECT, shadowOf(w).getLastLoadDataWithBaseURL().historyUrl);
	}

	/** A page that does not finish within 30 s shows error.html. */
	@Test
	public void pageTimeout() throws Exception {
		StartActivity a = load(launcherIntent()).get();
		WebView w = webView(a);
		client(a).onPageStarted(w, base + "slow", null);
		// A real sleep is used here. At 29 s there is still no error page; waitFor then sees
		// error.html carrying the slow URL.
		Thread.sleep(29000);
		idle();
		assertNull(shadowOf(w).getLastLoadDataWithBaseURL());
		waitFor(() -> shadowOf(w).getLastLoadDataWithBaseURL() != null);
		assertEquals(base + "slow", shadowOf(w).getLastLoadDataWithBaseURL().historyUrl);
	}

	/** The inform dialog on the first start of an updated version only, once. */
	@Test
	public void informDialog() throws Exception {
		// Restarting on the same version shows no dialog.
		ActivityController<StartActivity> c = load(launcherIntent()).pause().stop().restart().resume();
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		c.pause().stop().destroy();
		// Raising versionCode to 2 makes the next first start show the inform dialog; after OK,
		// later starts leave the same dialog as the latest.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		load(launcherIntent()).pause().stop().restart().resume();
		AlertDialog d = dialogAfter(null);
		assertEquals(app.getString(R.string.inform_change_title), shadowOf(d).getTitle());
		click(d, BUTTON_POSITIVE);
		load(launcherIntent()).pause().stop().restart().resume();
		idle();
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Wake lock held while started; BGM and movie pause on stop and resume on unlock. */
	@Test
	public void lifecycle() throws Exception {
		MediaPlayer[] created = new MediaPlayer[1];
		// The create listener captures the BGM player the activity creates, and the info provider
		// gives every source a 60 s duration.
		ShadowMediaPlayer.setCreateListener((p, s) -> created[0] = p);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		String page = "http://app.studio.example/game";
		ActivityController<StartActivity> c = load(view(page));
		StartActivity a = c.get();
		MediaPlayer bgm = created[0];
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		client(a).onPageStarted(webView(a), page, null);
		client(a).onPageFinished(webView(a), page);
		assertEquals(true, js(a, "playBgm", "bgm01", true, 100));
		VideoView video = a.findViewById(R.id.videoview);
		assertEquals(true, js(a, "movieCtrlSetMovId", "01"));
		idle();
		// The video's prepared callback is fired by hand because the shadow never calls it itself.
		shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
		shadowOf(webView(a)).pushEntryToHistory(page);
		assertEquals(true, js(a, "movieCtrlPlay", true));
		assertTrue(bgm.isPlaying());
		c.pause().stop();
		// Stopping releases the wake lock, stops the BGM and pauses the video.
		assertFalse(lock.isHeld() || bgm.isPlaying());
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
		// In restricted input mode, resume takes the wake lock again but keeps the BGM paused; the
		// user-present broadcast then resumes both the BGM and the video.
		keyguard.setinRestrictedInputMode(true);
		c.restart().resume();
		assertTrue(lock.isHeld() && !bgm.isPlaying());
		keyguard.setinRestrictedInputMode(false);
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertTrue(bgm.isPlaying());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}
}
