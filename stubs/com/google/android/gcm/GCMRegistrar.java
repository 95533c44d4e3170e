/*
 * Fakes GCM registration: register() invents a random id and sends it to the app's own service,
 * where the real library asks Google's server for one and waits for its reply.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the GCM client library's GCMRegistrar (the library of a Google service that is not
 * served). There is no GCM server here: register() makes a new registration id itself and
 * delivers it to the app's GCM intent service as the service would, by a REGISTRATION intent
 * with "registration_id"; GCMBaseIntentService stores it, so getRegistrationId() returns it.
 */
public final class GCMRegistrar {
    static final String PREFS = "com.google.android.gcm";
    static final String KEY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        // every device of this stand-in can use GCM
    }

    public static void checkManifest(Context context) {
        // the manifest's GCM entries are not checked
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, "APA91" + UUID.randomUUID().toString().replace("-", ""));
        context.startService(intent);
    }

    public static void unregister(Context context) {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, context.getPackageName());
        context.startService(intent);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
