/*
 * Called from the SplashThread's own thread, not the main thread, once its work is done.
 */
package jp.valdefen.webbaseapp;

/**
 * スプラッシュ表示の終了を受け取る
 */
public interface OnSplashThreadListener {
	void onFinishSplashThread();
}
