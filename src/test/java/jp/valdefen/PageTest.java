/*
 * Checks how the activity's WebView client, chrome client and JavaScript bridge handle the game's
 * pages. It covers which links stay in the WebView, which load errors put up the error page, how
 * JavaScript dialogs are answered, when the loading panel hides, and how the bridge checks hashes
 * and page hosts. Client callbacks are called directly instead of loading real content. Results
 * are read from the WebView's shadow, the started-activity queue and the app config. Bridge
 * methods are invoked by name through the base class, and the main looper is idled wherever the
 * work is posted.
 */
package jp.valdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;

import java.time.Duration;
import java.util.Arrays;

import jp.valdefen.calamity2.R;
import jp.valdefen.dialog.ValdefenDialog;
import jp.valdefen.view.LoadingPanel;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class PageTest extends AppTestBase {

    @Test
    public void linksStayOpenDialerOrOtherApps() {
        launchAndWaitForPage();
        // A false return leaves the load to the WebView. A true return means the activity handled
        // the link, here by starting an intent that is then read back from the shadow queue in
        // order.
        assertFalse(client().shouldOverrideUrlLoading(webView(), SERVER + "/calamity2/quest"));
        assertTrue(client().shouldOverrideUrlLoading(webView(), "tel:0312345678"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0312345678", dial.getDataString());
        assertTrue(client().shouldOverrideUrlLoading(webView(), "market://details?id=x"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=x", view.getDataString());
    }

    @Test
    public void networkErrorsShowErrorPageOthersDoNot() {
        launchAndWaitForPage();
        // Each of these three codes replaces the page with HTML loaded against the asset base URL.
        // The HTML links to the failed URL and back to START_URL, and the failed URL carries the
        // code so each pass of the loop is distinct.
        for (int code : new int[] {-2, -6, -8}) {
            client().onReceivedError(webView(), code, "failed", SERVER + "/calamity2/quest" + code);
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView()).getLastLoadDataWithBaseURL();
            assertEquals("file:///android_asset/", page.baseUrl);
            assertTrue(page.data, page.data.contains("href=\"" + SERVER + "/calamity2/quest" + code + "\""));
            assertTrue(page.data, page.data.contains("href=\"" + START_URL + "\""));
        }
        // Any other code leaves the last loaded data as it was, which assertSame checks by
        // identity.
        ShadowWebView.LoadDataWithBaseURL last = shadowOf(webView()).getLastLoadDataWithBaseURL();
        client().onReceivedError(webView(), -1, "unknown", SERVER + "/calamity2/other");
        assertSame(last, shadowOf(webView()).getLastLoadDataWithBaseURL());
    }

    @Test
    public void finishedPageKeepsSessionIdFromCookie() {
        launchAndWaitForPage();
        // The cookie is set before onPageFinished so the session id can be taken from it. The
        // config is polled with waitFor instead of being asserted at once.
        activity.setCookie("game.studio.example", "c2sid", "fromServer");
        client().onPageFinished(webView(), START_URL);
        waitFor(() -> "fromServer".equals(app().getConfig().getSession().getSid()));
    }

    /**
     * Reads JsResult's private getResult by reflection; it holds true after OK and false after
     * cancel.
     */
    private static boolean answer(JsResult result) {
        return (Boolean) org.robolectric.util.ReflectionHelpers.callInstanceMethod(result, "getResult");
    }

    /**
     * Builds a JsResult through its hidden constructor. It passes a dynamic proxy of the nested
     * ResultReceiver interface whose every call returns null, so confirm and cancel can run with
     * no real WebView behind them.
     */
    private JsResult jsResult() {
        Class<?> receiverType = org.robolectric.util.ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.webkit.JsResult$ResultReceiver");
        Object receiver = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {receiverType}, (p, m, a) -> null);
        return org.robolectric.util.ReflectionHelpers.callConstructor(JsResult.class,
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(receiverType, receiver));
    }

    @Test
    public void jsConfirmAndAlertAreShownInValdefenDialog() {
        launchAndWaitForPage();
        JsResult ok = jsResult();
        // onJsConfirm returning true means the app shows the dialog itself; the message lands in
        // text2 of a ValdefenDialog.
        assertTrue(shadowOf(webView()).getWebChromeClient().onJsConfirm(webView(), START_URL, "買いますか？", ok));
        ValdefenDialog dialog = (ValdefenDialog) ShadowDialog.getLatestDialog();
        assertEquals("買いますか？", ((android.widget.TextView) dialog.findViewById(R.id.text2)).getText().toString());
        dialog.findViewById(R.id.button_ok).performClick();
        // The looper is idled after each click, before the answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answer(ok));

        JsResult cancel = jsResult();
        shadowOf(webView()).getWebChromeClient().onJsConfirm(webView(), START_URL, "売りますか？", cancel);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(answer(cancel));

        JsResult alert = jsResult();
        shadowOf(webView()).getWebChromeClient().onJsAlert(webView(), START_URL, "お知らせ", alert);
        dialog = (ValdefenDialog) ShadowDialog.getLatestDialog();
        // An alert hides the cancel button, and its OK still answers true.
        assertEquals(View.GONE, dialog.findViewById(R.id.button_cancel).getVisibility());
        dialog.findViewById(R.id.button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answer(alert));
    }

    @Test
    public void loadingPanelHidesWhenLoadedAndTimerRanOut() {
        launchAndWaitForPage();
        LoadingPanel panel = (LoadingPanel) activity.findViewById(R.id.loadingPanel);
        Object bridge = bridge();
        // showLoadingPanel makes the panel visible with a tip picked from the loading_tips array.
        call(bridge, "showLoadingPanel");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        String tip = ((android.widget.TextView) panel.findViewById(R.id.tipsText)).getText().toString();
        assertTrue(tip, Arrays.asList(activity.getResources().getStringArray(R.array.loading_tips)).contains(tip));
        // dismissLoadingPanel alone leaves the panel visible. It hides only after the looper clock
        // moves one more second, so both the dismiss call and the timer are needed.
        call(bridge, "dismissLoadingPanel");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, panel.getVisibility());

        call(bridge, "showLoadingPanel");
        shadowOf(Looper.getMainLooper()).idle();
        // The forced dismiss hides the panel at once, without waiting for the timer.
        call(bridge, "dismissLoadingPanelForcely");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void authenticationCookieIsRenewedOnlyForMatchingHash() throws Exception {
        launchAndWaitForPage();
        Object bridge = bridge();
        String token = activity.getCookie("studio.example", "c2_android_token");
        Thread.sleep(5);
        // The token cookie changes only when the hash matches one computed over the seed, the
        // current token and the timestamp argument 100, joined by colons; "wrong" leaves it
        // unchanged.
        call(bridge, "updateAuthenticationCookie", "wrong", 100);
        assertEquals(token, activity.getCookie("studio.example", "c2_android_token"));
        call(bridge, "updateAuthenticationCookie", md5("GUEST_SEED_PLACEHOLDER:" + token + ":100"), 100);
        assertNotEquals(token, activity.getCookie("studio.example", "c2_android_token"));

        // setDevicePixcelRatio stores the float in the app config as given.
        call(bridge, "setDevicePixcelRatio", 2.5f);
        assertEquals(2.5f, app().getConfig().getDevicePixcelRatio(), 0f);
    }

    @Test
    public void bridgeAnswersOnlyPagesOfTheGameDomains() {
        launchAndWaitForPage();
        // Bridges for pages on the game's hosts answer Build.BRAND.
        assertEquals(Build.BRAND, call(bridge("http://www.studio-corp.example/news"), "getBrand"));
        assertEquals(Build.BRAND, call(bridge("http://s.shortlink.example/a"), "getBrand"));
        // A host outside those domains gets an empty string even when its path names the game
        // domain. Its setDevicePixcelRatio call is ignored, so the ratio stays at 1.
        Object bridge = bridge("http://evil.example/studio.example");
        assertEquals("", call(bridge, "getBrand"));
        call(bridge, "setDevicePixcelRatio", 3f);
        assertEquals(1f, app().getConfig().getDevicePixcelRatio(), 0f);
    }
}
