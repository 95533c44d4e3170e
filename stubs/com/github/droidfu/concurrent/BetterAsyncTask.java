package com.github.droidfu.concurrent;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Stand-in for droid-fu's BetterAsyncTask (droid-fu has no release in any registry): an AsyncTask
 * whose background work may throw. A result goes to after(), an exception to handleError(), both
 * on the main thread with the context the task was made with. This stand-in shows no progress
 * dialog, so disableDialog() has nothing to turn off.
 */
public abstract class BetterAsyncTask<ParameterT, ProgressT, ReturnT> extends AsyncTask<ParameterT, ProgressT, ReturnT> {

    private final Context context;
    private Exception error;

    public BetterAsyncTask(Context context) {
        this.context = context;
    }

    public void disableDialog() {
    }

    @Override
    protected final ReturnT doInBackground(ParameterT... params) {
        try {
            return doCheckedInBackground(context, params);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(ReturnT result) {
        if (error != null) {
            handleError(context, error);
        } else {
            after(context, result);
        }
    }

    protected abstract ReturnT doCheckedInBackground(Context context, ParameterT... params) throws Exception;

    protected abstract void after(Context context, ReturnT result);

    protected abstract void handleError(Context context, Exception error);
}
