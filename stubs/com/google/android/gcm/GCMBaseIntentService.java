package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client library's GCMBaseIntentService (the library of a Google service
 * that is not served). It dispatches the registration and message intents that GCM would send to
 * onRegistered, onUnregistered, onError and onMessage, keeping the registration id for
 * GCMRegistrar.getRegistrationId.
 */
public abstract class GCMBaseIntentService extends IntentService {
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra(EXTRA_ERROR);
            if (regId != null) {
                GCMRegistrar.prefs(context).edit().putString(GCMRegistrar.KEY_REG_ID, regId).commit();
                onRegistered(context, regId);
            } else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
                String old = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.prefs(context).edit().remove(GCMRegistrar.KEY_REG_ID).commit();
                onUnregistered(context, old);
            } else if (error != null) {
                // Errors go straight to onError here. The GCM library first asks
                // onRecoverableError and retries SERVICE_NOT_AVAILABLE with backoff.
                onError(context, error);
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            // Every message reaches onMessage here, where the library sends deleted_messages
            // notices to onDeletedMessages instead.
            onMessage(context, intent);
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);
}
