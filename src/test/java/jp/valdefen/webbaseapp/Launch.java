package jp.valdefen.webbaseapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host, Robolectric, on the stub server's settings, and prints what the user
 * sees: `mvn -q test -Dtest=Launch`. The window is saved as target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		System.out.println("settings: " + TestHost.server().settingsUrl());
		final StartActivity activity = TestHost.launchAndLoad(TestHost.launcherIntent()).get();
		final WebView webView = TestHost.webView(activity);
		final String url = shadowOf(webView).getLastLoadedUrl();
		// The page has loaded: the WebView tells the app, as it does on a device.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		TestHost.waitFor(() -> activity.findViewById(jp.valdefen.dino.R.id.splash_view).getVisibility() == View.GONE);

		System.out.println("WebView: " + url);
		System.out.println("cookies: " + CookieManager.getInstance().getCookie(url));
		final Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			final TextView message = (TextView) dialog.findViewById(android.R.id.message);
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + (message == null ? "" : message.getText()));
		} else {
			System.out.println("dialog: none");
		}

		final View window = activity.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window: target/launch.png");
	}
}
