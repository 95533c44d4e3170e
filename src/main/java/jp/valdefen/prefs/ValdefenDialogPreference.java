/*
 * Dialog preference that reports a positive close to one registered callback, passing its key and
 * itself.
 */
package jp.valdefen.prefs;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * 肯定ボタンが押されたことをコールバックで通知するダイアログ設定項目
 */
public class ValdefenDialogPreference extends DialogPreference {

	public interface ValdefenDialogPreferenceCallback {
		void onClickPositiveButton(String key, ValdefenDialogPreference preference);
	}

	private ValdefenDialogPreferenceCallback mCallback;

	public ValdefenDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCallback(ValdefenDialogPreferenceCallback callback) {
		mCallback = callback;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// The base close handling runs first. A negative or cancelled close, or a missing
		// callback, reports nothing.
		super.onDialogClosed(positiveResult);
		if (positiveResult && mCallback != null) {
			mCallback.onClickPositiveButton(getKey(), this);
		}
	}
}
