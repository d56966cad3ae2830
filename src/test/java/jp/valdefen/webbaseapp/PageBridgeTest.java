/*
 * Tests the page bridge of StartActivity the way the service's pages call it. Each test launches
 * the app through TestHost and opens a page by invoking the WebViewClient callbacks. It then calls
 * bridge methods by name on a separate thread and idles the main looper, so that UI work the
 * bridge posts has run before the assertions. Results are read from Robolectric shadows: views,
 * media players, the clipboard, started intents, notifications, logs and the WebView's loaded
 * URLs. Some tests change static Config fields and the default uncaught-exception handler.
 * keyboardAndDebugHandler resets the ones it changes.
 */
package jp.valdefen.webbaseapp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.valdefen.config.Config;
import jp.valdefen.dino.R;
import jp.valdefen.libs.MyUncaughtExceptionHandler;
import jp.valdefen.push.PushService;
import jp.valdefen.view.DetectableKeyboardEventLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

/** The page bridge "android" and its helpers, called as the service's pages call them. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
	/**
	 * Host of the service; refusedOnOtherDomain opens a different host to check that the bridge
	 * refuses there.
	 */
	private static final String PAGE = "http://app.studio.example/mypage";
	private ActivityController<StartActivity> c;
	private StartActivity a;
	private WebView w;

	private void open(final String url) throws Exception {
		// Must be set before launch, so every media source the app opens reports a 3000 ms
		// duration with no preparation delay and can be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		c = TestHost.launchAndLoad(TestHost.launcherIntent());
		a = c.get();
		w = TestHost.webView(a);
		go(url);
	}

	private void go(final String url) {
		final WebViewClient client = shadowOf(w).getWebViewClient();
		// false means the app lets the WebView load the page itself; the started and finished
		// callbacks then follow in the order a device uses.
		assertFalse(client.shouldOverrideUrlLoading(w, url));
		w.loadUrl(url);
		client.onPageStarted(w, url, null);
		client.onPageFinished(w, url);
	}

	private Object js(final String name, final Object... args) throws Exception {
		// The bridge call has returned before the idle, so assertions see both its return value
		// and what it posted.
		final Object result = onBridgeThread(name, args);
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	/** Calls the bridge on its own thread, as a page does, and leaves what it posts to the UI thread waiting. */
	private Object onBridgeThread(final String name, final Object... args) throws Exception {
		// get blocks until the bridge returns, but the main looper is not idled here; work the
		// bridge posts stays queued, which the movie test uses to see the state before and after.
		final FutureTask<Object> call = new FutureTask<>(() -> TestHost.bridge(w, name, args));
		new Thread(call, "JavaBridge").start();
		return call.get();
	}

	private boolean ok(final String name, final Object... args) throws Exception {
		// Only for bridge methods that return a Boolean; a null answer would fail the unboxing.
		return (Boolean) js(name, args);
	}

	private String loaded() {
		return shadowOf(w).getLastLoadedUrl();
	}

	private static boolean logged(final String tag, final String msg) {
		// Matches by prefix, so a message can be checked without its variable tail.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(msg));
	}

	private static byte[] md5(final String s) throws Exception {
		return MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8));
	}

	private static String hex(final String s) throws Exception {
		return String.format("%032x", new BigInteger(1, md5(s)));
	}

	private static String decrypt(final Object text) throws Exception {
		// The text is URL-safe Base64: the first 16 bytes are the IV and the rest is AES-CBC
		// ciphertext, under a 16-byte key that is the MD5 of the fixed key string.
		final byte[] b = Base64.getUrlDecoder().decode((String) text);
		final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5("YOUR_CRYPTO_KEY"), "AES"), new IvParameterSpec(b, 0, 16));
		return new String(cipher.doFinal(b, 16, b.length - 16), UTF_8);
	}

	/** updateAuthenticationCookie renews the token only for the right hash; setDevicePixcelRatio is kept. */
	@Test
	public void authenticationCookieAndPixelRatio() throws Exception {
		open(PAGE);
		a.setCookie("127.0.0.1", "androidToken", "stale");
		// The hash is built for 99, so passing 98 does not match and the stale token is kept.
		js("updateAuthenticationCookie", hex("YOUR_GUEST_SEED:stale:99"), 98);
		assertEquals("stale", a.getCookie("127.0.0.1", "androidToken"));
		js("updateAuthenticationCookie", hex("YOUR_GUEST_SEED:stale:99"), 99);
		// With a matching number the token is renewed as digits, a dot and 32 hex characters.
		assertTrue(a.getCookie("127.0.0.1", "androidToken").matches("\\d+\\.[0-9a-f]{32}"));
		js("setDevicePixcelRatio", 2.5f);
		assertEquals(2.5f, a.getConfig().getDevicePixcelRatio(), 0f);
	}

	/** The loading panel shows and hides; loading the error page also hides it. */
	@Test
	public void loadingPanelAndErrorPage() throws Exception {
		open(PAGE);
		final View panel = a.findViewById(R.id.loadingPanel);
		js("showLoadingPanel");
		assertEquals(View.VISIBLE, panel.getVisibility());
		js("dismissLoadingPanel");
		assertEquals(View.GONE, panel.getVisibility());
		js("showLoadingPanel");
		js("loadErrorPage", PAGE);
		assertEquals(View.GONE, panel.getVisibility());
		// The error page is loaded as data; its HTML links back to the failed page and to the
		// start URL, and the failed page becomes its history URL.
		final String html = shadowOf(w).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("href=\"" + PAGE + "\"") && html.contains(a.getConfig().getUrlOfStart()));
		assertEquals(PAGE, shadowOf(w).getLastLoadDataWithBaseURL().historyUrl);
	}

	/** Sounds preloaded at start play; load, unload and unload-all work by slot; destroy releases them. */
	@Test
	public void sounds() throws Exception {
		open(PAGE);
		// Preloading at start finishes asynchronously, so slot 0 is polled until it plays.
		TestHost.waitFor(() -> ok("playSound", 0, 1f, 0));
		assertTrue(ok("loadSound", 3, "se_0"));
		// Loading a slot that already holds a sound is accepted again.
		assertTrue(ok("loadSound", 3, "se_0"));
		assertTrue(ok("playSound", 3, 1f, 0));
		js("unloadSound", 3);
		assertFalse(ok("playSound", 3, 1f, 0));
		// An unknown sound name and slot 59 are both refused.
		assertFalse(ok("loadSound", 4, "se_99"));
		assertFalse(ok("loadSound", 59, "se_0"));
		assertTrue(ok("unloadAllSounds"));
		assertFalse(ok("playSound", 0, 1f, 0));
		js("loadSound", 2, "se_0");
		c.pause();
		// After pause, playing is refused even for a loaded slot.
		assertFalse(ok("playSound", 2, 1f, 0));
		c.stop().destroy();
		// Destroy unloads the remaining sounds asynchronously; the log shows slot 2 among them.
		TestHost.waitFor(() -> logged("StartActivity", "onUnloadSoundSuccess"));
		assertTrue(logged("StartActivity", "unloadSound slotId: 2,"));
	}

	/** playBgm plays, leaves the same BGM alone while it plays, and plays again after stopBgm. */
	@Test
	public void bgm() throws Exception {
		open(PAGE);
		assertTrue(ok("playBgm", "bgm01", true, 50));
		// The same BGM that is already playing is not restarted and returns false.
		assertFalse(ok("playBgm", "bgm01", true, 50));
		assertTrue(ok("stopBgm"));
		assertTrue(ok("playBgm", "bgm01", true, 50));
	}

	/** The movie is prepared, reported to the page, played, paused, resumed, hidden, shown and stopped. */
	@Test
	public void movie() throws Exception {
		open(PAGE);
		final ShadowVideoView video = shadowOf((VideoView) a.findViewById(R.id.videoview));
		// An id with no movie resource is refused; "01" maps to raw resource mov01.
		assertFalse(ok("movieCtrlSetMovId", "99"));
		assertTrue(ok("movieCtrlSetMovId", "01"));
		assertEquals("android.resource://jp.valdefen.dino/" + R.raw.mov01, video.getVideoURIString());
		// The shadow VideoView does not prepare anything itself, so a MediaPlayer is prepared by
		// hand and passed to its prepared listener.
		final MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(a, Uri.parse(video.getVideoURIString()));
		mp.prepare();
		video.getOnPreparedListener().onPrepared(mp);
		assertTrue(loaded().contains("Dino.onMoviePrepared(\"01\")"));
		assertTrue(ok("movieCtrlPlay", true));
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// true asks for looping, which the app applies to the prepared player.
		assertTrue(mp.isLooping());
		js("movieCtrlPause");
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		js("movieCtrlResume");
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// Without idling, the posted background change has not run yet; the following idle applies
		// it.
		onBridgeThread("movieCtrlViewHide", true);
		assertNotEquals(Color.WHITE, shadowOf(w).getBackgroundColor());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.WHITE, shadowOf(w).getBackgroundColor());
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		js("movieCtrlViewShow", true);
		assertEquals(Color.TRANSPARENT, shadowOf(w).getBackgroundColor());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		js("movieCtrlStop");
		assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
		// After stop, play is refused until a movie id is set again.
		assertFalse(ok("movieCtrlPlay", true));
	}

	/** Clipboard, sharing, the browser, installed apps, brand and network state. */
	@Test
	public void deviceServices() throws Exception {
		open(PAGE);
		assertTrue(ok("copyToClipboard", "hello"));
		assertEquals("hello", js("getTextFromClipboard"));
		js("shareString", "share me");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND + "share me", i.getAction() + i.getStringExtra(Intent.EXTRA_TEXT));
		// An empty URL starts no activity.
		js("openWithBrowser", "");
		assertNull(shadowOf(a).getNextStartedActivity());
		js("openWithBrowser", "http://example.org/x");
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + "http://example.org/x", i.getAction() + i.getDataString());
		assertTrue(ok("isAppInstalled", "jp.valdefen.dino"));
		assertFalse(ok("isAppInstalled", "com.example.none"));
		assertEquals(Build.BRAND, js("getBrand"));
		// Under the default shadow network the bridge answers 2.
		assertEquals(2, js("getNetworkState"));
	}

	/** Device ids come encrypted with the crypto key; a wrong key gets nothing. Tracking UUID and opt-out. */
	@Test
	public void identifiers() throws Exception {
		open(PAGE);
		shadowOf(a.getSystemService(TelephonyManager.class)).setDeviceId("990000862471854");
		// Expected plain text: "1:" followed by the MD5 hex of the device id, a colon and the key.
		final String id = "1:" + hex("990000862471854:YOUR_UNIQUE_ID_KEY");
		assertEquals(id, decrypt(js("getUniqueId", "YOUR_UNIQUE_ID_KEY")));
		// A wrong key gets an empty string from getUniqueId, while getUniqueId2 gets an encrypted
		// empty string.
		assertEquals("", js("getUniqueId", "WRONG"));
		// getUniqueId2 encrypts twice, so it is decrypted twice.
		assertEquals(id, decrypt(decrypt(js("getUniqueId2", "YOUR_UNIQUE_ID_KEY"))));
		assertEquals("", decrypt(js("getUniqueId2", "WRONG")));
		assertTrue(decrypt(js("getMacAddress")).matches("1,([0-9a-f]{2}:){5}[0-9a-f]{2},\\d+"));
		shadowOf(AccountManager.get(a)).addAccount(new Account("u@example.com", "com.google"));
		final JSONArray accounts = new JSONArray((String) js("getGoogleAccounts"));
		assertEquals("u@example.com", accounts.getJSONObject(0).getString("name"));
		// Each account's name comes in plain text and its key encrypted as "1:", digits, ":" and
		// the account name.
		assertTrue(decrypt(accounts.getJSONObject(0).getString("key")).matches("1:\\d+:u@example\\.com"));
		final String uuid = (String) js("getTrackingUUID");
		assertTrue(uuid.matches("[0-9a-f-]{36}"));
		// The UUID stays the same across calls until opt-out, after which null is returned.
		assertEquals(uuid, js("getTrackingUUID"));
		assertTrue(ok("optOutTrackingUUID"));
		assertNull(js("getTrackingUUID"));
	}

	/** Page views with a path are tracked, style sheets come from the assets, the cache is cleared. */
	@Test
	public void trackingCssAndCache() throws Exception {
		open(PAGE);
		js("setGAtrackPV", "/top");
		// Only paths starting with "/" are tracked; "top" leaves no log line.
		js("setGAtrackPV", "top");
		assertTrue(logged("AnalyticsUtil", "trackPageView /top"));
		assertFalse(logged("AnalyticsUtil", "trackPageView top"));
		final String css = (String) js("loadCssFromAsset", "style");
		// Newlines are removed from the asset's CSS; a missing asset gives "".
		assertTrue(css.contains("body { margin: 0;") && !css.contains("\n"));
		assertEquals("", js("loadCssFromAsset", "none"));
		js("cacheClear");
		assertTrue(shadowOf(w).wasClearCacheCalled() && shadowOf(w).didClearCacheIncludeDiskFiles());
	}

	/** A push reaches the open page; its notification opens the message's link and is cleared. */
	@Test
	public void pushMessage() throws Exception {
		open(PAGE);
		final String json = "{\"title\":\"T\",\"message\":\"M \\\"q\\\"\",\"url\":\"colopldino://app.studio.example/news?id=1\"}";
		PushService.send(a, json);
		TestHost.waitFor(() -> loaded().contains("onNotificationReceived"));
		// The JSON is escaped for a JavaScript string literal: backslashes are doubled first, then
		// quotes are escaped.
		assertTrue(loaded().contains("Dino.onNotificationReceived(\"" + json.replace("\\", "\\\\").replace("\"", "\\\"") + "\")"));
		final NotificationManager nm = a.getSystemService(NotificationManager.class);
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		final Intent tap = shadowOf(a).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
		// Set before the notification's intent is delivered to the running activity.
		Config.URL_SETTINGS = "http://app.studio.example/api/settings.json";
		c.newIntent(tap);
		// The custom-scheme link is opened as http with the same host, path and query, and the
		// notification is removed.
		assertEquals("http://app.studio.example/news?id=1", loaded());
		assertEquals(0, shadowOf(nm).size());
	}

	/** The soft keyboard reaches the root layout's listener; debug builds install the crash handler. */
	@Test
	public void keyboardAndDebugHandler() throws Exception {
		final List<String> events = new ArrayList<>();
		// launch, not launchAndLoad; with Config.debuggable false the crash handler is not
		// installed.
		c = TestHost.launch(TestHost.launcherIntent());
		assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler);
		final DetectableKeyboardEventLayout root = (DetectableKeyboardEventLayout) c.get().findViewById(R.id.panel_root);
		root.setKeyboardListener(new DetectableKeyboardEventLayout.KeyboardListener() {
			public void onKeyboardShown() {
				events.add("shown");
			}

			public void onKeyboardHidden() {
				events.add("hidden");
			}
		});
		// Only the 800→450 drop and the 450→800 rise at width 480 produce events; the rotation and
		// the later 50-pixel change produce none.
		final int[][] sizes = { { 480, 800 }, { 480, 450 }, { 480, 800 }, { 800, 480 }, { 480, 750 } };
		for (final int[] s : sizes) {
			root.forceLayout();
			root.measure(MeasureSpec.makeMeasureSpec(s[0], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(s[1], MeasureSpec.EXACTLY));
		}
		assertEquals(List.of("shown", "hidden"), events);
		final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> handed = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
		Config.debuggable = true;
		try {
			TestHost.launch(TestHost.launcherIntent());
			final Throwable crash = new RuntimeException("crash");
			// The installed handler logs the throwable under "UncaughtException" and also passes
			// it to the handler that was set before it.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertEquals(List.of(crash), handed);
			assertSame(crash, ShadowLog.getLogsForTag("UncaughtException").get(0).throwable);
		} finally {
			// Both statics are restored so that later tests see the defaults again.
			Config.debuggable = false;
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	/** On a page outside the service's domains, and once such a page starts loading, the bridge refuses. */
	@Test
	public void refusedOnOtherDomain() throws Exception {
		open("http://evilstudio.example/");
		// On another host, each call gets its refusal value: "", false, null or -1, and has no
		// visible effect.
		assertEquals("", js("getBrand"));
		assertFalse(ok("copyToClipboard", "x"));
		assertEquals("", js("getUniqueId", "YOUR_UNIQUE_ID_KEY"));
		assertNull(js("getTrackingUUID"));
		assertFalse(ok("playBgm", "bgm01", true, 50));
		assertFalse(ok("movieCtrlSetMovId", "01"));
		assertEquals(-1, js("getNetworkState"));
		js("showLoadingPanel");
		assertEquals(View.GONE, a.findViewById(R.id.loadingPanel).getVisibility());
		js("openWithBrowser", "http://example.org/");
		assertNull(shadowOf(a).getNextStartedActivity());
		js("movieCtrlViewHide", false);
		assertNotEquals(Color.WHITE, shadowOf(w).getBackgroundColor());
		go(PAGE);
		// A page-start callback for the other host is enough to make the bridge refuse again, even
		// though the last loaded URL is on the service's host.
		shadowOf(w).getWebViewClient().onPageStarted(w, "http://evilstudio.example/", null);
		assertEquals("", js("getBrand"));
	}
}
