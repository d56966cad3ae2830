/*
 * Stand-in for the billing service and its client helper. The "account" is a static store of
 * owned purchases in this process; nothing leaves the machine. Purchases are unpaid (they fail)
 * unless a test calls payNextPurchase() first.
 */
package jp.valdefen.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Billing helper: setup, inventory query, purchase and consumption. Every listener is called
 * later on the main looper, never from inside the call. After dispose() pending operations are
 * dropped without effect or callback.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	/** Response codes as the billing service uses them. */
	static final int RESPONSE_OK = 0;
	static final int RESPONSE_ERROR = 6;
	static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
	static final int RESPONSE_ITEM_NOT_OWNED = 8;

	/** Owned, not yet consumed purchases of the process-wide account, by purchase token. */
	private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();
	private static boolean sPayNext = false;
	private static int sOrderCount = 0;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private boolean mSetupDone = false;
	private volatile boolean mDisposed = false;

	/** Called when startSetup has finished. */
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	/** Called when an inventory query has finished; inventory is null on failure. */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	/** Called when a purchase flow has finished; purchase is null on failure. */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/** Called when a consumption has finished. */
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * @param ctx any context (unused by the stand-in)
	 * @param base64PublicKey app license key (unused: the stand-in signs locally)
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/**
	 * Test hook: the next launchPurchaseFlow (only that one) is paid and succeeds. Without it,
	 * a purchase flow fails with response 6 ("not paid").
	 */
	public static void payNextPurchase() {
		synchronized (sOwned) {
			sPayNext = true;
		}
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Connects to the (stand-in) service; always succeeds. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		mSetupDone = true;
		logDebug("setup");
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
			}
		});
	}

	/** Releases the helper. Operations still pending are dropped. */
	public void dispose() {
		logDebug("dispose");
		mDisposed = true;
		mSetupDone = false;
	}

	/**
	 * Never handles a result: the stand-in launches no activity.
	 * @return false
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Queries owned purchases, with product details for the owned SKUs. */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * Queries owned purchases. Details of owned SKUs are always included; with querySkuDetails,
	 * details of moreSkus too.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		final List<String> skus = (moreSkus == null) ? new ArrayList<String>() : new ArrayList<String>(moreSkus);
		post(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				synchronized (sOwned) {
					for (Purchase p : sOwned.values()) {
						inv.addPurchase(p);
						inv.addSkuDetails(details(p.getSku()));
					}
				}
				if (querySkuDetails) {
					for (String sku : skus) {
						if (sku != null && sku.length() > 0) {
							inv.addSkuDetails(details(sku));
						}
					}
				}
				logDebug("inventory: " + inv.getAllPurchases().size() + " owned");
				listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	/**
	 * Buys sku. Unless payNextPurchase() was called since the last flow, the purchase is not paid
	 * and fails with response 6. A paid flow fails with response 7 if the SKU is already owned,
	 * otherwise it adds a new owned purchase carrying developerPayload and succeeds. Every flow
	 * uses up a pending payNextPurchase().
	 */
	public void launchPurchaseFlow(Activity act, final String sku, final String itemType, int requestCode,
			final OnIabPurchaseFinishedListener listener, final String developerPayload) {
		checkSetupDone("launchPurchaseFlow");
		final boolean paid;
		synchronized (sOwned) {
			paid = sPayNext;
			sPayNext = false;
		}
		post(new Runnable() {
			public void run() {
				if (!paid) {
					logDebug("purchase not paid: " + sku);
					listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR, "Purchase not paid: " + sku), null);
					return;
				}
				Purchase purchase = null;
				boolean owned = false;
				synchronized (sOwned) {
					for (Purchase p : sOwned.values()) {
						owned |= p.getSku().equals(sku);
					}
					if (!owned) {
						try {
							purchase = newPurchase(itemType, sku, developerPayload);
							sOwned.put(purchase.getToken(), purchase);
						} catch (JSONException e) {
							Log.e(TAG, "cannot build purchase JSON", e);
						}
					}
				}
				if (owned) {
					listener.onIabPurchaseFinished(
							new IabResult(RESPONSE_ITEM_ALREADY_OWNED, "Item already owned: " + sku), null);
					return;
				}
				if (purchase == null) {
					listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR, "Cannot build purchase: " + sku), null);
					return;
				}
				logDebug("purchased: " + purchase);
				listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Success"), purchase);
			}
		});
	}

	/** Consumes an owned purchase; fails with response 8 if it is not owned. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		post(new Runnable() {
			public void run() {
				Purchase removed = null;
				if (purchase != null && purchase.getToken() != null) {
					synchronized (sOwned) {
						removed = sOwned.remove(purchase.getToken());
					}
				}
				if (removed == null) {
					listener.onConsumeFinished(purchase,
							new IabResult(RESPONSE_ITEM_NOT_OWNED, "Item not owned: " + (purchase == null ? null : purchase.getSku())));
					return;
				}
				logDebug("consumed: " + removed.getSku());
				listener.onConsumeFinished(purchase, new IabResult(RESPONSE_OK, "Successful consume of sku " + purchase.getSku()));
			}
		});
	}

	/** Details the stand-in store lists for a SKU: the title is the part after the last '.'. */
	private static SkuDetails details(String sku) {
		return new SkuDetails(sku, sku.substring(sku.lastIndexOf('.') + 1));
	}

	private static Purchase newPurchase(String itemType, String sku, String developerPayload) throws JSONException {
		sOrderCount++;
		JSONObject o = new JSONObject();
		o.put("orderId", "STANDIN." + System.currentTimeMillis() + "." + sOrderCount);
		o.put("productId", sku);
		o.put("purchaseTime", System.currentTimeMillis());
		o.put("developerPayload", developerPayload == null ? "" : developerPayload);
		o.put("purchaseToken", UUID.randomUUID().toString());
		String json = o.toString();
		return new Purchase(itemType, json, sign(json));
	}

	/** Local "signature": Base64 of the SHA-1 of the JSON. */
	private static String sign(String json) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(json.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(d, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs r later on the main looper unless the helper has been disposed by then. */
	private void post(final Runnable r) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mDisposed) {
					logDebug("disposed, dropping a pending operation");
					return;
				}
				r.run();
			}
		});
	}

	private void checkNotDisposed() {
		if (mDisposed) {
			throw new IllegalStateException("IabHelper was disposed of");
		}
	}

	private void checkSetupDone(String operation) {
		checkNotDisposed();
		if (!mSetupDone) {
			throw new IllegalStateException("IabHelper is not set up; cannot " + operation);
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
