/*
 * Forwards each billing result from BillingService to a single static PurchaseObserver. The app
 * registers the observer once, and while it is null every result is silently dropped. Each method
 * does one null check and makes one observer call.
 */
package jp.valdefen.inappbilling;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * BillingService が受けたマーケットの応答を、登録されている PurchaseObserver へ渡す。
 */
public class ResponseHandler {

	/**
	 * One observer for the whole process; register replaces any earlier one.
	 */
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onBillingSupported(supported);
		}
	}

	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
		}
	}

	public static void responseCodeReceived(Context context, BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
		}
	}

	public static void responseCodeReceived(Context context, BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
		}
	}

	public static void purchaseResponse(Context context, Consts.PurchaseState purchaseState, String productId, String orderId, long purchaseTime, String developerPayload) {
		if (sPurchaseObserver != null) {
			// Quantity is always 1, and the observer takes orderId before productId, the reverse
			// of this method's parameters.
			sPurchaseObserver.postPurchaseStateChange(purchaseState, orderId, productId, 1, purchaseTime, developerPayload);
		}
	}
}
