/*
 * Prints the loaded URL and the cookies of both hosts for reading in the test output. It asserts
 * nothing beyond waiting for a URL to load.
 */
package jp.valdefen;

import android.webkit.CookieManager;

import org.junit.Test;

/**
 * The host's part of starting the app (README's start command): the launcher intent of the
 * manifest, the main looper run until the start URL is loaded, then that URL and its cookies.
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() {
        launch(launcherIntent());
        waitFor(() -> lastUrl() != null);
        System.out.println("loaded: " + lastUrl());
        System.out.println("cookies (game.studio.example): " + CookieManager.getInstance().getCookie("game.studio.example"));
        System.out.println("cookies (studio.example): " + CookieManager.getInstance().getCookie("studio.example"));
    }
}
