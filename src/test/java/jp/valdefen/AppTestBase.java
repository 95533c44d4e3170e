/*
 * Base for Robolectric tests that launch StartActivity, load pages into its WebView and drive the
 * page's bridge object. Before each test it starts the local test server and resets static caches
 * and recorded Unity messages, so state from an earlier test in the process does not leak in.
 * Background work runs on real threads, so tests poll with waitFor, which idles the main looper
 * between checks.
 */
package jp.valdefen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import jp.valdefen.calamity2.R;
import jp.valdefen.webbaseapp.StartActivity;
import jp.valdefen.webbaseapp.ValdefenApplication;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the host does and drives it: the page's bridge, the looper, the game server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String SERVER = "http://game.studio.example:" + TestServer.PORT;
    protected static final String START_URL = SERVER + "/calamity2/top";

    protected ActivityController<StartActivity> controller;
    protected StartActivity activity;

    @Before
    public void startServer() throws Exception {
        TestServer.start();
        // the process-wide caches of the first commit's code live as long as a process: one test is one process here
        setStatic(jp.valdefen.libs.inmem.InmemCacheStorageController.class, "CACHE_DIR", null);
        setStatic(jp.valdefen.libs.inmem.InmemBundleController.class, "CACHE_DIR", null);
        setStatic(jp.valdefen.libs.inmem.InmemBundleDLService.class, "prefs", null);
        ((java.util.Map<?, ?>) getStatic(jp.valdefen.libs.inmem.InmemCacheStorageController.class, "VERSION_MAP")).clear();
        ((java.util.Map<?, ?>) getStatic(jp.valdefen.libs.inmem.InmemCacheAssetController.class, "VERSION_MAP")).clear();
        // Recorded Unity messages are cleared so that assertions see only this test's messages.
        com.unity3d.player.UnityPlayer.sentMessages.clear();
    }

    protected static ValdefenApplication app() {
        return (ValdefenApplication) RuntimeEnvironment.getApplication();
    }

    /** the launcher intent of the manifest */
    protected static Intent launcherIntent() {
        Context context = app();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    protected StartActivity launch(Intent intent) {
        // setup drives the activity through create, start, resume and visible before returning.
        controller = Robolectric.buildActivity(StartActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** launches from the launcher and waits for the first page */
    protected StartActivity launchAndWaitForPage() {
        launch(launcherIntent());
        // The first page counts as loaded once the WebView shadow records any loaded url.
        waitFor(() -> lastUrl() != null);
        return activity;
    }

    protected WebView webView() {
        return (WebView) activity.findViewById(R.id.webview);
    }

    protected String lastUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    protected WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    /** runs the main looper until the condition holds (background work runs on real threads) */
    protected static void waitFor(BooleanSupplier condition) {
        // Uses a 15 second deadline. Each round idles the main looper, checks the condition, then
        // sleeps 20 ms so background threads can post more work.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** loads a game page as the WebView would (started, finished) and returns the "android" bridge */
    protected Object bridge(String url) {
        WebView webView = webView();
        webView.loadUrl(url);
        // The shadow WebView does not call its client itself, so the start and finish callbacks
        // are invoked by hand in the order a real load gives.
        client().onPageStarted(webView, url, null);
        client().onPageFinished(webView, url);
        // Idling lets work posted from the page callbacks run before the bridge is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null if nothing registered an interface under that name.
        return shadowOf(webView).getJavascriptInterface("android");
    }

    protected Object bridge() {
        return bridge(SERVER + "/calamity2/mypage");
    }

    /** calls a bridge method by name as the page does */
    protected static Object call(Object target, String name, Object... args) {
        // Takes the first declared method whose name and argument count match, so overloads with
        // the same count are not told apart. A failing invoke becomes an AssertionError wrapping
        // the cause.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    protected static String md5(String s) throws Exception {
        // The %032x format pads with zeros, so a digest starting with zero bits still gives 32
        // characters, like Crypto.encryptMD5.
        return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared in this exact class, not inherited ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
