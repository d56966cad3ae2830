/* Stand-in for the billing service client: one purchase as the service reports it. Nothing leaves the machine. */
package jp.valdefen.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase: its item type, the purchase JSON as signed by the store and that signature.
 */
public class Purchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;

	/**
	 * @param itemType "inapp" or "subs"
	 * @param jsonPurchaseInfo purchase JSON (orderId, productId, purchaseTime, developerPayload,
	 *            purchaseToken)
	 * @param signature store signature of jsonPurchaseInfo
	 * @throws JSONException if jsonPurchaseInfo is not a JSON object
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mSku = o.optString("productId", null);
		mDeveloperPayload = o.optString("developerPayload", null);
		mToken = o.optString("purchaseToken", null);
	}

	public String getItemType() {
		return mItemType;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	/** Purchase token, which identifies the purchase for consumption. */
	public String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "Purchase(type:" + mItemType + "):" + mOriginalJson;
	}
}
