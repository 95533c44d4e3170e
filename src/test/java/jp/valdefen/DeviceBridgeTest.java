/*
 * Robolectric tests that launch the game activity, take the page's JavaScript bridge and call its
 * methods by name, then check the results against Android shadows set up before or between calls.
 * Ids, account keys and module names come back encrypted and Base64-encoded, so decrypt turns them
 * into text that can be matched against an expected format. Every test launches and waits for the
 * page before it takes the bridge. One test takes a bridge for another page URL to show that the
 * answers depend on the page that is loaded.
 */
package jp.valdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.view.KeyEvent;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

public class DeviceBridgeTest extends AppTestBase {

    /**
     * Only this key gets an answer from getUniqueId, and it is also joined into the hashed text,
     * so the expected values are rebuilt from it.
     */
    private static final String KEY = "UNIQUE_ID_KEY_PLACEHOLDER";

    /** the app's AES placeholder key undoes its ids */
    static String decrypt(Object text) throws Exception {
        // Reverses the app's encoding in three steps: Base64 text to bytes, AES decryption with
        // the fixed 16-byte key and PKCS5 padding stripped, then the bytes read as UTF-8. The
        // argument is cast to String, so a bridge result of another type fails with
        // ClassCastException rather than giving a false match.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("AES_KEY_PLACEHLD".getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode((String) text)), StandardCharsets.UTF_8);
    }

    @Test
    public void uniqueIdsAreEncryptedDeviceIdsForTheRightKey() throws Exception {
        // The telephony ids need READ_PHONE_STATE, so the permission is granted before the
        // activity starts.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("356938035643809");
        launchAndWaitForPage();
        Object bridge = bridge();
        // The expected plaintext is "1:" followed by the MD5 of the device id, a colon and KEY;
        // getUniqueId2 encrypts that same text a second time, hence the double decrypt.
        assertEquals("1:" + md5("356938035643809:" + KEY), decrypt(call(bridge, "getUniqueId", KEY)));
        assertEquals("1:" + md5("356938035643809:" + KEY), decrypt(decrypt(call(bridge, "getUniqueId2", KEY))));
        // Any other key yields an empty string, not an encrypted value.
        assertEquals("", call(bridge, "getUniqueId", "other"));

        // With no device id, the SIM serial number takes its place in the same "1:" + MD5 form.
        shadowOf(tm).setDeviceId(null);
        shadowOf(tm).setSimSerialNumber("8981100000000000000");
        assertEquals("1:" + md5("8981100000000000000:" + KEY), decrypt(call(bridge, "getUniqueId", KEY)));
    }

    @Test
    public void accountsModulesAndHashesForThePage() throws Exception {
        shadowOf(AccountManager.get(app())).addAccount(new Account("player@example.com", "com.google"));
        launchAndWaitForPage();
        Object bridge = bridge();
        // getGoogleAccounts returns a JSON array of objects, each with the plain account name and
        // an encrypted key.
        JSONObject account = new JSONArray((String) call(bridge, "getGoogleAccounts")).getJSONObject(0);
        assertEquals("player@example.com", account.getString("name"));
        // The key decrypts to "1:", a run of digits, then the account name; the digits themselves
        // are not pinned down here.
        assertTrue(decrypt(account.getString("key")).matches("1:\\d+:player@example\\.com"));

        // Module names decrypt to "1:", any text, a number and a final ":3".
        assertTrue(decrypt(call(bridge, "getModuleNames")).matches("1:.*:\\d+:3"));

        JSONObject another = new JSONObject((String) call(bridge, "getAnotherString", "{\"score\":10}"));
        // The hash is the MD5 of the fixed seed, the input JSON and the returned time joined by
        // colons, so the expected value can only be built after time is read from the same reply.
        assertEquals(md5("GAME_SEED_PLACEHOLDER:{\"score\":10}:" + another.getString("time")), another.getString("hash"));
    }

    /** calls a bridge method on a thread of its own, as the WebView's bridge thread does */
    private static Object callOnBridgeThread(Object target, String name, Object... args) throws Exception {
        // FutureTask.get blocks until the call ends and rethrows any failure wrapped in
        // ExecutionException, so an exception on the worker thread still fails the test.
        java.util.concurrent.FutureTask<Object> task = new java.util.concurrent.FutureTask<>(() -> call(target, name, args));
        new Thread(task).start();
        return task.get();
    }

