/*
 * Unloads slots 0 to params[0] minus 1 through the activity on a background thread. Then it tells
 * the optional callback, and only when no exception was thrown.
 */
package jp.valdefen.libs.sound;

import android.content.Context;

import com.github.droidfu.concurrent.BetterAsyncTask;

import jp.valdefen.webbaseapp.StartActivity;

/**
 * 全スロットの効果音をバックグラウンドでアンロードし、終わったらコールバックする
 */
public class SoundUnLoadTask extends BetterAsyncTask<Integer, Void, Void> {

	private final StartActivity mActivity;
	private SoundUnLoadTaskCallback mCallback;

	public SoundUnLoadTask(StartActivity activity) {
		super(activity);
		mActivity = activity;
		disableDialog();
	}

	public void setCallback(SoundUnLoadTaskCallback callback) {
		mCallback = callback;
	}

	@Override
	protected Void doCheckedInBackground(Context context, Integer... params) throws Exception {
		for (int slotId = 0; slotId < params[0]; slotId++) {
			// Every slot below the count is unloaded, whether or not it was loaded.
			mActivity.unloadSound(slotId);
		}
		return null;
	}

	@Override
	protected void after(Context context, Void result) {
		// Only the success path reaches here; an error only logs, so a caller waiting on the
		// callback is never told.
		if (mCallback != null) {
			mCallback.onUnloadSoundSuccess(this);
		}
	}

	@Override
	protected void handleError(Context context, Exception error) {
		android.util.Log.e("SoundUnLoadTask", "unload failed", error);
	}
}
