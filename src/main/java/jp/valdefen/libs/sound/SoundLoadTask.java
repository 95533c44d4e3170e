/*
 * Loads a sound effect into each slot on a background thread, calling the activity's loadSound
 * with the slot number and the raw resource name from the se_slots array. It shows no progress
 * dialog, and it only logs failures.
 */
package jp.valdefen.libs.sound;

import android.content.Context;

import com.github.droidfu.concurrent.BetterAsyncTask;

import jp.valdefen.calamity2.R;
import jp.valdefen.webbaseapp.StartActivity;

/**
 * 各スロットの効果音をバックグラウンドでロードする。
 * スロット番号に対応する raw リソース名は R.array.se_slots の同じ位置にある（空はロードしない）。
 */
public class SoundLoadTask extends BetterAsyncTask<Integer, Void, Void> {

	private final StartActivity mActivity;

	public SoundLoadTask(StartActivity activity) {
		super(activity);
		mActivity = activity;
		disableDialog();
	}

	@Override
	protected Void doCheckedInBackground(Context context, Integer... params) throws Exception {
		// params[0] is the slot count; the loop also stops at the array length, so 10 slots with 6
		// names loads slots 0 to 5.
		int maxSlot = params[0];
		String[] soundIds = mActivity.getResources().getStringArray(R.array.se_slots);
		for (int slotId = 0; slotId < maxSlot && slotId < soundIds.length; slotId++) {
			// Cancellation is checked between slots, so a load already started finishes.
			if (isCancelled()) {
				break;
			}
			if (soundIds[slotId].length() > 0) {
				mActivity.loadSound(slotId, soundIds[slotId]);
			}
		}
		return null;
	}

	@Override
	protected void after(Context context, Void result) {
	}

	@Override
	protected void handleError(Context context, Exception error) {
		// Only logs the error; slots loaded before the failure stay loaded.
		android.util.Log.e("SoundLoadTask", "load failed", error);
	}
}
