/*
 * Exercises the app's GCM handling: registration after a finished page, incoming messages, tapping
 * the notification, and the install referrer broadcast. Started services are not run by the test
 * host on their own. runGcmService therefore resolves the intent through the package manager,
 * checks it reaches GCMIntentService, then builds and starts that service. Notifications are
 * counted through the notification manager's shadow, and calls into the page are seen in lastUrl.
 */
package jp.valdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import jp.valdefen.webbaseapp.GCMIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTestBase {

    /**
     * Its shadow is used to count and read the posted notifications.
     */
    private final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

    /** the host runs the app's GCM intent service for an intent, as Android does for a started service */
    private static void runGcmService(Intent intent) {
        // The resolve step proves the manifest routes this intent to the service before the
        // service is started directly with start id 1.
        assertEquals(GCMIntentService.class.getName(), app().getPackageManager().resolveService(intent, 0).serviceInfo.name);
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void finishedPageRegistersWithGcmOncePerDay() {
        launchAndWaitForPage();
        activity.setCookie("game.studio.example", "c2sid", "s1");
        client().onPageFinished(webView(), START_URL);
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        runGcmService(shadowOf(app()).getNextStartedService());
        waitFor(() -> app().getConfig().getC2DMRegistrationId().startsWith("APA91"));
        // The registration time must fall within the last minute.
        assertTrue(System.currentTimeMillis() - app().getConfig().getC2DMRegistrationTime() < 60000);

        // A second finished page on the same day starts no service. Waiting for the session id
        // first makes sure this finish was handled before the queue is checked.
        client().onPageFinished(webView(), START_URL);
        waitFor(() -> "s1".equals(app().getConfig().getSession().getSid()));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    /**
     * A message intent with a text, a link in the app's own scheme and a JSON data extra;
     * setPackage limits delivery to this app.
     */
    private static Intent message(String json) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
                .putExtra("message", "ギフトが届きました").putExtra("url", "coloplcalamity2://game.studio.example/calamity2/gift?id=9").putExtra("data", json);
    }

    @Test
    public void messageShowsNotificationAndReachesThePageOnlyWhileStarted() {
        launchAndWaitForPage();
        bridge();
        runGcmService(message("{\"n\":1}"));
        waitFor(() -> lastUrl().contains("onNotificationReceived("));
        // While the activity is started, the data reaches the page as a JavaScript call whose
        // argument is JSON holding the data string, so the inner JSON is escaped twice. One
        // notification is also posted.
        assertTrue(lastUrl(), lastUrl().contains("Calamity2.onNotificationReceived(\"{") && lastUrl().contains("\\\"data\\\":\\\"{\\\\\\\"n\\\\\\\":1}\\\""));
        assertEquals(1, shadowOf(nm).size());

        bridge();
        // After pause and stop, a message only adds a notification; the page keeps the mypage URL
        // instead of receiving a JavaScript call.
        controller.pause().stop();
        runGcmService(message("{\"n\":2}"));
        waitFor(() -> shadowOf(nm).size() == 2);
        assertEquals(SERVER + "/calamity2/mypage", lastUrl());
    }

    @Test
    public void tappingTheNotificationOpensItsLinkAndCancelsIt() {
        runGcmService(message("{}"));
        waitFor(() -> shadowOf(nm).size() == 1);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The saved intent of the tap launches the activity, which loads the link as an http URL
        // on the game host and cancels the notification.
        launch(open);
        waitFor(() -> lastUrl() != null);
        assertEquals("http://game.studio.example/calamity2/gift?id=9", lastUrl());
        assertEquals(0, shadowOf(nm).size());

        // tapped while the Unity view is open: the page stays, the notification goes
        jp.valdefen.webbaseapp.AppHelper.openUnityViewComplete("battle");
        runGcmService(message("{}"));
        waitFor(() -> shadowOf(nm).size() == 1);
        controller.newIntent(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void installReferrerIsStoredForTheNextLaunch() {
        // The referrer starts empty and is stored exactly as sent. The next launch starts a view
        // intent carrying it URL-encoded as the referrer parameter.
        assertEquals("", app().getConfig().getReferrerAtInstalled());
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName()).putExtra("referrer", "c=4123"));
        waitFor(() -> "c=4123".equals(app().getConfig().getReferrerAtInstalled()));
        launch(launcherIntent());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("http://s.shortlink.example/ad/cnt_game.php?referrer=c%3D4123", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
