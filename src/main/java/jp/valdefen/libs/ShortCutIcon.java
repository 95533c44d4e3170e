/*
 * Broadcasts a launcher install-shortcut intent whose target opens StartActivity as a launcher
 * entry, labelled with the app name and main icon.
 */
package jp.valdefen.libs;

import android.content.Context;
import android.content.Intent;

import jp.valdefen.calamity2.R;
import jp.valdefen.webbaseapp.StartActivity;

/**
 * ホーム画面にアプリのショートカットを作る
 */
public class ShortCutIcon {
	public static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

	public static void createAppShortCutIcon(Context context) {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClass(context, StartActivity.class);

		Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.main));
		// Asks the launcher not to add a second shortcut with the same name.
		shortcut.putExtra("duplicate", false);
		context.sendBroadcast(shortcut);
	}
}
