/*
 * Tests of how the game activity starts: which URL the WebView loads first for a plain launch, a
 * required upgrade, a VIEW intent, a deep link, the Unity launch mode, an install referrer, an app
 * update and a return from the background. Each test sets up state before launching, such as the
 * session, a settings.json route, a saved referrer, preferences or private fields. It then checks
 * lastUrl, started activities, dialogs, notifications or the wake lock. Lifecycle steps are driven
 * by hand through controller, so the order of stop, restart, newIntent and resume matches a real
 * return to the app.
 */
package jp.valdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import java.time.Duration;

import jp.valdefen.calamity2.R;
import jp.valdefen.dialog.ValdefenDialog;
import jp.valdefen.webbaseapp.AppHelper;
import jp.valdefen.webbaseapp.StartActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherLoadsStartUrlWithCookies() {
        // The session id set before launch must reach the game host's cookies as c2sid.
        app().getConfig().getSession().setSid("sid123");
        launchAndWaitForPage();
        assertEquals(START_URL, lastUrl());
        String cookies = CookieManager.getInstance().getCookie("game.studio.example");
        assertTrue(cookies, cookies.contains("c2sid=sid123"));
        assertTrue(cookies, cookies.contains("br="));
        // The token cookie is set on the parent domain, not only on the game host.
        assertTrue(CookieManager.getInstance().getCookie("studio.example").contains("c2_android_token="));
    }

    @Test
    public void requiredVersionAboveThisOneLoadsUpgradePage() {
        // A requiredVersion above this build's version code sends the WebView to upgrade instead
        // of the start URL.
        TestServer.route("/calamity2/settings.json", 200, "{\"requiredVersion\": 99}");
        launchAndWaitForPage();
        assertEquals(SERVER + "/calamity2/upgrade", lastUrl());
    }

    @Test
    public void viewIntentWithHttpDataLoadsThatUrl() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://game.studio.example/calamity2/event?id=5"));
        // The manifest must route http VIEW intents for the game host to StartActivity.
        assertEquals(StartActivity.class.getName(), app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        launch(view);
        // launch does not wait for the page, so this polls until any URL has been loaded.
        waitFor(() -> lastUrl() != null);
        assertEquals("http://game.studio.example/calamity2/event?id=5", lastUrl());
    }

    @Test
    public void deepLinkLoadsItsHttpFormAndCancelsItsNotification() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification with tag push and id 7; the deep link names the same pair in its
        // extras, so the activity can cancel that notification.
        nm.notify("push", 7, new Notification.Builder(app()).setSmallIcon(R.drawable.main).build());
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("coloplcalamity2://game.studio.example/calamity2/gift?id=3"));
        assertEquals(StartActivity.class.getName(), app().getPackageManager().resolveActivity(deepLink, 0).activityInfo.name);
        deepLink.putExtra("notifyid", 7).putExtra("notifytag", "push");
        launch(deepLink);
        waitFor(() -> lastUrl() != null);
        // The custom scheme is swapped for http, while the host, path and query stay the same.
        assertEquals("http://game.studio.example/calamity2/gift?id=3", lastUrl());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void deepLinkOfAnotherEnvironmentLoadsStartUrl() {
        // The stg. host is not the configured game host, so the link's path is ignored and the
        // start URL loads.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("coloplcalamity2://stg.game.studio.example/calamity2/gift")));
        waitFor(() -> lastUrl() != null);
        assertEquals(START_URL, lastUrl());
    }

    @Test
    public void unityLaunchModeLoadsResumeUrl() {
        launch(launcherIntent());
        // Reporting Unity init with mode 1 makes the activity load resume instead of the start
        // URL.
        AppHelper.onUnityInitComplete(activity.getCacheDir().getPath(), 1);
        waitFor(() -> lastUrl() != null);
        assertEquals(SERVER + "/calamity2/resume", lastUrl());
    }

    @Test
    public void conversionReferrerOfNewUserOpensBrowserOnce() {
        // A referrer whose c value falls in the conversion range makes the first launch open a
        // browser at a fixed URL with the whole referrer form-encoded, so c=4123&utm_source=ad
        // becomes c%3D4123%26utm_source%3Dad.
        app().getConfig().setReferrerAtInstalled("c=4123&utm_source=ad");
        launch(launcherIntent());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://s.shortlink.example/ad/cnt_game.php?referrer=c%3D4123%26utm_source%3Dad", browser.getDataString());
        // While the browser is opened, no page is loaded.
        assertNull(lastUrl());

        // The next launch no longer opens the browser and appends the referrer to the start URL as
        // its query.
        controller.destroy();
        launchAndWaitForPage();
        assertEquals(START_URL + "?c=4123&utm_source=ad", lastUrl());
    }

    @Test
    public void referrerOutsideConversionRangeIsAppended() {
        // c=5000 lies outside the conversion range, so the referrer is only appended and no
        // browser starts.
        app().getConfig().setReferrerAtInstalled("c=5000");
        launchAndWaitForPage();
        assertEquals(START_URL + "?c=5000", lastUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void firstStartAfterUpdateShowsChangeNoticeUntilRead() {
        // A last-launch version code of 2 against this build's 3 marks the first launch after an
        // update.
        app().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("versionCodeOfLastLaunch", 2).commit();
        launchAndWaitForPage();
        // The notice is looked for only after the activity has gone through stop and back to
        // resumed.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ValdefenDialog notice = (ValdefenDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        // Pressing OK records the current version code, 3, so the notice does not show again.
        notice.findViewById(R.id.button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app().getConfig().isUpdatedAndFirstLaunchOfThisVersion());
        assertEquals(3, app().getSharedPreferences("config", Context.MODE_PRIVATE).getInt("versionCodeOfLastLaunch", 0));
    }

    @Test
    public void reopenedFromLauncherAfterAnHourGoesThroughBlackPageToTop() {
        launchAndWaitForPage();
        // Reports the start page as finished before the WebView moves on to mypage.
        client().onPageFinished(webView(), START_URL);
        webView().loadUrl(SERVER + "/calamity2/mypage");
        controller.pause().stop();
        // stopped 61 minutes ago
        ReflectionHelpers.setField(activity, "timeAtOnStop", System.currentTimeMillis() - Duration.ofMinutes(61).toMillis());
        // These are the flags a launcher uses to bring an existing task to the front.
        Intent reopen = launcherIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        controller.restart().start().newIntent(reopen);
        // 61 minutes is past the hour, so the new intent loads the black page first; once that
        // page finishes, the start URL follows.
        assertEquals("file:///android_asset/black.html", lastUrl());
        controller.resume();
        client().onPageFinished(webView(), "file:///android_asset/black.html");
        assertEquals(START_URL, lastUrl());
    }

    @Test
    public void reopenedWithinAnHourKeepsThePage() {
        launchAndWaitForPage();
        webView().loadUrl(SERVER + "/calamity2/mypage");
        controller.pause().stop();
        // Only 30 minutes have passed since stop, so the page is kept and gets a script call
        // containing checkNotification instead of a reload.
        ReflectionHelpers.setField(activity, "timeAtOnStop", System.currentTimeMillis() - Duration.ofMinutes(30).toMillis());
        Intent reopen = launcherIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        controller.restart().start().newIntent(reopen).resume();
        assertTrue(lastUrl(), lastUrl().contains("checkNotification"));
    }

    @Test
    public void wakeLockIsHeldWhileStarted() {
        launchAndWaitForPage();
        // The wake lock is held while the activity is started and is released by stop.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause().stop();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
