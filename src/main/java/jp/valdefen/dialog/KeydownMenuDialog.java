/*
 * Shows a borderless, full-width dialog that lays out the given menu items in a row, each with an
 * icon and a title. The static showDialog builds the dialog and shows it at once. Each item's data
 * object is stored as its view's tag; on a tap it is read back, passed to the listener if there is
 * one, and the dialog then closes itself.
 */
package jp.valdefen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.valdefen.calamity2.R;

/**
 * Androidの「戻る」キー、「メニュー」キーを模したダイアログ。
 */
public class KeydownMenuDialog extends Dialog {

	/**
	 * イベントリスナ
	 */
	private KeydownMenuDialogListener listener;
	
	/**
	 * ダイアログに並べる項目の一覧
	 */
	ArrayList<KeydownMenuDialogItemData> itemList;
	
	/**
	 * プライベートコンストラクタ
	 */
	private KeydownMenuDialog(
			Context context,
			ArrayList<KeydownMenuDialogItemData> itemList,
			KeydownMenuDialogListener listener) {
		super(context);
		
		// タイトル表示無し
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// ウィンドウの背景を透過させる
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		setTitle(R.string.keydown_menu_title);
		// The listener may be null: the click handler checks for it, so a tap still closes the
		// dialog without reporting anything.
		this.listener = listener;
		
		// メニュー項目を作成
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because the whole tree is handed to setContentView below.
		ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.keydown_menu_dialog, null);
		// ダイアログに設定されたメニュー項目を追加する
		ViewGroup horizontalLayout = (ViewGroup) contentView.findViewById(R.id.menuItemsLayout);
		// The row gets one view per list entry, in list order; an empty list shows an empty row,
		// and a null list fails here with a NullPointerException.
		for (final KeydownMenuDialogItemData item : itemList) {
			// Passing false for attachToRoot lets each item be set up before the explicit addView
			// at the end of the loop, while still taking its layout params from the row.
			ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.keydown_menu_item, horizontalLayout, false);
			// The click handler reads the item back from this tag instead of from the loop
			// variable, so the tag must stay a KeydownMenuDialogItemData for the tap to be
			// reported.
			itemView.setTag(item);
			itemView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Object tag = v.getTag();
					// イベントを送出
					if (KeydownMenuDialog.this.listener != null && tag != null && tag instanceof KeydownMenuDialogItemData) {
						KeydownMenuDialogItemData item = (KeydownMenuDialogItemData) tag;
						// The listener runs before dismiss(), so it sees the dialog still open.
						KeydownMenuDialog.this.listener.onKeydownMenuItemClick(item);
					}
					// ダイアログを閉じる
					dismiss();
				}
			});
			
			// アイコンを設定する
			ImageView iconImage = (ImageView) itemView.findViewById(R.id.iconImage);
			iconImage.setImageResource(item.getImageResId());
			
			// タイトルを設定する
			TextView titleText = (TextView) itemView.findViewById(R.id.titleText);
			titleText.setText(item.getTitleResId());
			
			// レイアウトに追加
			horizontalLayout.addView(itemView);
		}
		
		// Set only after every item view is added, so the full row is in place when the dialog is
		// first laid out.
		setContentView(contentView);
		
		// 横幅を画面一杯に広げる
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Overrides the dialog window's default width so the row spans the screen.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);
	}
	
	/**
	 * ダイアログを表示する
	 * @param context
	 * @param itemList 表示するメニュー項目一覧 
	 * @param listener イベントリスナ
	 */
	public static void showDialog(
			Context context,
			ArrayList<KeydownMenuDialogItemData> itemList,
			KeydownMenuDialogListener listener) {
		// No reference is returned, so the dialog closes only through an item tap or a normal
		// cancel.
		KeydownMenuDialog dialog = new KeydownMenuDialog(context, itemList, listener);
		dialog.show();
	}
	
	/**
	 * イベントリスナ
	 */
	public interface KeydownMenuDialogListener {
		/**
		 * メニューがクリックされたイベントコールバック
		 * @param data クリックされたメニューアイテムのインスタンス
		 */
		void onKeydownMenuItemClick(KeydownMenuDialogItemData data);
	}
}
