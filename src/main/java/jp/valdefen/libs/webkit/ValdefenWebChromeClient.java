/*
 * Replaces the WebView's JavaScript alert and confirm boxes with ValdefenDialog. Each JsResult is
 * resolved in the dialog's dismiss listener, so every way of closing the dialog answers the page
 * exactly once.
 */
package jp.valdefen.libs.webkit;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.valdefen.calamity2.R;
import jp.valdefen.dialog.ValdefenDialog;
import jp.valdefen.webbaseapp.StartActivity;

/**
 * JavaScript の alert と confirm を ValdefenDialog で表示する
 */
public class ValdefenWebChromeClient extends WebChromeClient {

	private final StartActivity mActivity;

	public ValdefenWebChromeClient(StartActivity activity) {
		mActivity = activity;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		// Returning true tells WebView the app handles the box, which makes resolving the JsResult
		// this class's job.
		showDialog(message, result, false);
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		showDialog(message, result, true);
		return true;
	}

	/**
	 * OK で閉じた場合は confirm、それ以外（キャンセル、×ボタン）で閉じた場合は cancel を返す
	 */
	private void showDialog(String message, final JsResult result, boolean withCancel) {
		// A confirm dialog gets both buttons, while an alert gets OK only.
		final ValdefenDialog dialog = new ValdefenDialog.Builder(mActivity).createJsAlertDialog();
		dialog.setText2(message);
		dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag must be set before dismiss, because the dismiss listener reads it.
				dialog.setConfirmed(true);
				dialog.dismiss();
			}
		});
		if (withCancel) {
			dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// OK sets the flag, so it confirms; Cancel, the close button or any other
				// dismissal cancels.
				if (dialog.isConfirmed()) {
					result.confirm();
				} else {
					result.cancel();
				}
			}
		});
		dialog.show();
	}
}