    @Test
    public void bridgeAnswersOnlyWhileAGamePageIsLoaded() throws Exception {
        launchAndWaitForPage();
        // A bridge bound to a page on another host answers getBrand with an empty string, while
        // the one for the game page answers with Build.BRAND.
        Object bridge = bridge("http://www.other.example/");
        assertEquals("", callOnBridgeThread(bridge, "getBrand"));
        bridge = bridge();
        assertEquals(android.os.Build.BRAND, callOnBridgeThread(bridge, "getBrand"));
    }

    @Test
    public void networkStateAndInstalledApps() {
        launchAndWaitForPage();
        Object bridge = bridge();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default shadow network is connected, which maps to 2; CONNECTING maps to 1,
        // DISCONNECTED to 0, and no active network at all to -1.
        assertEquals(2, call(bridge, "getNetworkState"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertEquals(1, call(bridge, "getNetworkState"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(0, call(bridge, "getNetworkState"));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-1, call(bridge, "getNetworkState"));

        // isAppInstalled is true for the app's own package and false for a package that is not
        // installed.
        assertEquals(true, call(bridge, "isAppInstalled", app().getPackageName()));
        assertEquals(false, call(bridge, "isAppInstalled", "com.example.none"));
    }

    @Test
    public void clipboardSharingBrowserAndCache() {
        launchAndWaitForPage();
        Object bridge = bridge();
        assertEquals(true, call(bridge, "copyToClipboard", "招待コード ABC"));
        assertEquals("招待コード ABC", call(bridge, "getTextFromClipboard"));
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // Text placed by someone else as a SpannableString comes back as its plain characters.
        clipboard.setPrimaryClip(ClipData.newPlainText("styled", new SpannableString("太字の文")));
        assertEquals("太字の文", call(bridge, "getTextFromClipboard"));

        call(bridge, "shareString", "一緒に遊ぼう");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("一緒に遊ぼう", share.getStringExtra(Intent.EXTRA_TEXT));

        // An empty URL starts no activity; a real one starts a viewer whose data is exactly that
        // URL.
        call(bridge, "openWithBrowser", "");
        assertNull(shadowOf(activity).getNextStartedActivity());
        call(bridge, "openWithBrowser", "http://www.studio.example/info");
        assertEquals("http://www.studio.example/info", shadowOf(activity).getNextStartedActivity().getDataString());

        // setGAtrackPV is only required not to throw here; cacheClear must clear the WebView cache
        // and then load mypage again.
        call(bridge, "setGAtrackPV", "/top");
        call(bridge, "cacheClear");
        assertTrue(shadowOf(webView()).wasClearCacheCalled());
        assertEquals(SERVER + "/calamity2/mypage", lastUrl());

        // The URL mixes $1, a backslash and & so that it has to reach the error page literally: $
        // and backslash are special in Java regex replacement text, and & must appear as &amp;
        // inside the href attribute.
        String failing = SERVER + "/calamity2/shop?price=$1&path=a\\b";
        call(bridge, "loadErrorPage", failing);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView()).getLastLoadDataWithBaseURL();
        // historyUrl is the failing URL, so the history entry points at that URL rather than at
        // the error page's data.
        assertEquals(failing, page.historyUrl);
        assertTrue(page.data, page.data.contains("href=\"" + failing.replace("&", "&amp;") + "\""));
    }

    @Test
    public void hardwareBackCanBeTurnedOffForAWhile() {
        launchAndWaitForPage();
        Object bridge = bridge();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // canGoBack is true, so an enabled back key should call goBack instead of finishing the
        // activity.
        shadowOf(webView()).setCanGoBack(true);
        // Turns the hardware back key off for the period given by 1, so the first press right
        // after it is ignored.
        call(bridge, "setEnableHWHistoryBack", false, 1);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(0, shadowOf(webView()).getGoBackInvocations());
        // Presses back repeatedly until the period has run out and goBack has been called exactly
        // once.
        waitFor(() -> {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            return shadowOf(webView()).getGoBackInvocations() == 1;
        });
        // Going back in history leaves the activity running.
        assertFalse(activity.isFinishing());
    }
}
