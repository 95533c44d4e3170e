package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the market's billing service (a host program, not rebuilt here). It answers
 * CHECK_BILLING_SUPPORTED, gives a purchase intent for REQUEST_PURCHASE, and then answers unpaid:
 * the user cancelled. Only a test's own call to completePurchasesWith makes it pay; it then
 * broadcasts the purchase state it was given with the request's item and payload, and RESULT_OK.
 */
public class MarketBillingServiceStandIn extends IMarketBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean billingSupported = true;
    private int purchaseState = -1;
    private long nextRequestId = 1;

    public MarketBillingServiceStandIn(Context context) {
        this.context = context;
    }

    public void setBillingSupported(boolean supported) {
        billingSupported = supported;
    }

    /** A test's own call: later purchases end in this purchase state (0 purchased). */
    public void completePurchasesWith(int state) {
        purchaseState = state;
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        Bundle response = new Bundle();
        if (!billingSupported) {
            response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return response;
        }
        long requestId = nextRequestId++;
        response.putLong("REQUEST_ID", requestId);
        response.putInt("RESPONSE_CODE", RESULT_OK);
        if ("REQUEST_PURCHASE".equals(method)) {
            String itemId = request.getString("ITEM_ID");
            Intent checkout = new Intent(Intent.ACTION_VIEW, Uri.parse("market://billing/checkout?item=" + Uri.encode(itemId)));
            response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, (int) requestId, checkout, PendingIntent.FLAG_IMMUTABLE));
            answerPurchase(requestId, itemId, request.getString("DEVELOPER_PAYLOAD"));
        } else if (!"CHECK_BILLING_SUPPORTED".equals(method)) {
            response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
        }
        return response;
    }

    private void answerPurchase(final long requestId, final String itemId, final String payload) {
        final int state = purchaseState;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state < 0) {
                    broadcastResponseCode(requestId, RESULT_USER_CANCELED);
                    return;
                }
                try {
                    JSONObject order = new JSONObject();
                    order.put("orderId", "order-" + requestId);
                    order.put("productId", itemId);
                    order.put("purchaseTime", System.currentTimeMillis());
                    order.put("purchaseState", state);
                    order.put("developerPayload", payload);
                    JSONObject data = new JSONObject();
                    data.put("orders", new JSONArray().put(order));
                    // The market announces a purchase with IN_APP_NOTIFY and sends
                    // PURCHASE_STATE_CHANGED only in answer to GET_PURCHASE_INFORMATION. Here the
                    // state comes unasked.
                    Intent changed = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
                    changed.setPackage(context.getPackageName());
                    changed.putExtra("inapp_signed_data", data.toString());
                    // The signature is empty, where the market sends a Base64 RSA signature of
                    // inapp_signed_data.
                    changed.putExtra("inapp_signature", "");
                    context.sendBroadcast(changed);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                broadcastResponseCode(requestId, RESULT_OK);
            }
        });
    }

    private void broadcastResponseCode(long requestId, int code) {
        Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("request_id", requestId);
        intent.putExtra("response_code", code);
        context.sendBroadcast(intent);
    }
}
