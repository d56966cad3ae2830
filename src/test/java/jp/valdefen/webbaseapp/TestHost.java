package jp.valdefen.webbaseapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;

import jp.valdefen.config.Config;
import jp.valdefen.dino.R;
import jp.valdefen.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the stub server and the app as a device would, and waits on the app's threads. */
final class TestHost {
	private static StubServer server;

	private TestHost() {
	}

	/** The stub server, started once, with Config.URL_SETTINGS pointed at it. */
	static StubServer server() throws Exception {
		if (server == null) {
			server = StubServer.start();
		}
		Config.URL_SETTINGS = server.settingsUrl();
		return server;
	}

	/** The launcher's intent for the app. */
	static Intent launcherIntent() {
		return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("jp.valdefen.dino");
	}

	/** Starts StartActivity with the intent, as the system does. */
	static ActivityController<StartActivity> launch(final Intent intent) throws Exception {
		server();
		return Robolectric.buildActivity(StartActivity.class, intent).setup();
	}

	/** Starts StartActivity with the intent and waits until the splash has loaded a page. */
	static ActivityController<StartActivity> launchAndLoad(final Intent intent) throws Exception {
		final ActivityController<StartActivity> controller = launch(intent);
		waitFor(() -> shadowOf(webView(controller.get())).getLastLoadedUrl() != null);
		return controller;
	}

	static WebView webView(final StartActivity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}

	/** Calls the page bridge's method registered under "android", as a page script does. */
	static Object bridge(final WebView webView, final String name, final Object... args) throws Exception {
		final Object bridge = shadowOf(webView).getJavascriptInterface("android");
		for (final Method m : bridge.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(bridge, args);
			}
		}
		throw new AssertionError(name);
	}

	/** Runs the main looper, its clock in step with real time, until the condition holds; fails after 60 s. */
	static void waitFor(final Callable<Boolean> condition) throws Exception {
		final long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
