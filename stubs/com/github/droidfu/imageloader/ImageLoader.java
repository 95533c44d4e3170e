package com.github.droidfu.imageloader;

import android.content.Context;

/**
 * Stand-in for droid-fu's ImageLoader (droid-fu has no release in any registry). The app only
 * initializes it and loads no image through it, so there is nothing to set up.
 */
public class ImageLoader {
    /**
     * Empty body, where droid-fu's initialize sets up its thread pool and image cache.
     */
    public static void initialize(Context context) {
    }
}
