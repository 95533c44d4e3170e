/*
 * Static bridge that forwards calls to a single StartActivity held in mStartActivity. init must
 * run before any other method, or every forward fails on a null reference. Most methods only log
 * and delegate. onUnityInitComplete first deletes cache files not accessed for over a week, then
 * notifies the activity.
 */
package jp.valdefen.webbaseapp;

import android.os.Process;
import android.util.Log;

import java.io.File;

import jp.valdefen.util.NativeFileAccess;

public class AppHelper {
	
	private static final String TAG = "AppHelper";
	/**
	 * Shared by all static methods; each init call replaces it.
	 */
	public static StartActivity mStartActivity;
	
	/**
	 * 呼び出し先となるStartActivityを保持する。
	 * @param activity 処理を委譲するActivity
	 */
	static public void init(StartActivity activity)
	{
		mStartActivity = activity;
	}
	
	static public int getVersionCode()
	{
		return mStartActivity.getVersionCode();
	}
	
	static public String getBaseUrl()
	{
		return mStartActivity.getBaseUrl();
	}
	
	static public String getImageBaseUrl()
	{
		return mStartActivity.getImageBaseUrl();
	}
	

	/**
	 * Returns whatever the activity's playSE returns.
	 */
	static public int playSE(int resid, int resPriority)
	{
		return mStartActivity.playSE(resid, resPriority);
	}
	
	static public void stopSE(int resid)
	{
		mStartActivity.stopSE(resid);
	}
	
	static public void playBGM(final String bgmName, final int songPosition, final boolean isLooping)
	{
		mStartActivity.playBGM(bgmName, songPosition, isLooping);
	}
	
	
	static public void stopBGM()
	{
		mStartActivity.stopBGM();
	}
	
	
	/**
	 * 作成済みのJsonデータをサーバに送信する。
	 * @param jsonData 送信するJson文字列
	 */
	static public void sendJsonDataToServer(String jsonData)
	{
		mStartActivity.sendJsonDataToServer(jsonData);
	}
	
	/**
	 * Activityを終了し、プロセスを終了させる
	 */
	static public void ProcessKillCommit()
	{
		// The activity is finished first, then this process is killed by its own PID; nothing
		// after killProcess runs.
		mStartActivity.finish();
		Process.killProcess(Process.myPid());
	}
	
	/**
	 * Unityの初期化完了時に呼び出す。
	 * キャッシュディレクトリ内で一週間以上アクセスのないファイルを削除する。
	 * @param filepath キャッシュディレクトリのパス
	 * @param code 起動モード
	 */
	static public void onUnityInitComplete(String filepath, int code)
	{
		Log.d(TAG, "onUnityInitComplete(" + filepath + ")");
		File dir = new File(filepath);
		if (dir != null)
		{
			// listFiles returns null when the path is not a readable directory; cleanup is then
			// skipped, but the activity is still notified.
			File[] filelist = dir.listFiles();
			if(filelist != null)
			{
				long nowTime = System.currentTimeMillis();
				// 1000*60*60*24*7 = 604,800,000 ms, below the int limit of 2,147,483,647.
				long spanInMillis = 1000 * 60 * 60 * 24 * 7;	//一週間前まで
				long sTime;
				long diffInMillis;
				for(int i = 0; i < filelist.length; i++)
				{
					String filename = filelist[i].getName();
					// アクセス時刻は秒単位
					sTime = NativeFileAccess.getAccessTime(filepath + "/" + filename);
					// Access time is in seconds and is converted to ms using long arithmetic. A
					// file last accessed 8 days ago gives 691,200,000 > 604,800,000 and is
					// deleted.
					diffInMillis = nowTime - (1000 * sTime);
					if(diffInMillis > spanInMillis)
					{
						// The delete result is ignored, so a file that cannot be removed is simply
						// skipped.
						filelist[i].delete();
					}
				}
			}
		}
		// Runs after the cleanup loop whether or not any files were found or deleted.
		mStartActivity.onUnityInitComplete(code);
	}
	
	/**
	 * Unity画面を開いた事を通知する 
	 * @param json シーン名
	 * 
	 */
	static public void openUnityViewComplete(String json)
	{
		Log.d(TAG, "openUnityViewComplete(" + json + ")");
		mStartActivity.openUnityViewComplete(json);
	}

	
	/**
	 * Unity画面を閉じた事を通知する
	 * 
	 * @param unityReturnValue Unityからの戻り値
	 * @param backButtonActionType 戻るボタンの動作種別
	 * 
	 */
	static public void closeUnityViewComplete(String unityReturnValue, int backButtonActionType)
	{
		Log.d(TAG, "closeUnityViewComplete(" + unityReturnValue + ", " + Integer.toString(backButtonActionType) + ")");
		mStartActivity.closeUnityViewComplete(unityReturnValue, backButtonActionType);
	}
	
	/**
	 * 戦闘の終了を通知する
	 * 
	 * @param unityReturnValue1 戦闘結果
	 * 
	 */
	static public void battleFinished(String unityReturnValue1)
	{
		Log.d(TAG, "battleFinished(" + unityReturnValue1 + ")");
		mStartActivity.battleFinished(unityReturnValue1);
	}
	
	/**
	 * クエストの終了を通知する
	 * 
	 * @param unityReturnValue1 クエスト結果
	 * 
	 */
	static public void questFinished(String unityReturnValue1)
	{
		Log.d(TAG, "questFinished(" + unityReturnValue1 + ")");
		mStartActivity.questFinished(unityReturnValue1);
	}
	
	/**
	 * ミニゲームの終了を通知する
	 * 
	 * @param unityReturnValue1 ミニゲーム結果
	 * 
	 */
	static public void miniGameFinished(boolean unityReturnValue1)
	{
		Log.d(TAG, "miniGameFinished(" + Boolean.toString(unityReturnValue1) + ")");
		mStartActivity.miniGameFinished(unityReturnValue1);
	}
	
	/**
	 * unity画面が長押しされたことを通知する
	 * 
	 */
	static public void unityViewLongClicked()
	{
		Log.d(TAG, "unityViewLongClicked()");
		mStartActivity.unityViewLongClicked();
	}
	
}
