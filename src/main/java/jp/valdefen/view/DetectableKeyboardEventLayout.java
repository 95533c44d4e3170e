/*
 * Frame layout that tracks the height it is measured at. It calls a listener when that height
 * drops or rises by more than a threshold, which it treats as the soft keyboard opening or
 * closing.
 */
package jp.valdefen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 高さの変化からソフトキーボードの表示・非表示を検出するレイアウト
 */
public class DetectableKeyboardEventLayout extends FrameLayout {

	public interface KeyboardListener {
		void onKeyboardShown();

		void onKeyboardHidden();
	}

	/** キーボードとみなす高さの変化（px） */
	private static final int KEYBOARD_MIN_HEIGHT = 100;

	private KeyboardListener mListener;
	private int mLastHeight = 0;

	public DetectableKeyboardEventLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setKeyboardListener(KeyboardListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The first measure only records the height. Example: 1000 then 700 reports shown, 700
		// then 1000 reports hidden, and a change of exactly 100 reports nothing.
		if (mLastHeight > 0 && mListener != null) {
			if (height < mLastHeight - KEYBOARD_MIN_HEIGHT) {
				mListener.onKeyboardShown();
			} else if (height > mLastHeight + KEYBOARD_MIN_HEIGHT) {
				mListener.onKeyboardHidden();
			}
		}
		mLastHeight = height;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
