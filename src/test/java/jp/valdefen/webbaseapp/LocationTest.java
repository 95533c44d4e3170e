/*
 * Drives the app's location handling under Robolectric. A shadow LocationManager stands in for the
 * providers, and fixes are pushed through it. The page's bridge object is then invoked through
 * call, as the web page would. Tests start on the guest check-in page, where measuring begins, and
 * follow one of two paths: the bridge calls (locateControl, getLocation, doGuestCheckin), or the
 * registration link to LocationConfirmActivity and back through onActivityResult. TestServer
 * routes decide each post's answer, and TestServer.requests is read afterwards to check what was
 * sent.
 */
package jp.valdefen.webbaseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.valdefen.AppTestBase;
import jp.valdefen.TestServer;
import jp.valdefen.calamity2.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class LocationTest extends AppTestBase {

    private static final String CHECKIN_PAGE = SERVER + "/calamity2/guest/checkin";
    private static final String CHECKIN_POST = "/calamity2/guest/checkin/post";
    private static final String REGISTER_LINK = SERVER + "/calamity2/location/register?spot=1";

    private LocationManager lm;
    private ShadowLocationManager shadowLm;

    /**
     * Both location permissions are granted before anything reads the LocationManager. Both
     * providers start enabled, so each test changes only what it needs.
     */
    @Before
    public void providers() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowLm = shadowOf(lm);
        providersOn(true, true);
    }

    /**
     * Only the enabled flags change and both providers stay registered. To make a provider
     * unknown, removeProvider is needed, as the last case of eachStartResultHasItsDialog does.
     */
    private void providersOn(boolean network, boolean gps) {
        shadowLm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        shadowLm.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
    }

    /**
     * Every fix gets 30 m accuracy. A test that needs a rough fix sets its own, as
     * autoRegisterSettingPostsFixesWithin60mWithoutTheScreen does with 100 m.
     */
    private static Location fix(String provider, double lat, double lng, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(30f);
        l.setTime(time);
        return l;
    }

    private void deliver(Location l) {
        shadowLm.simulateLocation(l);
        // simulateLocation hands the fix to the registered listeners. Idling the main looper then
        // runs anything they posted to the main thread, so the app has the fix before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void guestCheckinPageStartsMeasuringAndLocateControlStops() {
        launchAndWaitForPage();
        Object bridge = bridge(CHECKIN_PAGE + "?aid=1");
        // Opening the check-in page is enough to start measuring: there is one listener on each
        // provider before any locateControl call.
        assertEquals(1, shadowLm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowLm.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        deliver(fix(LocationManager.GPS_PROVIDER, 35.68, 139.76, 1000));
        // The delivered GPS fix becomes the application's latest location, read back exactly
        // (delta 0).
        assertEquals(35.68, app().getLatestLocation().getLatitude(), 0);
        call(bridge, "locateControl", false);
        // Stopping removes the listeners of every provider, not only GPS.
        assertEquals(0, shadowLm.getLocationUpdateListeners().size());
        call(bridge, "locateControl", true);
        // A single GPS listener after restarting shows the earlier one was not left behind.
        assertEquals(1, shadowLm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    /**
     * Stops and then starts measuring, so every call checks the providers afresh. The dialog list
     * is cleared first, so null means this start showed no dialog.
     */
    private AlertDialog locate(Object bridge) {
        ShadowAlertDialog.reset();
        call(bridge, "locateControl", false);
        call(bridge, "locateControl", true);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Callers pass exactly one of settingsAction and settingsActivity. settingsActivity is only
     * read when settingsAction is null.
     */
    private void assertDialog(AlertDialog dialog, int message, String settingsAction, Class<?> settingsActivity) {
        assertEquals(activity.getString(message), String.valueOf(shadowOf(dialog).getMessage()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets anything the click queued on the main looper run before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (settingsAction != null) {
            assertEquals(settingsAction, next.getAction());
        } else {
            assertEquals(settingsActivity.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void eachStartResultHasItsDialog() {
        launchAndWaitForPage();
        Object bridge = bridge();
        // With both providers on, starting shows no dialog.
        assertNull(locate(bridge));
        call(bridge, "locateControl", true);
        // The list was cleared by locate, so a dialog here could only come from the repeated start
        // while already measuring.
        assertNull("already measuring", ShadowAlertDialog.getLatestAlertDialog());

        providersOn(true, false);
        // Network on and GPS off gives cannot_access_location3, and OK opens the system location
        // source settings.
        assertDialog(locate(bridge), R.string.cannot_access_location3, Settings.ACTION_LOCATION_SOURCE_SETTINGS, null);
        providersOn(false, true);
        // Network off and GPS on gives cannot_access_location4, and OK opens
        // ValdefenPreferenceActivity instead of the system settings.
        assertDialog(locate(bridge), R.string.cannot_access_location4, null, ValdefenPreferenceActivity.class);
        providersOn(false, false);
        assertDialog(locate(bridge), R.string.cannot_access_location, Settings.ACTION_LOCATION_SOURCE_SETTINGS, null);
        // With GPS removed and network still off, the message is required_both_location_provider,
        // not the both-off one from just before.
        shadowLm.removeProvider(LocationManager.GPS_PROVIDER);
        assertDialog(locate(bridge), R.string.required_both_location_provider, Settings.ACTION_LOCATION_SOURCE_SETTINGS, null);
    }

    @Test
    public void locationSettingWordingFromSettingsFillsTheMessage() {
        TestServer.route("/calamity2/settings.json", 200, "{\"locationSettingWording\": [\"設定\", \"位置情報\"]}");
        // The route is set before launch. Both providers are off so that the start ends in the
        // both-off case.
        providersOn(false, false);
        launchAndWaitForPage();
        AlertDialog dialog = locate(bridge());
        // With locationSettingWording present, the both-off case uses cannot_access_location2,
        // filled with the two strings in array order.
        assertEquals(activity.getString(R.string.cannot_access_location2, "設定", "位置情報"), String.valueOf(shadowOf(dialog).getMessage()));
    }

    @Test
    public void getLocationAnswersLatestFixForTheRightKey() throws Exception {
        launchAndWaitForPage();
        Object bridge = bridge();
        call(bridge, "locateControl", true);
        // The network fix at time 1000 comes first and the GPS fix at 2000 last. The answer is the
        // GPS one, the latest delivered, not the one from a preferred provider.
        deliver(fix(LocationManager.NETWORK_PROVIDER, 34.0, 135.0, 1000));
        deliver(fix(LocationManager.GPS_PROVIDER, 35.5, 139.5, 2000));
        String key = md5("LOCATION_CHECK_KEY_PLACEHOLDER.game.studio.example");
        JSONObject json = new JSONObject((String) call(bridge, "getLocation", key));
        assertEquals(35.5, json.getDouble("latitude"), 0);
        assertEquals(139.5, json.getDouble("longitude"), 0);
        assertEquals(2000, json.getLong("time"));
        // Any other key gives null rather than a JSON string.
        assertNull(call(bridge, "getLocation", "wrong"));
    }

    @Test
    public void guestCheckinPostsFixesAndTellsThePage() {
        TestServer.route(CHECKIN_POST, 200, "{\"result\":\"ok\"}");
        launchAndWaitForPage();
        Object bridge = bridge(CHECKIN_PAGE);
        // A bridge made for a page outside the check-in URL gets -2.
        assertEquals(-2, call(bridge("http://evil.example/"), "doGuestCheckin", "1", "g1", "100", "h"));
        bridge = bridge(CHECKIN_PAGE);
        // A fresh bridge on the check-in page also gets -2 while no fix has been delivered.
        assertEquals(-2, call(bridge, "doGuestCheckin", "1", "g1", "100", "h"));
        bridge = bridge(CHECKIN_PAGE);
        deliver(fix(LocationManager.GPS_PROVIDER, 35.5, 139.5, 2000));
        assertEquals(1, call(bridge, "doGuestCheckin", "app1", "guest1", "100", "hash1"));
        // After the GPS fix the first call is accepted with 1, and an immediate repeat with the
        // same arguments gets -1.
        assertEquals(-1, call(bridge, "doGuestCheckin", "app1", "guest1", "100", "hash1"));
        waitFor(() -> lastUrl().contains("onGuestCheckin("));
        // The post's JSON answer reaches the page as an escaped, quoted first argument of
        // Calamity2.onGuestCheckin, followed by a second quoted argument.
        assertTrue(lastUrl(), lastUrl().contains("Calamity2.onGuestCheckin(\"{\\\"result\\\":\\\"ok\\\"}\", \""));
        String post = TestServer.requests.stream().filter(r -> r.startsWith("POST " + CHECKIN_POST)).findFirst().get();
        assertTrue(post, post.contains("gps_latitude=35.5") && post.contains("aid=app1") && post.contains("guid=guest1") && post.contains("hash=hash1"));
    }

    @Test
    public void failedGuestCheckinShowsErrorDialog() {
        launchAndWaitForPage();
        Object bridge = bridge(CHECKIN_PAGE);
        deliver(fix(LocationManager.GPS_PROVIDER, 35.5, 139.5, 2000));
        // This test sets no route for the check-in post. The call is still accepted with 1, and
        // the failure shows only later, as the checkin_error_message dialog.
        assertEquals(1, call(bridge, "doGuestCheckin", "app1", "guest1", "100", "hash1"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.checkin_error_message), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /** the extras StartActivity.transitionActivityToLocationConfirm writes for a guest */
    private static Intent guestConfirmIntent(String postUrl) {
        Intent intent = new Intent(app(), LocationConfirmActivity.class);
        intent.putExtra("location", fix(LocationManager.GPS_PROVIDER, 35.5, 139.5, 2000));
        // The confirm screen posts to postUrl.
        // guestConfirmFailureOffersGuestRetryAndBackKeyReturnsIntent passes a path no test routes.
        intent.putExtra("postLocationUrl", postUrl);
        intent.putExtra("isguest", true).putExtra("aid", "app1").putExtra("guid", "guest1").putExtra("time", "100").putExtra("hash", "h1");
        return intent;
    }

    /**
     * Relies on the confirm screen's content root holding a LinearLayout with children in a fixed
     * order. Index 1 sends and index 2 cancels, so a layout change breaks every confirm test here.
     */
    private static Button button(Activity confirm, int index) {
        android.view.ViewGroup root = (android.view.ViewGroup) confirm.findViewById(android.R.id.content);
        return (Button) ((LinearLayout) root.getChildAt(0)).getChildAt(index);
    }

    /** on the guest check-in page (measuring), the page's link to the location registration URL is tapped */
    private Intent tapRegistrationLink(Location measured) {
        launchAndWaitForPage();
        bridge(CHECKIN_PAGE);
        deliver(measured);
        // true means the app takes the registration link itself instead of letting the WebView
        // load it.
        assertTrue(client().shouldOverrideUrlLoading(webView(), REGISTER_LINK));
        // getNextStartedActivity also removes the intent, so later checks see only activities
        // started after this.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocationConfirmActivity.class.getName(), started.getComponent().getClassName());
        // The link's full URL, query included, becomes the confirm screen's post target.
        assertEquals(REGISTER_LINK, started.getStringExtra("postLocationUrl"));
        return started;
    }

    @Test
    public void registrationLinkOpensConfirmScreenWhosePostIsLoaded() {
        // The register route answers with a plain URL as the body, not JSON.
        TestServer.route("/calamity2/location/register", 200, "http://game.studio.example/calamity2/checked");
        Intent started = tapRegistrationLink(fix(LocationManager.GPS_PROVIDER, 35.5, 139.5, 2000));
        ActivityController<LocationConfirmActivity> confirm = Robolectric.buildActivity(LocationConfirmActivity.class, started).setup();
        button(confirm.get(), 1).performClick();
        waitFor(() -> confirm.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm.get()).getResultCode());
        Intent result = shadowOf(confirm.get()).getResultIntent();
        // The latest request is the confirm screen's post. It goes to the link's URL with spot=1
        // kept and carries the fix's latitude.
        String post = TestServer.requests.get(TestServer.requests.size() - 1);
        assertTrue(post, post.startsWith("POST /calamity2/location/register?spot=1 ") && post.contains("gps_latitude=35.5"));

        // Handing the result back makes the main page load the URL the post answered with.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        assertEquals("http://game.studio.example/calamity2/checked", lastUrl());
        // A result carrying postResult is shown as HTML data instead, with the server's
        // /calamity2/ path as base URL.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("postResult", "<p>登録しました</p>"));
        assertEquals(SERVER + "/calamity2/", shadowOf(webView()).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void autoRegisterSettingPostsFixesWithin60mWithoutTheScreen() {
        TestServer.route("/calamity2/settings.json", 200, "{\"autoRegister\": true}");
        Location rough = fix(LocationManager.GPS_PROVIDER, 35.4, 139.4, 1000);
        rough.setAccuracy(100f);
        // With autoRegister on, a 100 m fix still opens the confirm screen, as checked inside
        // tapRegistrationLink.
        tapRegistrationLink(rough);

        deliver(fix(LocationManager.GPS_PROVIDER, 35.5, 139.5, 2000));
        // After a 30 m fix, the same link shows a confirmation dialog instead of the screen.
        assertTrue(client().shouldOverrideUrlLoading(webView(), REGISTER_LINK));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The route is set only now, before OK, and the post made by OK uses it.
        TestServer.route("/calamity2/location/register", 200, "http://game.studio.example/calamity2/checked");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "http://game.studio.example/calamity2/checked".equals(lastUrl()));
        // Null shows the second tap started no activity. The first tap's intent was already taken
        // in tapRegistrationLink.
        assertNull(shadowOf(activity).getNextStartedActivity());
        String post = TestServer.requests.get(TestServer.requests.size() - 1);
        assertTrue(post, post.startsWith("POST /calamity2/location/register?spot=1 ") && post.contains("gps_latitude=35.5"));
    }

    @Test
    public void guestConfirmEndsInPageCallback() {
        TestServer.route(CHECKIN_POST, 200, "{\"result\":\"ok\"}");
        Intent intent = guestConfirmIntent(SERVER + CHECKIN_POST);
        ActivityController<LocationConfirmActivity> confirm = Robolectric.buildActivity(LocationConfirmActivity.class, intent).setup();
        button(confirm.get(), 1).performClick();
        waitFor(() -> confirm.get().isFinishing());
        Intent result = shadowOf(confirm.get()).getResultIntent();
        // The result tells the main activity that the flow was a guest check-in.
        assertTrue(result.getBooleanExtra("isguest", false));
        assertTrue(TestServer.requests.get(TestServer.requests.size() - 1).contains("guid=guest1"));

        launchAndWaitForPage();
        // The main activity is launched only after the confirm screen has finished. Its
        // onActivityResult alone turns the guest result into the page callback.
        activity.onActivityResult(1, Activity.RESULT_OK, result);
        assertTrue(lastUrl(), lastUrl().contains("Calamity2.onGuestCheckin(\"{\\\"result\\\":\\\"ok\\\"}\""));
    }

    @Test
    public void cancelledConfirmLeadsToRetryDialogAndFailedPostOffersRetry() {
        Intent started = tapRegistrationLink(fix(LocationManager.GPS_PROVIDER, 35.5, 139.5, 2000));
        ActivityController<LocationConfirmActivity> confirm = Robolectric.buildActivity(LocationConfirmActivity.class, started).setup();
        button(confirm.get(), 1).performClick();
        // This test sets no register route. The post ends in network_error_occurred, and the
        // screen stays open for another try.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(confirm.get().getString(R.string.network_error_occurred), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertFalse(confirm.get().isFinishing());
        button(confirm.get(), 2).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm.get()).getResultCode());
        Intent result = shadowOf(confirm.get()).getResultIntent();
        // Cancelling ends with RESULT_CANCELED and manuallyCanceled set.
        assertTrue(result.getBooleanExtra("manuallyCanceled", false));
        // A cancel with no data intent must not throw.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);

        ShadowAlertDialog.reset();
        controller.pause();
        // The result arrives between pause and resume, as when returning from another screen. The
        // retry dialog is looked up only after resume.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, result);
        controller.resume();
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_message_location_retry), String.valueOf(shadowOf(retry).getMessage()));
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK on the retry dialog reloads the WebView exactly once.
        assertEquals(1, shadowOf(webView()).getReloadInvocations());
    }

    @Test
    public void guestConfirmFailureOffersGuestRetryAndBackKeyReturnsIntent() {
        Intent intent = guestConfirmIntent(SERVER + "/calamity2/none");
        ActivityController<LocationConfirmActivity> confirm = Robolectric.buildActivity(LocationConfirmActivity.class, intent).setup();
        button(confirm.get(), 1).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(confirm.get().getString(R.string.regsiter_location_as_guest_error_dialog_message),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Back on the failed guest screen cancels and still marks the result as a guest one.
        confirm.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm.get()).getResultCode());
        assertTrue(shadowOf(confirm.get()).getResultIntent().getBooleanExtra("isguest", false));
    }
}
