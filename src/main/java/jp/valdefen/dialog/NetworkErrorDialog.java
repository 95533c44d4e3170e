/*
 * Builds and at once shows a cancelable network-error alert with a Retry button and an OK button,
 * each wired to the caller's click listener.
 */
package jp.valdefen.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.valdefen.calamity2.R;

public class NetworkErrorDialog {

	public static AlertDialog create(
			final Activity activity,
			DialogInterface.OnClickListener positiveButtonClickListener,
			DialogInterface.OnClickListener neutralButtonClickListener) {
		// Ends with show() rather than create(), so the returned dialog is already on screen.
		return new AlertDialog.Builder(activity)
		.setTitle(activity.getString(R.string.network_error))
		.setMessage(activity.getString(R.string.network_error_occurred))
		.setIcon(R.drawable.ic_dialog_error)
		.setCancelable(true)
		.setPositiveButton(R.string.retry, positiveButtonClickListener)
		.setNeutralButton(R.string.ok, neutralButtonClickListener)
		.show();
	}
}
