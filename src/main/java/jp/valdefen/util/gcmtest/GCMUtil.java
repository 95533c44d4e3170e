/*
 * Wraps the GCM client library for push registration and connects a broadcast receiver to the
 * received-notification action. isNeedToRegister compares the library's stored registration ID
 * with the ID and time saved in Config. register asks the library for an ID only when it holds
 * none. The receiver helpers register and unregister on the Context they are given, so the same
 * Context should be passed to both.
 */
package jp.valdefen.util.gcmtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import jp.valdefen.config.Config;
import jp.valdefen.webbaseapp.GCMIntentService;

public class GCMUtil {
	public static final String TAG = "GCMUtil";
    public static final String SCHEME_FOR_INTENT = "coloplmlb://";
	/**
	 * 24*60*60*1000 = 86,400,000 ms, which still fits in int arithmetic before it is widened to
	 * long.
	 */
	public static final long REGID_TIME_TO_LIVE = 24*60*60*1000;	// 登録IDの有効期間（1日）
	
	/**
	 * Returns false on devices where checkDevice throws, so callers never try to register there.
	 */
	public static boolean isNeedToRegister(Context context, Config config)
	{
		try
		{
			GCMRegistrar.checkDevice(context);
		}
		catch(UnsupportedOperationException e)
		{
			return false;
		}
		String regId = GCMRegistrar.getRegistrationId(context);
		Long c2dmRegistrationTime = config.getC2DMRegistrationTime();
		long now = System.currentTimeMillis();
		// A new registration is needed when the library has no ID, when Config holds a different
		// ID, or when the saved time is more than one day old; for example, 25 hours gives
		// 90,000,000 > 86,400,000.
		if(regId.equals("") || !config.getC2DMRegistrationId().equals(regId) || now - c2dmRegistrationTime > REGID_TIME_TO_LIVE) return true;
		return false;
	}
	
	public static void register(Context context)
	{
		GCMRegistrar.checkDevice(context);  
		GCMRegistrar.checkManifest(context);  
		final String regId = GCMRegistrar.getRegistrationId(context);   
		
		if (regId.equals(""))	// 登録済みか
		{  
			// This only starts registration with the sender ID; no ID is returned here.
			GCMRegistrar.register(context,"YOUR_GCM_SENDER_ID");
		}   
		else   
		{  
			Log.v(TAG, "Already registered");  
		}   
	}
	
	public static void unregister(Context context)
	{
		GCMRegistrar.unregister(context);
	}

	public static void registerNotificationReceiver(Context parent, BroadcastReceiver receiver){
		if (receiver != null) {
			Log.d(TAG, "registerNotificationReceiver");
			IntentFilter filter = new IntentFilter(GCMIntentService.ACTION_RECEIVED_NOTIFICATION);
			parent.registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
	 * that case is caught and logged.
	 */
	public static void unregisterNotificationReceiver(Context parent, BroadcastReceiver receiver){
		if(receiver != null){
			Log.d(TAG, "unregisterNotificationReceiver");
			try{
				parent.unregisterReceiver(receiver);
			}catch (IllegalArgumentException e) {
				Log.e(TAG, "stopNotificationService catch exception.");
				e.printStackTrace();
			}
		}
	}
}
