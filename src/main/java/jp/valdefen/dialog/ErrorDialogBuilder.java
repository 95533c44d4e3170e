package jp.valdefen.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import jp.valdefen.calamity2.R;

/**
 * エラーダイアログのビルダー
 */
public class ErrorDialogBuilder {

	/**
	 * エラーダイアログを作成する
	 * @param context
	 * @param title タイトルのリソースID
	 * @param message メッセージのリソースID
	 * @return エラーダイアログ
	 */
	public static AlertDialog create(
			final Context context,
			final int title,
			final int message) {
		// Both strings are resolved now, so an unknown resource id throws here rather than when
		// the dialog is shown.
		return create(context, context.getString(title), context.getString(message));
	}

	/**
	 * エラーダイアログを作成する
	 * @param context
	 * @param title タイトルの文字列
	 * @param message メッセージの文字列
	 * @return エラーダイアログ
	 */
	public static AlertDialog create(
			final Context context,
			final String title,
			final String message) {
		// The dialog is created but not shown; the OK button has no listener and only closes it.
		return new AlertDialog.Builder(context)
		.setTitle(title)
		.setIcon(R.drawable.ic_dialog_error)
		.setMessage(message)
		.setNeutralButton(R.string.ok, null)
		.create();
	}

	/**
	 * 指定されたタイトル、メッセージでエラーダイアログを表示するRunnableを生成する
	 * @param activity アクティビティ
	 * @param titleId タイトルのリソースID
	 * @param messageId メッセージのリソースID
	 * @return エラーダイアログを表示するRunnable
	 */
	public static Runnable generateRunnable(final Activity activity, final int titleId, final int messageId) {
		// The strings are resolved when the Runnable is made, not when it runs.
		return generateRunnable(activity, activity.getString(titleId), activity.getString(messageId));
	}
	
	/**
	 * 指定されたタイトル、メッセージでエラーダイアログを表示するRunnableを生成する
	 * @param activity アクティビティ
	 * @param title タイトルの文字列
	 * @param message メッセージの文字列
	 * @return エラーダイアログを表示するRunnable
	 */
	public static Runnable generateRunnable(final Activity activity, final String title, final String message) {
		return new Runnable() {
			public void run() {
				// Each run builds and shows a new dialog, so running it twice shows two; it
				// touches views and has to run on the main thread.
				create(activity, title, message).show();
			}
		};
	}
}
