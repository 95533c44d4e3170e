package jp.valdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherLoadsStartUrlWithCookies() {
        app().getConfig().getSession().setSid("sid123");
        launchAndWaitForPage();
        assertEquals(START_URL, lastUrl());
        String cookies = CookieManager.getInstance().getCookie("game.studio.example");
        assertTrue(cookies, cookies.contains("c2sid=sid123"));
        assertTrue(cookies, cookies.contains("br="));
        assertTrue(CookieManager.getInstance().getCookie("studio.example").contains("c2_android_token="));
    }
}
