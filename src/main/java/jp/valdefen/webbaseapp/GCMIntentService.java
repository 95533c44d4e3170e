/*
 * Handles GCM callbacks. A registration id is stored in the app config together with the time it
 * arrived, and it is cleared on unregister. Each message becomes a notification whose tap opens
 * StartActivity with the message's url as data. All of the message's extras are also copied into a
 * JSON string that is broadcast inside the app package.
 */
package jp.valdefen.webbaseapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONException;
import org.json.JSONObject;

import jp.valdefen.calamity2.R;

/**
 * GCM の登録結果とメッセージを受け取る。
 * メッセージは通知に出し（タップでディープリンクを開く）、表示中のページへブロードキャストで渡す。
 */
public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";

	public static final String ACTION_RECEIVED_NOTIFICATION = "jp.valdefen.calamity2.RECEIVED_NOTIFICATION";
	public static final String EXTRA_JSONSTR = "extra_jsonstr";
	private static final String NOTIFY_TAG = "calamity2";

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(TAG, "onRegistered: " + registrationId);
		((ValdefenApplication) context.getApplicationContext()).getConfig().setC2DMRegistration(registrationId, System.currentTimeMillis());
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(TAG, "onUnregistered: " + registrationId);
		((ValdefenApplication) context.getApplicationContext()).getConfig().setC2DMRegistration("", 0L);
	}

	/**
	 * extras: message（通知の本文）, url（coloplcalamity2:// のディープリンク）, その他はそのまま JSON でページへ
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void onMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		JSONObject json = new JSONObject();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				try {
					// Every extra is stored as its string form, so numbers arrive as strings. A
					// key whose put fails is logged and skipped.
					json.put(key, value == null ? JSONObject.NULL : value.toString());
				} catch (JSONException e) {
					Log.e(TAG, "bad extra " + key, e);
				}
			}
		}
		String message = intent.getStringExtra("message");
		String url = intent.getStringExtra("url");
		// The millisecond time masked to 31 bits gives a non-negative id. It serves as both the
		// notification id and the PendingIntent request code, so messages received at different
		// milliseconds keep separate notifications and intents.
		int notifyId = (int) (System.currentTimeMillis() & 0x7fffffff);

		Intent open = new Intent(context, StartActivity.class);
		open.setAction(Intent.ACTION_VIEW);
		if (url != null) {
			open.setData(Uri.parse(url));
		}
		// The id and tag match the ones passed to notify below.
		open.putExtra("notifyid", notifyId);
		open.putExtra("notifytag", NOTIFY_TAG);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT replaces the extras of a pending intent with the same request code.
		// FLAG_IMMUTABLE stops the receiver from changing it.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notifyId, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.main)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFY_TAG, notifyId, notification);

		Intent received = new Intent(ACTION_RECEIVED_NOTIFICATION);
		// Setting the package keeps the broadcast inside this app.
		received.setPackage(context.getPackageName());
		received.putExtra(EXTRA_JSONSTR, json.toString());
		context.sendBroadcast(received);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(TAG, "onError: " + errorId);
	}
}
