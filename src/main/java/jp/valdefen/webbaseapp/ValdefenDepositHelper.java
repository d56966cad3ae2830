package jp.valdefen.webbaseapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jp.valdefen.config.Config;
import jp.valdefen.dino.R;
import jp.valdefen.iab.Purchase;
import jp.valdefen.util.HTTP;

/**
 * Talks to the service's deposit API: prepares a deposit (gets the developer payload for a
 * purchase) and posts a consumed purchase so the service credits it. Calls run on a worker
 * thread, one at a time in call order; listeners are called on the main thread.
 * <p>
 * Consumed but not yet deposited purchases are kept in SharedPreferences so they survive a
 * restart; a purchase leaves that store once a post answers status 1 (valid) or 2 (already
 * cancelled).
 */
public class ValdefenDepositHelper {
	private static final String TAG = "ValdefenDepositHelper";
	private static final String PREFS_NAME = "valdefen_deposit";
	private static final String PREF_KEY_UNDEPOSITED = "undeposited_purchases";
	private static final String KEY_ITEM_TYPE = "itemType";
	private static final String KEY_ORIGINAL_JSON = "originalJson";
	private static final String KEY_SIGNATURE = "signature";

	private static final int STATUS_VALID = 1;
	private static final int STATUS_ALREADY_CANCELLED = 2;

