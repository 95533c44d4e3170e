/*
 * Immutable menu entry pairing an item ID with drawable and string resource IDs for its icon and
 * title, all fixed at construction.
 */
package jp.valdefen.dialog;

/**
 * KeydownMenuDialog に並べる項目（ID、アイコン、タイトル）
 */
public class KeydownMenuDialogItemData {
	private final int itemId;
	private final int imageResId;
	private final int titleResId;

	public KeydownMenuDialogItemData(int itemId, int imageResId, int titleResId) {
		this.itemId = itemId;
		this.imageResId = imageResId;
		this.titleResId = titleResId;
	}

	public int getItemId() {
		return itemId;
	}

	public int getImageResId() {
		return imageResId;
	}

	public int getTitleResId() {
		return titleResId;
	}
}
