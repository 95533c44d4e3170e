package jp.valdefen.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Subclasses receive billing events; a purchase state change is delivered on the thread of the
 * Handler passed in.
 */
public abstract class PurchaseObserver {
	private static final String TAG = "PurchaseObserver";

	private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
		IntentSender.class, Intent.class, int.class, int.class, int.class
	};

	private final Activity mActivity;
	private final Handler mHandler;
	private Method mStartIntentSender;
	/**
	 * One array is reused for every checkout and refilled before each invoke.
	 */
	private Object[] mStartIntentSenderArgs = new Object[5];

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
		initCompatibilityLayer();
	}

	/**
	 * This is called when a response code is received to a requestPurchase
	 * request.
	 */
	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
		Consts.ResponseCode responseCode);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String orderId,
		String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onBillingSupported(boolean supported);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
		Consts.ResponseCode responseCode);

	/**
	 * If the activity supports the API "startIntentSender", save a reference
	 * to the method. If not, PendingIntents are sent directly instead.
	 */
	private void initCompatibilityLayer() {
		try {
			// getMethod looks up a public startIntentSender on the activity's runtime class; a
			// null result makes startBuyPageActivity send the PendingIntent directly.
			mStartIntentSender =
				mActivity.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
		} catch (SecurityException e) {
			// In case of security exception, just fall back on the old method
			mStartIntentSender = null;
		} catch (NoSuchMethodException e) {
			// In case the API does not exist, just fall back on the old method
			mStartIntentSender = null;
		}
	}

	/**
	 * Opens the checkout page for an in-app billing request.
	 * 
	 * @param pendingIntent
	 * @param intent
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		// Start the checkout page through startIntentSender, if supported
		if (mStartIntentSender != null) {
			try {
				mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
				mStartIntentSenderArgs[1] = intent;
				// The arguments after the intent are flagsMask, flagsValues and extraFlags; zeros
				// leave the intent's flags unchanged.
				mStartIntentSenderArgs[2] = Integer.valueOf(0);
				mStartIntentSenderArgs[3] = Integer.valueOf(0);
				mStartIntentSenderArgs[4] = Integer.valueOf(0);
				// An exception thrown inside startIntentSender comes back wrapped by invoke and is
				// only logged, so the caller is never told the checkout failed to open.
				mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
			} catch (Exception e) {
				Log.e(TAG, "error starting activity", e);
			}
		} else {
			try {
				// The intent is passed as fill-in data for the PendingIntent; a cancelled intent
				// is only logged.
				pendingIntent.send(mActivity, 0 /* code */, intent);
			} catch (PendingIntent.CanceledException e) {
				Log.e(TAG, "error starting activity", e);
			}
		}
	}

	/**
	 * Notifies the observer of a purchase state change on the handler's
	 * thread.
	 * 
	 * @param purchaseState The purchase state of the item.
	 * @param orderId The order id of the item.
	 * @param itemId The item id of the item.
	 * @param quantity The quantity purchased
	 * @param purchaseTime The purchase time of the item.
	 * @param developerPayload The developer string of the purchase.
	 */
	void postPurchaseStateChange(final Consts.PurchaseState purchaseState,
		final String orderId, final String itemId, final int quantity,
		final long purchaseTime, final String developerPayload) {
		// The callback runs later on the handler's thread, not the caller's, so the parameters are
		// final to be captured.
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, orderId, itemId, quantity,
					purchaseTime, developerPayload);
			}
		});
	}
}
