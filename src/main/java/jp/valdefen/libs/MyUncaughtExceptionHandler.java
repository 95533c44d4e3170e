/*
 * Logs each uncaught exception with its thread name, then hands it on to the handler that was the
 * default before this one.
 */
package jp.valdefen.libs;

import android.util.Log;

/**
 * 捕捉されなかった例外をログに出してから、既定のハンドラへ渡す
 */
public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "MyUncaughtExceptionHandler";

	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	public MyUncaughtExceptionHandler() {
		// Captured at construction, so build this before installing it as the default handler,
		// otherwise it would chain to itself.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
