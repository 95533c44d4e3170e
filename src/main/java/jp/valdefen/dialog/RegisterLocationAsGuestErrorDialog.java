/*
 * Builds and immediately shows a cancelable error alert for a failed attempt to register a
 * location as a guest, offering Retry and OK buttons whose click listeners come from the caller.
 */
package jp.valdefen.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.valdefen.calamity2.R;

public class RegisterLocationAsGuestErrorDialog {
	public static AlertDialog create(
			final Activity activity,
			DialogInterface.OnClickListener positiveButtonClickListener,
			DialogInterface.OnClickListener neutralButtonClickListener
			) {
		// show() is called here, so callers get a dialog that is already visible.
		return new AlertDialog.Builder(activity)
			.setTitle(activity.getString(R.string.regsiter_location_as_guest_error_dialog_title))
			.setMessage(activity.getString(R.string.regsiter_location_as_guest_error_dialog_message))
			.setIcon(R.drawable.ic_dialog_error)
			.setCancelable(true)
			.setPositiveButton(R.string.retry, positiveButtonClickListener)
			.setNeutralButton(R.string.ok, neutralButtonClickListener)
			.show();
	}
}
