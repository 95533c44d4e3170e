/*
 * Drives the activity's options menu, its long-press menu dialog and its back key, checking how
 * each changes once a page has finished and while the Unity view is open. Each test launches
 * through the base class. It then either builds a RoboMenu and calls the activity's menu callbacks
 * directly, or feeds touch events to the WebView's touch listener and waits for a
 * KeydownMenuDialog. Unity state is switched through AppHelper's static calls, so the main looper
 * is idled before the activity is asked anything.
 */
package jp.valdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import jp.valdefen.calamity2.R;
import jp.valdefen.dialog.KeydownMenuDialog;
import jp.valdefen.webbaseapp.AppHelper;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuAndKeysTest extends AppTestBase {

    /**
     * One shared key-down event for the back key, passed to onKeyDown together with its key code.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    /**
     * Marks the Unity view open for the given scene name, then idles the main looper so that the
     * posted work has run before the next assertion.
     */
    private void openUnityView() {
        AppHelper.openUnityViewComplete("battle");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void optionsMenuGoesToTopReloadsAndQuitsOnceAPageFinished() {
        launchAndWaitForPage();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // Before onPageFinished is reported here, items 0 and 1 are disabled even though the
        // launch waited for the page.
        assertFalse(menu.getItem(0).isEnabled());
        assertFalse(menu.getItem(1).isEnabled());

        client().onPageFinished(webView(), START_URL);
        // The same menu is prepared a second time, and only this later prepare shows items 0 and 1
        // enabled.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.getItem(0).isEnabled());
        assertTrue(menu.getItem(1).isEnabled());

        // Moves away from the start URL so that item 0 returning to START_URL shows up in lastUrl.
        webView().loadUrl(SERVER + "/calamity2/mypage");
        activity.onOptionsItemSelected(menu.getItem(0));
        assertEquals(START_URL, lastUrl());
        activity.onOptionsItemSelected(menu.getItem(1));
        assertEquals(1, shadowOf(webView()).getReloadInvocations());
        // Item 2 is usable from the start and finishes the activity.
        activity.onOptionsItemSelected(menu.getItem(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuTopAndReloadAreOffWhileUnityIsOpen() {
        launchAndWaitForPage();
        client().onPageFinished(webView(), START_URL);
        openUnityView();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // With Unity open, the first two items stay disabled even though a page had already
        // finished.
        assertFalse(menu.getItem(0).isEnabled());
        assertFalse(menu.getItem(1).isEnabled());
    }

    /**
     * Sends only an ACTION_DOWN at (10, 10), with no move or up event, so it acts as a held press.
     * It then polls until the newest dialog is a KeydownMenuDialog and returns that dialog's item
     * layout.
     */
    private ViewGroup pressAndWaitForMenu(View target) {
        long now = SystemClock.uptimeMillis();
        shadowOf(target).getOnTouchListener().onTouch(target, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof KeydownMenuDialog);
        return (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.menuItemsLayout);
    }

    @Test
    public void longPressShowsKeydownMenuWhoseItemsAct() {
        launchAndWaitForPage();
        webView().loadUrl(SERVER + "/calamity2/mypage");
        ViewGroup items = pressAndWaitForMenu(webView());
        // A web page gets three items: the first goes to START_URL and the second reloads.
        assertEquals(3, items.getChildCount());
        items.getChildAt(0).performClick();
        assertEquals(START_URL, lastUrl());

        // Clearing the latest dialog makes the wait in pressAndWaitForMenu see a fresh menu
        // instead of matching the one from the first press.
        ShadowDialog.reset();
        items = pressAndWaitForMenu(webView());
        items.getChildAt(1).performClick();
        assertEquals(1, shadowOf(webView()).getReloadInvocations());
    }

    @Test
    public void pressThatMovesShowsNoMenu() throws InterruptedException {
        launchAndWaitForPage();
        long now = SystemClock.uptimeMillis();
        View.OnTouchListener touch = shadowOf(webView()).getOnTouchListener();
        touch.onTouch(webView(), MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The finger moves 30 pixels sideways within 100 ms of going down. The test then sleeps
        // 1.8 s of real time and idles the looper, and expects no menu.
        touch.onTouch(webView(), MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 40, 10, 0));
        Thread.sleep(1800);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof KeydownMenuDialog);
    }

    @Test
    public void longPressOnUnityOffersOnlyQuit() {
        launchAndWaitForPage();
        openUnityView();
        // A long press on Unity arrives through AppHelper rather than the WebView's touch
        // listener. Its menu has a single item, which finishes the activity.
        AppHelper.unityViewLongClicked();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        ViewGroup items = (ViewGroup) menu.findViewById(R.id.menuItemsLayout);
        assertEquals(1, items.getChildCount());
        items.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGoesBackThenQuitsOnceEnabled() {
        launchAndWaitForPage();
        // Before any page has finished, back is consumed (onKeyDown returns true) but neither goes
        // back nor finishes.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertEquals(0, shadowOf(webView()).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        client().onPageFinished(webView(), START_URL);
        // canGoBack is toggled on the shadow. With history, the key calls goBack once; without
        // history, the same key finishes the activity.
        shadowOf(webView()).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        shadowOf(webView()).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyWhileUnityIsOpenShowsToastOrGoesToUnity() {
        launchAndWaitForPage();
        client().onPageFinished(webView(), START_URL);
        openUnityView();
        // While Unity is open, the key only shows the back_key_invalid toast.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertEquals(activity.getString(R.string.back_key_invalid), ShadowToast.getTextOfLatestToast());

        // After closeUnityViewComplete and a looper idle, the key is passed on to UnityPlayer as
        // the PushedBackButton message for SceneManager, and the activity keeps running.
        AppHelper.closeUnityViewComplete("{}", 1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertTrue(com.unity3d.player.UnityPlayer.sentMessages.contains("SceneManager/PushedBackButton/"));
        assertFalse(activity.isFinishing());
    }
}
