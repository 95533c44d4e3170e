/*
 * Single helper that shows a builder's dialog and returns that dialog.
 */
package jp.valdefen.util;

import android.app.AlertDialog;

/**
 * ダイアログ表示のユーティリティ
 */
public class DialogUtil {

	/**
	 * ビルダーのダイアログを表示する
	 * @return 表示したダイアログ
	 */
	public static AlertDialog show(AlertDialog.Builder builder) {
		return builder.show();
	}
}
