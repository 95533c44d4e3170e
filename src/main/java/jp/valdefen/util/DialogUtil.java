package jp.valdefen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * ダイアログ表示のユーティリティ
 */
public class DialogUtil {

	/**
	 * ビルダーのダイアログを表示する。終了中の Activity には表示しない。
	 * @return 表示したダイアログ。表示しなかった場合は null
	 */
	public static AlertDialog show(AlertDialog.Builder builder) {
		Context context = builder.getContext();
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return null;
		}
		return builder.show();
	}
}
