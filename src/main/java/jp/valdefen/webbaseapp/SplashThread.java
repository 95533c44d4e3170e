/*
 * Background thread that fetches settings JSON with a GET and applies it to the activity's config.
 * It then waits out the rest of a one-second minimum and calls the listener on this same thread.
 * Any fetch or parse failure is logged, and the splash still ends.
 */
package jp.valdefen.webbaseapp;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import jp.valdefen.config.Config;

/**
 * スプラッシュを表示している間に URL_SETTINGS の設定を読み込み、表示時間が過ぎたら通知する。
 * 読み込みに失敗した場合は Config の値をそのまま使う。
 */
public class SplashThread extends Thread {
	private static final String TAG = "SplashThread";

	/** スプラッシュの表示時間（ミリ秒） */
	private static final long SPLASH_TIME = 1000;

	private static final int TIMEOUT = 10000;

	private final ValdefenActivity mActivity;
	private final OnSplashThreadListener mListener;

	public SplashThread(ValdefenActivity activity, OnSplashThreadListener listener) {
		mActivity = activity;
		mListener = listener;
	}

	@Override
	public void run() {
		long start = System.currentTimeMillis();
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			// Both the connect and the read may wait up to 10 seconds each, so a slow server can
			// hold the splash well past one second.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
			HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
			HttpResponse response = client.execute(new HttpGet(Config.URL_SETTINGS));
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				mActivity.getConfig().applySettings(new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8")));
			}
		} catch (Exception e) {
			Log.w(TAG, "settings not read: " + e);
		}
		// Example: a fetch taking 300 ms leaves 700 ms to sleep, while one taking 1200 ms leaves
		// nothing and the listener is called at once.
		long rest = SPLASH_TIME - (System.currentTimeMillis() - start);
		if (rest > 0) {
			try {
				Thread.sleep(rest);
			} catch (InterruptedException e) {
				// 表示時間の途中でも通知する
			}
		}
		mListener.onFinishSplashThread();
	}
}
