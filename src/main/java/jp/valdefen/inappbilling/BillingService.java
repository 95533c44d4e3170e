/*
 * Binds this object to the market billing service and sends requests through it. A request runs at
 * once when a binder is held. Otherwise it is queued until onServiceConnected, which sends the
 * queue in order. A request that gets a request ID back is kept by that ID until its response-code
 * broadcast arrives. A purchase request also stays in mOpenPurchases until a purchase-state
 * broadcast carries an order with the same product and payload. Every result leaves through
 * ResponseHandler to the registered observer.
 */
package jp.valdefen.inappbilling;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * マーケットの課金サービスへバインドしてリクエストを送り、マーケットからのブロードキャスト
 * （応答コード、購入状態の変化）を ResponseHandler 経由で PurchaseObserver へ渡す。
 */
public class BillingService extends Service implements ServiceConnection {
	private static final String TAG = "BillingService";

	private IMarketBillingService mService;
	/**
	 * True only after bindService succeeded; the receiver is registered exactly when this is true,
	 * so unbind uses it to pair unregister with register.
	 */
	private boolean mBound = false;
	/**
	 * Requests made while binding is in progress, sent FIFO once the binder arrives.
	 */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Only non-negative IDs are stored; checkResponseCode removes each entry when its code
	 * arrives.
	 */
	private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();
	/** 購入状態の通知をまだ受けていない購入リクエスト */
	private final LinkedList<RequestPurchase> mOpenPurchases = new LinkedList<RequestPurchase>();

