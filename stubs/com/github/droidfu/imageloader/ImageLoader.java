package com.github.droidfu.imageloader;

import android.content.Context;

/**
 * Stand-in for droid-fu's ImageLoader (droid-fu has no release in any registry). The app only
 * initializes it; the loader keeps the application context and does nothing else.
 */
public class ImageLoader {
    private static Context sContext;

    public static synchronized void initialize(Context context) {
        sContext = context.getApplicationContext();
    }
}
