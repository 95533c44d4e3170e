/*
 * Saves the referrer extra of the market's install broadcast through the application's Config,
 * where getReferrerAtInstalled reads it later.
 */
package jp.valdefen.libs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.valdefen.webbaseapp.ValdefenApplication;

/**
 * マーケットの INSTALL_REFERRER を受け取り、インストール時のリファラとして保存する
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		// A broadcast without the extra leaves any stored referrer unchanged; the cast needs the
		// application class to be ValdefenApplication.
		if (referrer != null) {
			((ValdefenApplication) context.getApplicationContext()).getConfig().setReferrerAtInstalled(referrer);
		}
	}
}
