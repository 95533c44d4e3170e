/*
 * Process-wide holder of the config, location measurement and a screen wake lock. Measurement
 * registers one listener with the network and GPS providers, and each fix replaces the stored one
 * for its provider. Readers get copies of that map, so the newest fix and its accuracy are
 * computed from a snapshot. Start and stop are synchronized on the application, and the map is
 * guarded by its own lock.
 */
package jp.valdefen.webbaseapp;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.List;

import jp.valdefen.config.Config;

/**
 * アプリケーション。設定、測位、WakeLock を持つ。
 */
public class ValdefenApplication extends Application {

	/** DoCoMo の SIM オペレータ（MCC+MNC） */
	private static final String SIM_OPERATOR_DOCOMO = "44010";

	private Config mConfig;

	private PowerManager.WakeLock mWakeLock;

	/** プロバイダごとの最新の測位結果 */
	private final HashMap<String, Location> mLocations = new HashMap<String, Location>();

	/**
	 * True between a successful start and the next stop, and it blocks a second registration.
	 */
	private boolean mIsMeasuring = false;

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			synchronized (mLocations) {
				mLocations.put(location.getProvider(), location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mConfig = new Config(this);
	}

	public Config getConfig() {
		return mConfig;
	}

	private LocationManager getLocationManager() {
		return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * 測位を開始する
	 * @return 1=開始, -2=測位中, -1=有効なプロバイダなし, -3=端末にプロバイダが揃っていない, 2=GPS無効（ネットワークで測位）, 3=ネットワーク無効（GPSで測位）
	 */
	public synchronized int startLocationMeasurement() {
		// Checks run in this order: already measuring, device lacking either provider, both
		// providers disabled. Updates are requested only after all three pass.
		if (mIsMeasuring) {
			return -2;
		}
		LocationManager lm = getLocationManager();
		List<String> providers = lm.getAllProviders();
		if (!providers.contains(LocationManager.GPS_PROVIDER) || !providers.contains(LocationManager.NETWORK_PROVIDER)) {
			return -3;
		}
		boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!network && !gps) {
			return -1;
		}
		if (network) {
			// Zero time and zero distance ask for every update the provider produces.
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
		}
		if (gps) {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
		}
		mIsMeasuring = true;
		// Example: network on and GPS off gives 2, GPS on and network off gives 3, and both on
		// gives 1.
		return !gps ? 2 : !network ? 3 : 1;
	}

	/**
	 * 測位を止める
	 * @param clear これまでの測位結果も消す場合は true
	 */
	public synchronized void stopLocationMeasurement(boolean clear) {
		// Removing runs even when not measuring. With clear false, the last fixes are kept for
		// posting.
		getLocationManager().removeUpdates(mLocationListener);
		mIsMeasuring = false;
		if (clear) {
			synchronized (mLocations) {
				mLocations.clear();
			}
		}
	}

	public HashMap<String, Location> getLocations() {
		synchronized (mLocations) {
			// Returns a copy made under the lock, so callers can change and iterate it without
			// racing the listener.
			return new HashMap<String, Location>(mLocations);
		}
	}

	/** 最も新しい測位結果。無ければ null */
	public Location getLatestLocation() {
		Location latest = null;
		for (Location l : getLocations().values()) {
			// The fix with the newest time wins. On a tie, the one iterated first stays.
			if (latest == null || l.getTime() > latest.getTime()) {
				latest = l;
			}
		}
		return latest;
	}

	/** 最新の測位結果の精度（m）。無ければ Float.MAX_VALUE */
	public float getNowAccuracy() {
		Location l = getLatestLocation();
		// Float.MAX_VALUE makes a missing fix or accuracy compare as worse than any real value.
		return l != null && l.hasAccuracy() ? l.getAccuracy() : Float.MAX_VALUE;
	}

	public boolean isNetworkLocationEnabled() {
		return getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public boolean isGPSLocationEnabled() {
		return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean isCarrierDoCoMo() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && SIM_OPERATOR_DOCOMO.equals(tm.getSimOperator());
	}

	@SuppressWarnings("deprecation")
	public boolean isMobileConnectivity() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return info != null && info.isConnected();
	}

	@SuppressWarnings("deprecation")
	public void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "calamity2:game");
			// Not reference counted, so many acquires are undone by a single release.
			mWakeLock.setReferenceCounted(false);
		}
		mWakeLock.acquire();
	}

	public void releaseWakeLock() {
		// Releases only while held, so calling it without an earlier acquire does nothing.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	/** 必要バージョンより古い場合は更新が必要 */
	public boolean isUpdateRequired() {
		// True when the stored version code is below the required one, for example 5 against 6.
		return mConfig.getVersionCode() < mConfig.getRequiredVersionCode();
	}

	/** このバージョンの変更案内を既読にする */
	public void updateConfigVersion() {
		mConfig.updateVersionCodeOfLastLaunch();
	}
}