	/** Guards read-modify-write of the undeposited store. */
	private static final Object sStoreLock = new Object();
	private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ValdefenDeposit");
			t.setDaemon(true);
			return t;
		}
	});

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	/** Called on the main thread when prepareDepositAsync has finished. */
	public interface PrepareDepositFinishedListener {
		void onPrepareDepositFinished(PrepareResult result);
	}

	/** Called on the main thread when postDepositAsync has finished. */
	public interface PostDepositFinishedListener {
		void onPostDepositFinished(PostDepositResult result);
	}

	/**
	 * @param context any context of the app (e.g. StartActivity); its application must be a
	 *            ValdefenApplication
	 */
	public ValdefenDepositHelper(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Asks the service for a developer payload for productId (POST form {@code productId}).
	 * @param productId full SKU, e.g. "jp.valdefen.dino.abc"
	 */
	public void prepareDepositAsync(final String productId, final PrepareDepositFinishedListener listener) {
		final String url = getConfig().getUrlOfDepositPrepare();
		sExecutor.execute(new Runnable() {
			public void run() {
				final PrepareResult result = prepareDeposit(url, productId);
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onPrepareDepositFinished(result);
					}
				});
			}
		});
	}

	/**
	 * Posts a consumed purchase to the service (POST form {@code purchase} = its original JSON,
	 * {@code signature}). Status 1 or 2 removes it from the undeposited store.
	 */
	public void postDepositAsync(final Purchase purchase, final PostDepositFinishedListener listener) {
		final String url = getConfig().getUrlOfDepositPost();
		sExecutor.execute(new Runnable() {
			public void run() {
				final PostDepositResult result = postDeposit(url, purchase);
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onPostDepositFinished(result);
					}
				});
			}
		});
	}

	/** Stores a consumed purchase until its deposit is posted. A purchase already stored is kept once. */
	public void addUndepositedPurchase(Purchase purchase) {
		synchronized (sStoreLock) {
			JSONArray stored = readStore();
			for (int i = 0; i < stored.length(); i++) {
				JSONObject o = stored.optJSONObject(i);
				if (o != null && purchase.getOriginalJson().equals(o.optString(KEY_ORIGINAL_JSON))) {
					return;
				}
			}
			try {
				JSONObject o = new JSONObject();
				o.put(KEY_ITEM_TYPE, purchase.getItemType());
				o.put(KEY_ORIGINAL_JSON, purchase.getOriginalJson());
				o.put(KEY_SIGNATURE, purchase.getSignature());
				stored.put(o);
			} catch (JSONException e) {
				Log.e(TAG, "cannot store purchase " + purchase, e);
				return;
			}
			writeStore(stored);
		}
	}

	/** @return stored purchases not yet deposited, oldest first (never null) */
	public ArrayList<Purchase> getUndepositedPurchase() {
		ArrayList<Purchase> list = new ArrayList<Purchase>();
		JSONArray stored;
		synchronized (sStoreLock) {
			stored = readStore();
		}
		for (int i = 0; i < stored.length(); i++) {
			JSONObject o = stored.optJSONObject(i);
			if (o == null) {
				continue;
			}
			try {
				list.add(new Purchase(o.optString(KEY_ITEM_TYPE, null), o.getString(KEY_ORIGINAL_JSON),
						o.optString(KEY_SIGNATURE, null)));
			} catch (JSONException e) {
				Log.e(TAG, "skipping unreadable stored purchase", e);
			}
		}
		return list;
	}

	private PrepareResult prepareDeposit(String url, String productId) {
		PrepareResult failed = new PrepareResult(false, mContext.getString(R.string.network_error),
				mContext.getString(R.string.network_error_occurred), null, null);
		Map<String, String> params = new HashMap<String, String>();
		params.put("productId", productId);
		String body = HTTP.post(url, params);
		if (body == null) {
			return failed;
		}
		try {
			JSONObject json = new JSONObject(body);
			if (!json.optBoolean("success", false)) {
				return new PrepareResult(false, json.optString("errorTitle", failed.getErrorTitle()),
						json.optString("errorMessage", failed.getErrorMessage()), null, null);
			}
			return new PrepareResult(true, null, null, json.optString("itemId", productId), json.optString("payload"));
		} catch (JSONException e) {
			Log.e(TAG, "prepare answer is not JSON: " + body);
			return failed;
		}
	}

	private PostDepositResult postDeposit(String url, Purchase purchase) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("purchase", purchase.getOriginalJson());
		params.put("signature", purchase.getSignature() == null ? "" : purchase.getSignature());
		String body = HTTP.post(url, params);
		if (body == null) {
			return new PostDepositResult(false, -1, purchase);
		}
		int status;
		try {
			status = new JSONObject(body).optInt("status", 0);
		} catch (JSONException e) {
			Log.e(TAG, "deposit answer is not JSON: " + body);
			return new PostDepositResult(false, -1, purchase);
		}
		if (status == STATUS_VALID || status == STATUS_ALREADY_CANCELLED) {
			removeUndepositedPurchase(purchase);
		}
		return new PostDepositResult(true, status, purchase);
	}

	private void removeUndepositedPurchase(Purchase purchase) {
		synchronized (sStoreLock) {
			JSONArray stored = readStore();
			JSONArray kept = new JSONArray();
			for (int i = 0; i < stored.length(); i++) {
				JSONObject o = stored.optJSONObject(i);
				if (o != null && !purchase.getOriginalJson().equals(o.optString(KEY_ORIGINAL_JSON))) {
					kept.put(o);
				}
			}
			writeStore(kept);
		}
	}

	private JSONArray readStore() {
		String s = prefs().getString(PREF_KEY_UNDEPOSITED, null);
		if (s != null) {
			try {
				return new JSONArray(s);
			} catch (JSONException e) {
				Log.e(TAG, "undeposited store unreadable, starting empty", e);
			}
		}
		return new JSONArray();
	}

	private void writeStore(JSONArray stored) {
		// commit, not apply: a purchase must not get lost if the process dies right after.
		prefs().edit().putString(PREF_KEY_UNDEPOSITED, stored.toString()).commit();
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private Config getConfig() {
		return ((ValdefenApplication) mContext).getConfig();
	}

	/** Answer of prepareDepositAsync. */
	public static class PrepareResult {
		private final boolean mSuccess;
		private final String mErrorTitle;
		private final String mErrorMessage;
		private final String mItemId;
		private final String mPayload;

		PrepareResult(boolean success, String errorTitle, String errorMessage, String itemId, String payload) {
			mSuccess = success;
			mErrorTitle = errorTitle;
			mErrorMessage = errorMessage;
			mItemId = itemId;
			mPayload = payload;
		}

		public boolean getSuccess() {
			return mSuccess;
		}

		/** Title for the error dialog; null on success. */
		public String getErrorTitle() {
			return mErrorTitle;
		}

		/** Message for the error dialog; null on success. */
		public String getErrorMessage() {
			return mErrorMessage;
		}

		/** SKU to buy. */
		public String getItemId() {
			return mItemId;
		}

		/** Developer payload to pass to the purchase flow. */
		public String getPayload() {
			return mPayload;
		}
	}

	/** Answer of postDepositAsync. */
	public static class PostDepositResult {
		private final boolean mSuccess;
		private final int mStatus;
		private final Purchase mPurchase;

		PostDepositResult(boolean success, int status, Purchase purchase) {
			mSuccess = success;
			mStatus = status;
			mPurchase = purchase;
		}

		/** @return true if the service answered parsable JSON */
		public boolean getSuccess() {
			return mSuccess;
		}

		/** @return true if the deposit was accepted (status 1) */
		public boolean isValidStatusCode() {
			return mSuccess && mStatus == STATUS_VALID;
		}

		/** @return true if the purchase was already processed or cancelled (status 2) */
		public boolean isAlreadyCancelled() {
			return mSuccess && mStatus == STATUS_ALREADY_CANCELLED;
		}

		/** @return the posted purchase */
		public Purchase getPurchase() {
			return mPurchase;
		}

		/** @return SKU of the posted purchase */
		public String getPurchasedSku() {
			return mPurchase.getSku();
		}
	}
}
