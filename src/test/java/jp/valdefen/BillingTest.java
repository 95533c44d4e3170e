/*
 * Checks the in-app payment flow that starts when a payment link on the shop page is tapped. Each
 * test binds a scripted market billing service, routes the server's answer to the payment request,
 * sets a session id and opens the shop. Tapping then sends the link through
 * shouldOverrideUrlLoading. The tests check the page callback url, toasts, server requests and
 * dialogs.
 */
package jp.valdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.MarketBillingServiceStandIn;

import jp.valdefen.calamity2.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BillingTest extends AppTestBase {

    /**
     * The link's query carries the product id, an encoded product name and a return path.
     */
    private static final String PAYMENT_LINK = "colocalamity2js://payment/?productId=GEM100&productName=%E3%82%B8%E3%82%A7%E3%83%A0&returnUrl=%2Fshop";

    private MarketBillingServiceStandIn market;

    /** the market app of the device serves its billing service; the game page's payment link is tapped */
    private void tapPaymentLink(String serverAnswer) {
        market = new MarketBillingServiceStandIn(app());
        // A bind with the market billing action and package is answered by the scripted service
        // under this component name.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), market);
        // A null answer skips routing the payment request.
        if (serverAnswer != null) {
            TestServer.route("/calamity2/payment/request", 200, serverAnswer);
        }
        app().getConfig().getSession().setSid("main-token");
        launchAndWaitForPage();
        bridge(SERVER + "/calamity2/shop");
    }

    private void tap() {
        // True means the client handled the link itself instead of letting the WebView load it.
        assertTrue(client().shouldOverrideUrlLoading(webView(), PAYMENT_LINK));
    }

    private void waitForDialog(int message) {
        String text = activity.getString(message);
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Waits until the newest alert dialog is showing with exactly the given string
            // resource as its message.
            return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
        });
    }

    @Test
    public void paidPurchaseTellsUserAndPage() {
        tapPaymentLink("{\"code\":100}");
        // The purchase completes with state 0, which the page receives as 1 in onPurchaseResponse.
        market.completePurchasesWith(0);
        tap();
        waitFor(() -> lastUrl().contains("onPurchaseResponse("));
        assertTrue(lastUrl(), lastUrl().contains("Calamity2.onPurchaseResponse(1, \"GEM100\", \"ジェム\");"));
        assertEquals(activity.getString(R.string.notification_purchase_item, "ジェム"), ShadowToast.getTextOfLatestToast());
        String post = TestServer.requests.stream().filter(r -> r.startsWith("POST /calamity2/payment/request")).findFirst().get();
        // The payment request must carry the session id as mainToken, the item id built from the
        // package and the lowercased product id, and a payload.
        assertTrue(post, post.contains("mainToken=main-token") && post.contains("itemId=jp.valdefen.calamity2.gem100") && post.contains("payload="));
        // A recorded IntentSender request shows that the purchase screen was launched.
        assertTrue(shadowOf(activity).getLastIntentSenderRequest() != null);
    }

    @Test
    public void purchaseBroadcastThatAnswersNoRequestIsDropped() throws Exception {
        tapPaymentLink("{\"code\":100}");
        market.completePurchasesWith(0);
        tap();
        waitFor(() -> lastUrl().contains("onPurchaseResponse(1"));
        Intent paid = shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> "com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(i.getAction())).findFirst().get();
        String data = paid.getStringExtra("inapp_signed_data");
        // A copy of the paid broadcast whose signed data names another item, which matches no
        // request.
        Intent otherItem = new Intent(paid).putExtra("inapp_signed_data", data.replace("gem100", "gem999"));
        int toasts = ShadowToast.shownToastCount();
        // Reloading the shop resets the last url, so any later callback url would show up in
        // lastUrl.
        bridge(SERVER + "/calamity2/shop");

        app().sendBroadcast(new Intent(paid));
        app().sendBroadcast(otherItem);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Neither the repeated broadcast nor the other item may reach the page or show a toast.
        assertEquals(SERVER + "/calamity2/shop", lastUrl());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void unpaidPurchaseTellsPageZero() {
        tapPaymentLink("{\"code\":100}");
        tap();
        waitFor(() -> lastUrl().contains("onPurchaseResponse("));
        // When the purchase is never completed, the page is told 0.
        assertTrue(lastUrl(), lastUrl().contains("Calamity2.onPurchaseResponse(0, \"GEM100\", \"ジェム\");"));
    }

    @Test
    public void serverRefusalBadAnswerAndNetworkErrorShowDialogs() {
        tapPaymentLink("{\"code\":200}");
        tap();
        // A code of 200 in the server's answer shows the server error dialog.
        waitForDialog(R.string.payment_server_error_message);
        TestServer.route("/calamity2/payment/request", 200, "<html>");
        tap();
        // A non-JSON answer gives the same message, so the test first waits for the dialog count
        // to grow, to be sure a new dialog appeared.
        waitFor(() -> ShadowAlertDialog.getShownDialogs().size() >= 3);
        waitForDialog(R.string.payment_server_error_message);
        // An HTTP 503 is treated as a network error rather than as a server answer.
        TestServer.route("/calamity2/payment/request", 503, "");
        tap();
        waitForDialog(R.string.network_error_occurred);
    }

    @Test
    public void marketWithoutBillingShowsUnsupportedDialog() {
        tapPaymentLink("{\"code\":100}");
        // The market reports billing as unsupported, so the tap ends in the unsupported dialog.
        market.setBillingSupported(false);
        tap();
        waitForDialog(R.string.payment_unsupport_billing_message);
    }

    @Test
    public void partialAndCancelledPurchaseStatesShowTheirDialogs() {
        tapPaymentLink("{\"code\":100}");
        // Purchase state 3 leads to the failure dialog.
        market.completePurchasesWith(3);
        tap();
        waitForDialog(R.string.payment_failure_message);
        // Purchase state 1 leads to the cancel dialog.
        market.completePurchasesWith(1);
        tap();
        waitForDialog(R.string.payment_cancel_message);
    }
}
