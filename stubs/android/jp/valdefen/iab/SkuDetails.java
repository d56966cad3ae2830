/* Stand-in for the billing service client: product details of one SKU. Nothing leaves the machine. */
package jp.valdefen.iab;

/**
 * Product details of one SKU as the store lists it.
 */
public class SkuDetails {
	private final String mSku;
	private final String mTitle;

	SkuDetails(String sku, String title) {
		mSku = sku;
		mTitle = title;
	}

	public String getSku() {
		return mSku;
	}

	/** Product name shown to the user. */
	public String getTitle() {
		return mTitle;
	}
}
