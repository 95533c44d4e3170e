/*
 * Fakes the engine view; init queues the start-up callback on the main thread rather than calling
 * it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.valdefen.webbaseapp.AppHelper;

/**
 * Stand-in for the Unity engine's player, which is not rebuilt here. It renders nothing: its
 * view is a plain coloured panel. Once started, it reports the scene as started through
 * AppHelper.onUnityInitComplete (the cache folder, launch mode 0) as the game's scene does.
 * UnitySendMessage logs each message and keeps it, so a run can read what was sent.
 */
public class UnityPlayer {
    private static final String TAG = "UnityPlayer";

    /** every message sent to the engine, as "object/method/parameter" */
    public static final List<String> sentMessages = new ArrayList<String>();

    private final Activity activity;
    private final Bundle settings = new Bundle();
    private final View view;

    public UnityPlayer(Activity activity) {
        this.activity = activity;
        view = new View(activity);
        view.setBackgroundColor(Color.rgb(0x1a, 0x23, 0x7e));
    }

    public Bundle getSettings() {
        return settings;
    }

    public void init(int glesMode, boolean trueColor8888) {
        Log.d(TAG, "init gles_mode=" + glesMode + " trueColor8888=" + trueColor8888);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AppHelper.onUnityInitComplete(activity.getCacheDir().getPath(), 0);
            }
        });
    }

    public View getView() {
        return view;
    }

    public void pause() {
        Log.d(TAG, "pause");
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    /**
     * Unlike Unity, which delivers it to the named object's script, this only logs and records the
     * message.
     */
    public static void UnitySendMessage(String gameObject, String method, String parameter) {
        Log.d(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + parameter + ")");
        synchronized (sentMessages) {
            sentMessages.add(gameObject + "/" + method + "/" + parameter);
        }
    }
}