	private final BroadcastReceiver mMarketReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing request ID reads as -1, which is never a key in mSentRequests, and a
			// response-code index outside the enum becomes RESULT_ERROR.
			String action = intent.getAction();
			if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
				long requestId = intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1);
				int responseCode = intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal());
				checkResponseCode(requestId, Consts.ResponseCode.valueOf(responseCode));
			} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
				purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
			}
		}
	};

	abstract class BillingRequest {
		protected long mRequestId;

		/** リクエストを送るか、バインド完了まで待たせる。送れない場合は false */
		public boolean runRequest() {
			// Connected: send now on the caller's thread.
			if (mService != null) {
				return runIfConnected();
			}
			// Not connected: also taken when binding already succeeded but onServiceConnected has
			// not run yet, since bindToMarketBillingService then returns true at once and the
			// request is queued.
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		boolean runIfConnected() {
			try {
				// A negative ID means the answer came back synchronously or the call failed, so no
				// response-code broadcast is waited for.
				mRequestId = run();
				if (mRequestId >= 0) {
					mSentRequests.put(mRequestId, this);
				}
				return true;
			} catch (RemoteException e) {
				Log.w(TAG, "remote billing service crashed", e);
				// Dropping the dead binder makes later runRequest calls queue rather than call it.
				mService = null;
				return false;
			}
		}

		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			// Every request carries method, API version 1 and this package's name; subclasses add
			// their own fields on top.
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			return request;
		}

		protected abstract long run() throws RemoteException;

		/**
		 * Default ignores the code; only purchase and restore requests pass it on.
		 */
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
		}
	}

	class CheckBillingSupported extends BillingRequest {
		@Override
		protected long run() throws RemoteException {
			// The support answer is read straight from the returned bundle and reported at once,
			// so the invalid ID keeps this request untracked.
			Bundle response = mService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
			int responseCode = response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE);
			ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK.ordinal());
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String itemId, String developerPayload) {
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			if (mDeveloperPayload != null) {
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
			Bundle response = mService.sendBillingRequest(request);
			PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			// No purchase intent means the market refused: the bundle's code is reported right
			// away and the request never enters mOpenPurchases.
			if (pendingIntent == null) {
				Log.e(TAG, "Error with requestPurchase");
				responseCodeReceived(Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
				return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			// Added before the buy page starts, so an order arriving afterwards can find its
			// request.
			mOpenPurchases.add(this);
			ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			if (responseCode != Consts.ResponseCode.RESULT_OK) {
				// Only an OK code leaves the request open for a later order.
				mOpenPurchases.remove(this); // キャンセル・エラーでは注文は来ない
			}
			ResponseHandler.responseCodeReceived(BillingService.this, this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		@Override
		protected long run() throws RemoteException {
			// Unlike a purchase, no intent is involved; the result arrives only as a response-code
			// broadcast for the returned ID.
			Bundle response = mService.sendBillingRequest(makeRequestBundle("RESTORE_TRANSACTIONS"));
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(BillingService.this, this, responseCode);
		}
	}

	public void setContext(Context context) {
		// Gives this directly constructed service a base Context, which bindService,
		// registerReceiver and getPackageName need; call it before any request.
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null refuses all clients; this class is only a client of the market service.
		return null;
	}

	private boolean bindToMarketBillingService() {
		if (mBound) {
			return true;
		}
		try {
			Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
			intent.setPackage(Consts.MARKET_PACKAGE);
			// The receiver is registered only after a successful bind, so response broadcasts are
			// heard only while bound; a SecurityException leaves mBound false.
			mBound = bindService(intent, this, Context.BIND_AUTO_CREATE);
			if (mBound) {
				IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
				filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
				registerReceiver(mMarketReceiver, filter);
			}
		} catch (SecurityException e) {
			Log.e(TAG, "Security exception: " + e);
		}
		return mBound;
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	private void checkResponseCode(long requestId, Consts.ResponseCode responseCode) {
		// Removing the entry means each request ID is answered once; later codes for the same ID
		// are ignored.
		BillingRequest request = mSentRequests.remove(requestId);
		if (request != null) {
			request.responseCodeReceived(responseCode);
		}
	}

	/** 署名付きデータ（JSON）の注文ごとに、それが応えた未応答の購入リクエストがあれば購入状態の変化を通知する */
	private void purchaseStateChanged(String signedData) {
		// Example: an order for product "p" with no developerPayload matches the first open
		// request for "p" whose payload is also null, since TextUtils.equals treats two nulls as
		// equal. That request is removed, so two identical open requests are answered one per
		// order. Orders with no match are logged and skipped. A JSONException abandons the
		// remaining orders, and an out-of-range purchaseState becomes CANCELLED_B4PURCHASE.
		if (signedData == null) {
			return;
		}
		try {
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				String productId = order.getString("productId");
				String developerPayload = order.optString("developerPayload", null);
				RequestPurchase request = null;
				for (RequestPurchase open : mOpenPurchases) {
					if (productId.equals(open.mProductId) && TextUtils.equals(developerPayload, open.mDeveloperPayload)) {
						request = open;
						break;
					}
				}
				if (request == null) {
					Log.w(TAG, "order answers no purchase request: " + order);
					continue;
				}
				mOpenPurchases.remove(request);
				ResponseHandler.purchaseResponse(this, Consts.PurchaseState.valueOf(order.getInt("purchaseState")), productId,
						order.optString("orderId", ""), order.getLong("purchaseTime"), developerPayload);
			}
		} catch (JSONException e) {
			Log.e(TAG, "bad purchase data: " + signedData, e);
		}
	}

	public void unbind() {
		// An IllegalArgumentException from either call is swallowed and mBound is reset anyway, so
		// a later request binds afresh.
		if (mBound) {
			try {
				unregisterReceiver(mMarketReceiver);
				unbindService(this);
			} catch (IllegalArgumentException e) {
				// already unbound
			}
			mBound = false;
		}
		mService = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		// Stops early if a request's RemoteException clears mService, leaving the rest queued.
		while (mService != null && !mPendingRequests.isEmpty()) {
			mPendingRequests.removeFirst().runIfConnected();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// mBound stays true, so new requests queue until the system reconnects and calls
		// onServiceConnected again.
		mService = null;
	}
}
