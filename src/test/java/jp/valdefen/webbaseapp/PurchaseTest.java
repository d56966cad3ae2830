/*
 * Exercises in-app purchases started from the web view. A custom-scheme URL is handed to the web
 * view client, which shows a terms dialog, prepares a payload on the test server, runs the billing
 * helper, deposits the purchase and loads a JavaScript call that reports the outcome. setUp
 * launches the start activity, sets a session cookie, loads a shop page and consumes every owned
 * purchase, so each test starts with an empty inventory. ValdefenDepositHelper holds purchases
 * that have not yet been posted to the server, and restoreInventory replays them. Dialogs, toasts
 * and loaded URLs are awaited with TestHost.waitFor.
 */
package jp.valdefen.webbaseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.Collections;

import jp.valdefen.iab.IabHelper;
import jp.valdefen.iab.Purchase;
import jp.valdefen.util.HTTP;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * This SKU is used by prepare and by the hand-built purchases; a tapped id such as GEM10
	 * appears lower-cased in the dialogs, as 「gem10」.
	 */
	private static final String SKU = "jp.valdefen.dino.gem10";
	private StartActivity a;
	private WebView wv;
	private ValdefenDepositHelper store;

	@Before
	public void setUp() throws Exception {
		a = TestHost.launchAndLoad(TestHost.launcherIntent()).get();
		wv = TestHost.webView(a);
		// prepareErrorShown removes all cookies to get the server's login error instead.
		CookieManager.getInstance().setCookie("http://127.0.0.1", "sid=s1");
		store = new ValdefenDepositHelper(a);
		open("http://app.studio.example/shop");
		IabHelper h = helper();
		// The query callback consumes each purchase already owned, so a paid purchase from an
		// earlier test cannot affect this one.
		h.queryInventoryAsync(false, null, (r, inv) -> inv.getAllPurchases().forEach(p -> h.consumeAsync(p, (q, s) -> { })));
		TestHost.waitFor(() -> true);
	}

	private IabHelper helper() {
		// Setup is started with an empty callback and the helper is returned at once.
		IabHelper h = new IabHelper(a, AppConsts.getAppLicenseKey());
		h.startSetup(r -> { });
		return h;
	}

	private void tap(String id) {
		// Simulates the page navigating to the payment URL. The client must claim it by returning
		// true, and returnUrl is URL-encoded.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv,
				"colodinojs://payment/?productId=" + id + "&productName=Gems&returnUrl=http%3A%2F%2F127.0.0.1%2Fr"));
	}

	private void open(String url) {
		wv.loadUrl(url);
		// The shadow web view raises no page callbacks, so start and finish are fired by hand;
		// paidPurchaseDeposits relies on this to simulate a page change.
		shadowOf(wv).getWebViewClient().onPageStarted(wv, url, null);
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
	}

	private void restore(boolean show) throws Exception {
		open("http://app.studio.example/shop");
		// With show set to true a dialog appears even when there is nothing to restore; with false
		// it appears only when something is found.
		TestHost.bridge(wv, "restoreInventory", show);
	}

	private AlertDialog dialog(String title) throws Exception {
		TestHost.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Titles are compared through String.valueOf because the shadow returns a CharSequence
			// that may be null.
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	private void waitDino(String call) throws Exception {
		// The arguments are the result flag (1 or 0), then the product id and name; failures echo
		// the tapped GEM10 and Gems, while successes report gem10 twice.
		TestHost.waitFor(() -> String.valueOf(shadowOf(wv).getLastLoadedUrl()).contains("Dino.onPurchaseResponse(" + call + ")"));
	}

	private String prepare() throws Exception {
		// Posts the SKU to the server's prepare endpoint and returns the payload it issues, as a
		// real purchase would carry it.
		return new JSONObject(HTTP.post(TestHost.server().baseUrl() + "deposit/prepare",
				Collections.singletonMap("productId", SKU))).getString("payload");
	}

	private Purchase undeposited(String payload) throws Exception {
		// Order id and token derive from the payload: payload p gives orderId op and token tp.
		Purchase p = new Purchase("inapp", new JSONObject().put("orderId", "o" + payload).put("productId", SKU)
				.put("developerPayload", payload).put("purchaseToken", "t" + payload).toString(), "sig");
		store.addUndepositedPurchase(p);
		return p;
	}

	/** An unpaid purchase shows the terms, prepares, fails with the error dialog and reports 0. */
	@Test
	public void unpaidPurchaseFails() throws Exception {
		tap("GEM10");
		AlertDialog terms = dialog("購入の確認");
		assertTrue(message(terms).contains("「gem10」"));
		terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("購入できませんでした。", message(dialog("通信エラー")));
		waitDino("0, \"GEM10\", \"Gems\"");
	}

	/** A paid purchase is consumed, deposited, toasted and reported 1; after a page change nothing is reported. */
	@Test
	public void paidPurchaseDeposits() throws Exception {
		// Makes the next billing flow pay, so the purchase succeeds and is consumed and deposited.
		IabHelper.payNextPurchase();
		tap("GEM10");
		dialog("購入の確認").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitDino("1, \"gem10\", \"gem10\"");
		assertEquals("「gem10」を購入しました。", ShadowToast.getTextOfLatestToast());
		assertTrue(store.getUndepositedPurchase().isEmpty());
		IabHelper.payNextPurchase();
		tap("GEM10");
		dialog("購入の確認").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The page changes before the second purchase completes. Its toast still appears (count
		// 2), but the last URL stays the new page, so no report was loaded.
		open("http://app.studio.example/other");
		TestHost.waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("http://app.studio.example/other", shadowOf(wv).getLastLoadedUrl());
	}

	/** A second start while the terms dialog is open is refused; cancel reports 0 and frees the flow. */
	@Test
	public void secondStartRefusedAndCancel() throws Exception {
		tap("GEM10");
		AlertDialog terms = dialog("購入の確認");
		// A second tap and a restore request while the terms dialog is open open nothing new: the
		// latest dialog is still the terms dialog.
		tap("GEM20");
		restore(true);
		TestHost.waitFor(() -> true);
		assertSame(terms, ShadowAlertDialog.getLatestAlertDialog());
		terms.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitDino("0, \"GEM10\", \"Gems\"");
		// After cancel, a new tap starts a flow for the new product.
		tap("GEM20");
		assertTrue(message(dialog("購入の確認")).contains("「gem20」"));
	}

	/** A prepare error shows the server's title and message and reports 0. */
	@Test
	public void prepareErrorShown() throws Exception {
		CookieManager.getInstance().removeAllCookies(null);
		tap("GEM10");
		dialog("購入の確認").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("ログインしてください。", message(dialog("ログインエラー")));
		waitDino("0, \"GEM10\", \"Gems\"");
	}

	/** An already-cancelled deposit is dropped with its toast; an invalid one is retried to the limit, then the error dialog, and kept. */
	@Test
	public void depositAnswers() throws Exception {
		Purchase done = undeposited(prepare());
		// Posting this purchase first means the restore's later post finds it already processed,
		// so the purchase is dropped with that toast.
		HTTP.post(TestHost.server().baseUrl() + "deposit/post", Collections.singletonMap("purchase", done.getOriginalJson()));
		restore(false);
		dialog("購入の復元").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.waitFor(() -> "この購入は処理済みか、キャンセルされています。".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(store.getUndepositedPurchase().isEmpty());
		// A payload that was never prepared fails every post. Three failures are logged before the
		// error dialog, and the purchase stays stored.
		undeposited("unprepared");
		restore(false);
		dialog("購入の復元").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("通信エラーが発生しました。電波の良い所で再度お試しください。", message(dialog("通信エラー")));
		assertEquals(3, ShadowLog.getLogsForTag("ValdefenIabListener").stream().filter(l -> l.msg.contains("Post deposit failed")).count());
		assertEquals(1, store.getUndepositedPurchase().size());
	}

	/** Nothing to restore (dialog only when asked), then an undeposited and an unconsumed purchase are recovered. */
	@Test
	public void restoreRecovers() throws Exception {
		restore(false);
		// With nothing to restore and show false, only a javascript: URL is loaded and no dialog
		// appears.
		TestHost.waitFor(() -> shadowOf(wv).getLastLoadedUrl().startsWith("javascript:"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// One purchase is only in the store; the other is bought through billing but never
		// deposited. The loop restores twice, and each pass ends with one more toast and an empty
		// store.
		undeposited(prepare());
		IabHelper.payNextPurchase();
		helper().launchPurchaseFlow(a, SKU, "inapp", 1, (r, p) -> { }, prepare());
		for (int i = 1; i <= 2; i++) {
			restore(false);
			AlertDialog d = dialog("購入の復元");
			assertTrue(message(d).contains("「gem10」"));
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			final int n = i;
			TestHost.waitFor(() -> ShadowToast.shownToastCount() == n);
			assertEquals("「gem10」を購入しました。", ShadowToast.getTextOfLatestToast());
			assertTrue(store.getUndepositedPurchase().isEmpty());
		}
		waitDino("1, \"gem10\", \"gem10\"");
		restore(true);
		assertEquals("復元する購入はありません。", message(dialog("購入の復元")));
		// Only one dialog is still showing, so the earlier restore dialogs were closed.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
	}
}
