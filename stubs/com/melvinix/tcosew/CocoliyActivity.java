/*
 * Logs the given activity's class name.
 */
package com.melvinix.tcosew;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Cocoliy SDK, which no registry serves. init only logs the activity it was
 * given; the SDK's own work is not rebuilt.
 */
public class CocoliyActivity {
    public static void init(Activity activity) {
        Log.d("CocoliyActivity", "init " + activity.getClass().getName());
    }
}
