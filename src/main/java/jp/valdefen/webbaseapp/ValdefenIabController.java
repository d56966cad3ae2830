/*
 * Runs an in-app purchase from a product request to a deposit on the app's own server, and
 * restores earlier purchases that never finished. A purchase starts with an inventory query; any
 * stored undeposited purchase or owned unconsumed purchase is handled first, and only then is the
 * requested SKU looked up and a confirmation dialog shown. After confirmation the flow chains
 * asynchronous callbacks: prepare deposit, launch purchase, consume, record the purchase as
 * undeposited, then post the deposit. All steps share the running flag, retry counters, product
 * name and purchase lists. Each outcome is reported to StartActivity through finishBillingRunning.
 */
package jp.valdefen.webbaseapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.valdefen.dino.R;
import jp.valdefen.iab.IabHelper;
import jp.valdefen.iab.IabResult;
import jp.valdefen.iab.Inventory;
import jp.valdefen.iab.Purchase;
import jp.valdefen.iab.SkuDetails;
import jp.valdefen.util.DialogUtil;

/**
 * Implements the listener interfaces of both IabHelper and ValdefenDepositHelper, so it can pass
 * itself as the callback and each asynchronous step resumes in one of its own methods.
 */
public class ValdefenIabController implements
IabHelper.QueryInventoryFinishedListener,
IabHelper.OnIabPurchaseFinishedListener,
IabHelper.OnConsumeFinishedListener,
ValdefenDepositHelper.PrepareDepositFinishedListener,
ValdefenDepositHelper.PostDepositFinishedListener {
	private static final String TAG = "ValdefenIabListener";
	/**
	 * Prefix added to lowercased commodity codes to form full SKUs. The same number of characters
	 * is cut from purchased SKUs before they are reported to the activity.
	 */
	private static final String BASE_ITEM_NAME ="jp.valdefen.dino.";
	/**
	 * Caps attempts for consumption and for deposit posting, counted separately by
	 * consumptionRetry and depositRetry.
	 */
	private static int IABV3_API_RETRY_LIMIT=3;

	private StartActivity mActivity = null;
	private IabHelper mBillingHelper = null;
	private ValdefenDepositHelper mColoDepositHelper = null;
	/**
	 * Counts failed consume attempts in the current run. It is reset when a purchase or restore
	 * starts and after a successful consume.
	 */
	private int consumptionRetry = 0;
	private int depositRetry = 0;
	/**
	 * Set when a purchase or restore begins and cleared only in finishBillingRunning. While it is
	 * true, new start or restore requests are refused.
	 */
	private boolean mBillingRunning = false;

	/* Payment member variables */
	String mPaymentProductId = null;
	/**
	 * Title of the SKU being bought or restored. It is used in the dialogs, in the success toast
	 * and in the report to the activity.
	 */
	String mPaymentProductName = null;
	/**
	 * Owned purchases from the inventory that have a non-empty payload and still wait for
	 * consumption. The list is emptied once a consume has been queued for each of them.
	 */
	ArrayList<Purchase> mPurchaseList = new ArrayList<Purchase>();
	/**
	 * Stored undeposited purchases that pass the payload check and wait to be posted to the
	 * server.
	 */
	ArrayList<Purchase> mUndepositedPurchaseList = new ArrayList<Purchase>();

	/* Progress dialog */
	ProgressDialog mProgressDialog  = null;

	public ValdefenIabController(StartActivity activity) {
		mActivity = activity;
	}

	/**
	 * Constructing iabhelper (prepare for checking billing)
	 * This MUST be run on UI Thread.
	 */
	public void initBilling(){
		Log.d(TAG, "[IABV3] initBilling start");

		// Construct Valdefen's deposit Helper and InApp billing Helper
		mColoDepositHelper = new ValdefenDepositHelper(mActivity);
		// The helper is built with the license key from AppConsts.
		mBillingHelper = new IabHelper(mActivity, AppConsts.getAppLicenseKey());
		mBillingHelper.enableDebugLogging(false);

		// Initialize variables
		consumptionRetry = 0;
		depositRetry = 0;
		mBillingRunning = false;

		// Setup finishes asynchronously. If it fails, both helpers are nulled, so
		// checkInappbillingV3Supported returns false afterwards.
		mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "[IABV3] IAB Setup finished.");
				if (!result.isSuccess()) {
					Log.e(TAG, "[IABV3] initBilling problem : " + result);
					// Setup failed, release the helpers.
					disposeInappbillingV3();
					return;
				}
			}
		});
	}

	/**
	 * Disposing iabhelper(allocated asynchronus)
	 * This MUST be run on UI Thread
	 */
	public void disposeInappbillingV3(){
		// The null checks let repeated calls, or calls after a failed setup, do nothing.
		if(mBillingHelper != null){
			mBillingHelper.dispose();
			mBillingHelper = null;
		}
		if(mColoDepositHelper != null) {
			mColoDepositHelper = null;
		}
	}

	/**
	 * Checking Inappbilling v3 is available
	 * This MUST be run on UI Thread
	 * @return true:Inappbilling v3 supported/false:un-supported
	 */
	public boolean checkInappbillingV3Supported(){
		// Support here means only that a helper object currently exists. It is created in
		// initBilling and nulled by dispose or by a failed setup.
		return (mBillingHelper!=null) ? true : false;
	}

	/**
	 * Initialize inappbilling v3 and buy item
	 * This MUST be run on UI Thread, after initializing inventory
	 * @param commodityCode product id without the base item name
	 * @return false if a billing process is already running
	 */
	public boolean inappbillingV3Start(String commodityCode){
		// Refuses to start a second run while a purchase or restore is still in progress.
		if(mBillingRunning){
			Log.d(TAG, "[IABV3] Billing Process is already running");
			return false;
		}
		mBillingRunning = true;
		mPaymentProductId = commodityCode;
		consumptionRetry = 0;
		depositRetry = 0;
		// The inventory check comes first, so pending undeposited or unconsumed purchases are
		// settled before a new purchase is offered.
		checkInventory();
		return true;
	}

	private void checkInventory(){
		Log.d(TAG, "[IABV3] checkInventory start querying inventory");
		// Passes this as the listener, so the result arrives in onQueryInventoryFinished below.
		mBillingHelper.queryInventoryAsync(this);
	}

	/**
	 * Restore purchase
	 * This MUST be run on UI Thread
	 */
	public void inappbillingV3Restore(final boolean showDialog){
		if(mBillingRunning){
			Log.d(TAG, "[IABV3] Billing Process is already running");
			return;
		}
		mBillingRunning = true;
		consumptionRetry = 0;
		depositRetry = 0;
		
		
		
		// Restore listener. Unlike the purchase path, it never offers a new purchase, and it shows
		// failure or empty-result dialogs only when showDialog is true.
		final IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				Log.d(TAG, "[IABV3] onQueryInventoryFinished");

				if (result.isFailure()) {
					Log.e(TAG, "[IABV3] onQueryInventoryFinished problem : " + result);
					if(showDialog){
						// Response -1008 selects the unknown-error message; any other failure gets
						// the generic inventory error message.
						if(result.getResponse() == -1008){
							DialogUtil.showSimpleDialog(
									mActivity,
									R.string.payment_check_inventory_error_title,
									R.string.payment_check_inventory_unknown_error_message,
									R.string.dialog_button_ok);
						}
						else{
							DialogUtil.showSimpleDialog(
									mActivity,
									R.string.payment_check_inventory_error_title,
									R.string.payment_check_inventory_error_message,
									R.string.dialog_button_ok);
						}
					}
					finishBillingRunning(null);
				} else {
					Log.d(TAG, "[IABV3] onQueryInventoryFinished success");

					// Check restore undeposit purchase
					if(restoreUndepositedPurchase()){
						// When undeposit purchase is exists, do not consume item.
						return;
					}

					// Reached only when nothing undeposited was found. A false result means the
					// inventory holds no purchase with a payload, so the run ends with an error
					// report.
					if(!restoreUnconsumedPurchase(inventory)){
						if(showDialog){
							DialogUtil.showSimpleDialog(
								mActivity,
								R.string.payment_no_purchased_item_title,
								R.string.payment_no_purchased_item_message,
								R.string.dialog_button_ok);
						}
						finishBillingRunning(null);
						Log.d(TAG, "[IABV3] enabling dialog to select action.");
						return;
					}
				}
			}
		};
		
		// With showDialog set, showing the progress dialog and starting the query are posted
		// through a Handler on the current thread's looper, so they run on a later pass of its
		// message queue.
		if(showDialog){
			new Handler().post(new Runnable() {
				public void run() {
					Log.d(TAG, "[IABV3] restoreInventory start querying inventory");
					showProgressDialog(0, R.string.payment_checking_inventory);
					mBillingHelper.queryInventoryAsync(gotInventoryListener);
				}
			});
		}
		else{
			Log.d(TAG, "[IABV3] restoreInventory start querying inventory");
			// Without showDialog, the query starts at once and no progress dialog is shown.
			mBillingHelper.queryInventoryAsync(gotInventoryListener);
		}
	}

	/**
	 * IabHelper callback handler. Giving result to IabHelper.
	 * This MUST be run on UI Thread
	 * @return true if the result was handled by IabHelper
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
		// handleActivityResult implemented on iabhelper. it return judges consumed.
		return (mBillingHelper == null) ? false : mBillingHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Gets the deposit helper's stored purchases and keeps those that pass verifyDeveloperPayload.
	 * If any are kept, it queries SKU details for the first one's SKU to get the title, then shows
	 * the deposit dialog, and returns true to tell callers an asynchronous flow has taken over.
	 * For example, with two stored purchases where one has an empty payload, one is kept and the
	 * method returns true.
	 */
	private boolean restoreUndepositedPurchase(){
		mUndepositedPurchaseList.clear();
		ArrayList<Purchase> undepositPurchases = mColoDepositHelper.getUndepositedPurchase();
		if(undepositPurchases != null && undepositPurchases.size() > 0) {
			for(Purchase p : undepositPurchases) {
				if(verifyDeveloperPayload(p)) {
					mUndepositedPurchaseList.add(p);
				}
			}
		}

		if(mUndepositedPurchaseList.size() > 0) {
			// Only the first SKU is looked up, and its title names every purchase in the deposit
			// dialog.
			final String depositProductId = mUndepositedPurchaseList.get(0).getSku();
			IabHelper.QueryInventoryFinishedListener getProductNameListener = new IabHelper.QueryInventoryFinishedListener() {
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					if (result.isFailure()) {
						// handle error here
						Log.e(TAG, "[IABV3] onQueryInventoryFinished (for productName) problem : " + result);
						// Only response -1008 shows a dialog here; any other failure ends the run
						// without one.
						if(result.getResponse() == -1008){
							DialogUtil.showSimpleDialog(
								mActivity,
								R.string.payment_check_inventory_error_title,
								R.string.payment_check_inventory_unknown_error_message,
								R.string.dialog_button_ok);
						}
						finishBillingRunning(null);
					} else {
						SkuDetails skuDetail = inventory.getSkuDetails(depositProductId);
						if(skuDetail == null){
							Log.d(TAG, "[IABV3] cannot getting product name.");
							finishBillingRunning(null);
							return;
						}
						mPaymentProductName = skuDetail.getTitle();
						showDepositDialog();
						Log.d(TAG, "[IABV3] undeposited purchase exists.");
					}
				}
			};
			ArrayList<String> productIdList = new ArrayList<String>();
			productIdList.add(depositProductId);
			// Passing true asks the query to include SKU details for the listed SKU, which is
			// where the title comes from.
			mBillingHelper.queryInventoryAsync(true, productIdList, getProductNameListener);
			return true;
		}

		return false;
	}

	/**
	 * Applies the same payload filter to the inventory's owned purchases. The dialog title is
	 * taken from the first kept purchase's SKU details in the given inventory.
	 */
	private boolean restoreUnconsumedPurchase(Inventory inventory) {
		mPurchaseList.clear();
		List<Purchase> inventoryList = inventory.getAllPurchases();
		if(inventoryList != null && inventoryList.size() > 0) {
			for(Purchase p : inventoryList) {
				// Deny processing purchase item if invalid developer payload.
				if(verifyDeveloperPayload(p)) {
					mPurchaseList.add(p);
				}
			}
		}

		if(mPurchaseList.size() > 0) {
			mPaymentProductName = inventory.getSkuDetails(mPurchaseList.get(0).getSku()).getTitle();
			showConsumeDialog();
			Log.d(TAG, "[IABV3] unconsumed purchase exists.");
			return true;
		}
		return false;
	}

	/**
	 * On Continue, each listed purchase gets its own posted consume whose result goes to
	 * onConsumeFinished, and that method then deposits it. Cancel or back ends the run through
	 * showBillingDialog.
	 */
	private void showConsumeDialog() {
		showBillingDialog(
			mActivity.getString(R.string.dialog_title_terms_recovery),
			String.format(mActivity.getString(R.string.dialog_message_terms_recovery), mPaymentProductName),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					for(final Purchase p : mPurchaseList) {
						Log.d(TAG, "[IABV3] onQueryInventoryFinished dialog start consumption");
						new Handler().post(new Runnable(){
							public void run(){
								mBillingHelper.consumeAsync(p, ValdefenIabController.this);
							}
						});
					}
					// Clearing right away does not affect the posted runnables, since each one
					// holds its own Purchase reference.
					mPurchaseList.clear();
				}
			}
		);
	}

	/**
	 * Like the consume dialog, but on Continue the stored purchases are posted straight to the
	 * deposit helper without consuming, and results go to onPostDepositFinished.
	 */
	private void showDepositDialog() {
		showBillingDialog(
			mActivity.getString(R.string.dialog_title_terms_recovery),
			String.format(mActivity.getString(R.string.dialog_message_terms_recovery), mPaymentProductName),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					for(final Purchase p : mUndepositedPurchaseList) {
						Log.d(TAG, "[IABV3] onQueryInventoryFinished dialog start consumption");
						new Handler().post(new Runnable(){
							public void run(){
								mColoDepositHelper.postDepositAsync(p, ValdefenIabController.this);
							}
						});
					}
					mUndepositedPurchaseList.clear();
				}
			}
		);
	}

	/**
	 * Confirms a new purchase. Continue asks the deposit helper to prepare, and the item id and
	 * payload it returns arrive in onPrepareDepositFinished.
	 */
	private void showBillingStartDialog(final String fullProductId) {
		showBillingDialog(mActivity.getString(R.string.dialog_title_terms_conditions),
			String.format(mActivity.getString(R.string.dialog_message_terms_conditions), mPaymentProductName),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Log.d(TAG, "[IABV3] onQueryInventoryFinished dialog start deposit");
					new Handler().post(new Runnable(){
						public void run(){
							mColoDepositHelper.prepareDepositAsync(fullProductId, ValdefenIabController.this);
						}
					});
				}
			}
		);
	}

	/**
	 * Dialog shared by the start, consume and deposit steps. Both the Cancel button and a back-key
	 * cancel call finishBillingRunning(null), so declining in either way clears the running flag
	 * and reports an error.
	 */
	private void showBillingDialog(String titleStr, String messageStr, DialogInterface.OnClickListener okClickListener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
		alertBuilder.setTitle(titleStr);
		alertBuilder.setMessage(messageStr);
		alertBuilder.setPositiveButton(R.string.dialog_button_terms_conditions_continue, okClickListener);
		alertBuilder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finishBillingRunning(null);
			}
		});
		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finishBillingRunning(null);
			}
		});
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}

	/**
	 * Exit point for runs: it dismisses any progress dialog, clears the running flag, and reports
	 * to the activity. A non-null result reports success with the short product id and name, and
	 * null reports an error, which is how failures, cancels and an empty restore end.
	 */
	private void finishBillingRunning(ValdefenDepositHelper.PostDepositResult result){
		// Dismiss dialog
		dismissProgressDialog();

		mBillingRunning = false;

		// Telling result purchase item.
		if(result != null){
			String fullProductId = result.getPurchasedSku(); // jp.valdefen.dino.xxxx
			// Assumes the SKU starts with the 15-character prefix, e.g. "jp.valdefen.dino.abc" gives
			// "abc".
			String shortProductId = fullProductId.substring(BASE_ITEM_NAME.length()); // cut "jp.valdefen.dino."
			mActivity.notifyPurchasedFromIABV3(shortProductId, mPaymentProductName);
		}
		else{
			mActivity.notifyErrorPurchasedFromIABV3();
		}
	}


	/**
	 * Verifies the developer payload of a purchase.
	 * @param p IAP Item
	 * @return true:Payload is valid/false:Payload is invalid
	 */
	protected boolean verifyDeveloperPayload(Purchase p) {
		// Return false, if p is null. 
		if(p == null) {
			return false;
		}

		// A payload counts as valid only if it is non-null and non-empty; its content is not
		// checked. For example, "" gives false.
		String payload = p.getDeveloperPayload();
		return (payload == null || payload.isEmpty()) ? false : true;
	}
	
	private void showProgressDialog(int titleStringId,int messageStringId){

		// Any earlier progress dialog is dismissed first, so at most one is held in the field.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		mProgressDialog = new ProgressDialog(mActivity);
		// An id of 0 means no title; the same holds for the message below.
		if (titleStringId != 0) {
			mProgressDialog.setTitle(titleStringId);
		}
		if (messageStringId != 0) {
			mProgressDialog.setMessage(mActivity.getString(messageStringId));
		}
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false); // setCancelable(false) を設定してください
		mProgressDialog.show();
	}

	/**
	 * Finishing progress dialog.
	 * @return true if a progress dialog existed and was dismissed
	 */
	private boolean dismissProgressDialog() {
		// Nulling the field after dismissing lets repeated calls return false without touching a
		// dismissed dialog.
		if(mProgressDialog == null) {
			return false;
		}
		else {
			mProgressDialog.dismiss();
			mProgressDialog = null;
			return true;
		}
	}

	/*
	 * Listener Classes
	 */
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		Log.d(TAG, "[IABV3] onQueryInventoryFinished");

		if (result.isFailure()) {
			Log.e(TAG, "[IABV3] onQueryInventoryFinished problem : " + result);
			if(result.getResponse() == -1008){
				DialogUtil.showSimpleDialog(
					mActivity,
					R.string.payment_check_inventory_error_title,
					R.string.payment_check_inventory_unknown_error_message,
					R.string.dialog_button_ok);
			}
			finishBillingRunning(null);
		} else {
			Log.d(TAG, "[IABV3] onQueryInventoryFinished success");
			// Check undeposit and unconsumed purchase
			if(restoreUndepositedPurchase() || restoreUnconsumedPurchase(inventory)){
				return;
			}
			// This second query only fetches SKU details for the requested product, to get its
			// title before the confirmation dialog.
			IabHelper.QueryInventoryFinishedListener getProductNameListener = new IabHelper.QueryInventoryFinishedListener() {
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					if (result.isFailure()) {
						// handle error here
						Log.e(TAG, "[IABV3] onQueryInventoryFinished (for productName) problem : " + result);
						if(result.getResponse() == -1008)
							DialogUtil.showSimpleDialog(mActivity, R.string.purchase_error_title, R.string.purchase_error_unknown, R.string.ok);
						finishBillingRunning(null);
					} else {
						// The commodity code is lowercased and prefixed, e.g. "ABC" gives
						// "jp.valdefen.dino.abc".
						String fullProductId = BASE_ITEM_NAME + mPaymentProductId.toLowerCase();
						SkuDetails skuDetail = inventory.getSkuDetails(fullProductId);
						if(skuDetail == null){
							Log.d(TAG, "[IABV3] cannot getting product name.");
							finishBillingRunning(null);
							return;
						}
						mPaymentProductName = skuDetail.getTitle();
						showBillingStartDialog(fullProductId);
						Log.d(TAG, "[IABV3] enabling dialog to select action.");
					}
				}
			};
			ArrayList<String> productIdList = new ArrayList<String>();
			// Built the same way as inside the listener above and used as the only SKU in the
			// details query.
			String fullProductId = BASE_ITEM_NAME + mPaymentProductId.toLowerCase();
			productIdList.add(fullProductId);
			mBillingHelper.queryInventoryAsync(true, productIdList, getProductNameListener);
		}
	}

	/**
	 * On success, the purchase is first recorded with the deposit helper and only then posted.
	 * restoreUndepositedPurchase reads that helper's stored list if the deposit does not complete.
	 * On failure, some response codes end the run at once and the others are retried up to the
	 * limit.
	 */
	public void onConsumeFinished(final Purchase purchase, IabResult result) {
		Log.d(TAG, "[IABV3] Consumption finished. Purchase: " + purchase + ", result: " + result);
		if (result.isSuccess()) {
			Log.d(TAG, "[IABV3] Consumption finished. Start deposit to valdefen srv");
			consumptionRetry = 0;
			// save purchase data at first.
			new Handler().post(new Runnable(){
				public void run(){
					mColoDepositHelper.addUndepositedPurchase(purchase);
					mColoDepositHelper.postDepositAsync(purchase, ValdefenIabController.this);
				}
			});
		}
		else {
			Log.e(TAG, "[IABV3] Consumption failed. consume item " + result);
			// Response 8 shows the purchase-delay message and response -1008 the unknown-error
			// message; both end the run without retry.
			if(result.getResponse() == 8){
				DialogUtil.showSimpleDialog(mActivity, R.string.network_error, R.string.network_purchase_delay, R.string.ok);
				finishBillingRunning(null);
			}
			else if(result.getResponse() == -1008){
				DialogUtil.showSimpleDialog(mActivity, R.string.purchase_error_title, R.string.purchase_error_unknown, R.string.ok);
				finishBillingRunning(null);
			}
			else {
				consumptionRetry += 1;
				// Example with a limit of 3: the first failure makes the count 1 and retries, the
				// second makes it 2 and retries, and the third makes it 3 and stops. A null
				// purchase also stops, since there is nothing to consume again.
				if(IABV3_API_RETRY_LIMIT <= consumptionRetry || purchase == null){
					Log.e(TAG, "[IABV3] Consumption failed. retry count Max");
					DialogUtil.showSimpleDialog(mActivity, R.string.network_error, R.string.network_error_occurred, R.string.ok);
					finishBillingRunning(null);
					return;
				}
				Log.e(TAG, "[IABV3] Consumption finished. retry " + purchase + "  retry=" + consumptionRetry);
				new Handler().post(new Runnable(){
					public void run(){
						mBillingHelper.consumeAsync(purchase, ValdefenIabController.this);
					}
				});
			}
		}
	}

	/**
	 * Ends the run on any failure. Otherwise it checks the payload and posts a consume whose
	 * result arrives in onConsumeFinished.
	 */
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		Log.d(TAG, "[IABV3] Purchase finished: " + result + ", purchase: " + purchase);
		if (result.isFailure()) {
			// Response -1005 is logged as a cancel and ends the run with no dialog; any other
			// failure shows the purchase error dialog.
			if( result.getResponse() == -1005 ) {
				Log.e(TAG, "[IABV3] Purchase Canceled : " + result);
				finishBillingRunning(null);
			}
			else {
				Log.e(TAG, "[IABV3] Purchase failed : " + result);
				DialogUtil.showSimpleDialog(mActivity, R.string.network_error, R.string.network_purchase_error, R.string.dialog_button_ok);
				finishBillingRunning(null);
			}
			return;
		}

		// Uses the same payload rule as restore: an empty or missing payload stops the flow before
		// consumption.
		if (!verifyDeveloperPayload(purchase)) {
			Log.e(TAG, "[IABV3] Purchase verifyDeveloperPayload failed : " + purchase);
			DialogUtil.showSimpleDialog(mActivity, R.string.network_error, R.string.network_purchase_error, R.string.dialog_button_ok);
			finishBillingRunning(null);
			return;
		}

		Log.d(TAG, "[IABV3] Purchase successful. Start consume item");

		new Handler().post(new Runnable(){
			public void run(){
				mBillingHelper.consumeAsync(purchase, ValdefenIabController.this);
			}
		});
	}

	/**
	 * On failure, shows the title and message supplied by the prepare result. On success, launches
	 * the purchase flow with the item id and payload from that result, with this as the listener.
	 * The activity has to pass its results to handleActivityResult for the helper to deliver the
	 * outcome.
	 */
	public void onPrepareDepositFinished(ValdefenDepositHelper.PrepareResult result) {
		if(!result.getSuccess()) {
			Log.e(TAG, "[IABV3] Prepare deposit failed. Show Error.");
			DialogUtil.showSimpleDialog(mActivity, result.getErrorTitle(), result.getErrorMessage(), R.string.ok);
			finishBillingRunning(null);
		}
		else {
			Log.d(TAG, "[IABV3] Prepare deposit successful. Start Purchase.");
			mBillingHelper.launchPurchaseFlow(mActivity, result.getItemId(), "inapp", 10001, this, result.getPayload());
		}
	}

	/**
	 * Receiving callback from post deposit.
	 * It's checking result of post deposit and the validity of its status code.
	 * @param result result of the post deposit
	 */
	public void onPostDepositFinished(ValdefenDepositHelper.PostDepositResult result) {
		// Success needs both a successful call and a valid status code. Only this path passes a
		// non-null result to finishBillingRunning, which reports the short product id to the
		// activity.
		if(result.getSuccess() && result.isValidStatusCode()) {
			/* Success */
			depositRetry = 0;
			Log.d(TAG, "[IABV3] Post deposit successful. Start notify to user and process add item.");
			String notifyString = null;
			if(mPaymentProductName != null){
				notifyString = String.format(mActivity.getString(R.string.notification_purchase_item), mPaymentProductName);
			}
			else{
				notifyString = mActivity.getString(R.string.notification_purchase_item_default);
			}
			Toast.makeText(mActivity, notifyString, Toast.LENGTH_LONG).show();
			finishBillingRunning(result);
			return;
		}

		// is alreadyCancelled
		if(result.getSuccess() && result.isAlreadyCancelled()) {
			String notifyString = mActivity.getString(R.string.notification_purchase_already_cancelled);
			Toast.makeText(mActivity, notifyString, Toast.LENGTH_LONG).show();
			finishBillingRunning(null);
			return;
		}

		// Failed cases, something.
		depositRetry += 1;
		Log.e(TAG, "[IABV3] Post deposit failed. retrying... : " + depositRetry);
		if(IABV3_API_RETRY_LIMIT <= depositRetry || result.getPurchase() == null){
			// 再度の購入処理は行わない
			DialogUtil.showSimpleDialog(mActivity, R.string.network_error, R.string.network_error_occurred, R.string.dialog_button_ok);
			finishBillingRunning(null);
			return;
		}

		// Retry processing.
		new Handler().post(new Runnable(){
			public void run(){
				mColoDepositHelper.postDepositAsync(result.getPurchase(), ValdefenIabController.this);
			}
		});
		return;
	}
}
