/*
 * Provides the app's custom-themed dialog: a title text, a body text, a "×" close button and up to
 * two action buttons stacked vertically or side by side, depending on the layout picked at
 * construction. Each setter fills in its view and makes it visible. The nested Builder produces
 * two preset dialogs for a StartActivity: a per-version change notice that marks the notice as
 * read when closed, and a dialog for JavaScript alert and confirm.
 */
package jp.valdefen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import jp.valdefen.calamity2.R;
import jp.valdefen.webbaseapp.StartActivity;

/**
 * アプリ共通のダイアログ。<br>
 * 表題、文章、ボタンx2という仕様。<br>
 * ボタン配置は横に並ぶ場合と縦に並ぶ場合がある。
 */
public class ValdefenDialog extends Dialog implements
		android.view.View.OnClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = "ValdefenDialog";

	/**
	 * Changed only through setConfirmed; no button in this class sets it.
	 */
	private boolean isConfirmed = false;

	private TextView text1View;
	private TextView text2View;

	private Button positiveButton;
	private Button negativeButton;

	/**
	 * ボタンの並び（縦または横）を指定してダイアログを作るコンストラクタ
	 * 
	 * @param context
	 * @param isVerticalButton ボタンを縦に並べる場合は true
	 */
	public ValdefenDialog(Context context, boolean isVerticalButton) {
		super(context, R.style.Theme_CustomDialog);
		// Both layouts must define text1, text2, button_ok, button_cancel and button_close, or the
		// lookups below return null and later setters fail.
		setContentView(isVerticalButton ? R.layout.valdefen_dialog_vertical_button
				: R.layout.valdefen_dialog);
		text1View = (TextView) findViewById(R.id.text1);
		text2View = (TextView) findViewById(R.id.text2);
		positiveButton = (Button) findViewById(R.id.button_ok);
		negativeButton = (Button) findViewById(R.id.button_cancel);
		// 「×」ボタンの動作を設定
		((Button) findViewById(R.id.button_close)).setOnClickListener(this);
	}

	/**
	 * Uses the side-by-side button layout.
	 */
	public ValdefenDialog(Context context) {
		this(context, false);
	}

	public void setText2Gravity(int gravity) {
		text2View.setGravity(gravity);
	}

	/**
	 * Only the close button is registered with this listener; the positive and negative buttons
	 * get the caller's listeners and do not dismiss the dialog by themselves.
	 */
	public void onClick(View v) {
		// 「×」ボタンが押された場合はDialogを消す
		if (v.getId() == R.id.button_close) {
			dismiss();
		}
	}

	/**
	 * The resource-ID overloads resolve the string through the dialog's context and delegate to
	 * the String versions.
	 */
	public void setText1(final int rid) {
		setText1(getContext().getString(rid));
	}

	public void setText1(final String text) {
		text1View.setText(text);
		text1View.setVisibility(View.VISIBLE);
	}

	public void setText2(final int rid) {
		setText2(getContext().getString(rid));
	}

	public void setText2(final String text) {
		text2View.setText(text);
		text2View.setVisibility(View.VISIBLE);
	}

	public void setPositiveButton(final int rid,
			final View.OnClickListener listener) {
		setPositiveButton(getContext().getString(rid), listener);
	}

	/**
	 * Calling this again replaces the previous text and listener.
	 */
	public void setPositiveButton(final String string,
			final View.OnClickListener listener) {
		positiveButton.setText(string);
		positiveButton.setOnClickListener(listener);
		positiveButton.setVisibility(View.VISIBLE);
	}

	public void setNegativeButton(final int rid,
			final View.OnClickListener listener) {
		setNegativeButton(getContext().getString(rid), listener);
	}

	public void setNegativeButton(final String string,
			final View.OnClickListener listener) {
		negativeButton.setText(string);
		negativeButton.setOnClickListener(listener);
		negativeButton.setVisibility(View.VISIBLE);
	}

	public void setConfirmed(final boolean isConfirmed) {
		this.isConfirmed = isConfirmed;
	}

	public boolean isConfirmed() {
		return isConfirmed;
	}

	public static class Builder {
		StartActivity activity;

		public Builder(final StartActivity activity) {
			this.activity = activity;
		}

		/**
		 * 変更情報確認ダイアログを生成する
		 * @return 変更情報確認ダイアログ。変更情報が存在しない場合は null を返す。
		 */
		public ValdefenDialog createInformChangeDialog() {
			// Built with side-by-side buttons.
			ValdefenDialog dialog = new ValdefenDialog(activity);
			dialog.setText1(R.string.inform_change_title);
			
			// バージョン毎の変更点をリソースから参照する
			String id = "inform_change_message_" + activity.getApplicationContext().getConfig().getVersionCode();
			// Looks up a string named after the version code; for version code 12 the name is
			// "inform_change_message_12", and getIdentifier returns 0 when no such string exists.
			int rid = activity.getResources().getIdentifier(id, "string", "jp.valdefen");
			if (rid == 0) {
				// Callers must check for null, which means there is no notice for this version.
				dialog = null;
			} else {
				dialog.setText2(rid);
				dialog.setText2Gravity(Gravity.LEFT);
				((ViewStub) dialog.findViewById(R.id.stub)).setVisibility(View.GONE);
				// A final copy is needed so the anonymous listener can capture the dialog.
				final ValdefenDialog informDialog = dialog;
				dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						informDialog.dismiss();
					}
				});
				// Runs on any dismissal, whether by OK, "×" or cancel, so the notice is marked
				// read however it is closed.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// 今回取得した変更履歴を既読にする
						activity.getApplicationContext().updateConfigVersion();
					}
				});
			}
			
			return dialog;
		}
		
		/**
		 * JavaScript の alert と confirm を処理するダイアログを生成する
		 * @return JavaScript の alert と confirm を処理するダイアログ
		 */
		public ValdefenDialog createJsAlertDialog() {
			// Leaves the title and the buttons unset for the caller to fill in per alert or
			// confirm.
			ValdefenDialog dialog = new ValdefenDialog(activity);
			dialog.setText2Gravity(Gravity.LEFT);
			((ViewStub) dialog.findViewById(R.id.stub)).setVisibility(View.GONE);
			return dialog;
		}
	}

}
