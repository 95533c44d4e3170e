/*
 * Covers the dialog classes and the activity's cookie and progress helpers. The error dialogs are
 * checked for shown state, message and retry button. ValdefenDialog is checked in both button
 * layouts with all three of its buttons. The activity is checked for reading a cookie by its exact
 * name and for the lifecycle of the determinate progress bar.
 */
package jp.valdefen.webbaseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import jp.valdefen.AppTestBase;
import jp.valdefen.calamity2.R;
import jp.valdefen.dialog.ErrorDialogBuilder;
import jp.valdefen.dialog.NetworkErrorDialog;
import jp.valdefen.dialog.RegisterLocationAsGuestErrorDialog;
import jp.valdefen.dialog.ValdefenDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DialogsTest extends AppTestBase {

    @Test
    public void errorDialogsFromTheLibrary() {
        launchAndWaitForPage();
        // create only builds the dialog, while the runnable from generateRunnable shows one when
        // it runs.
        AlertDialog error = ErrorDialogBuilder.create(activity, R.string.checkin_error_title, R.string.checkin_error_message);
        assertFalse(error.isShowing());
        ErrorDialogBuilder.generateRunnable(activity, R.string.network_error, R.string.network_error_occurred).run();
        assertEquals(activity.getString(R.string.network_error_occurred), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The network and guest dialogs share one retry listener, so the two positive clicks bring
        // the count to 2.
        AtomicInteger retries = new AtomicInteger();
        DialogInterface.OnClickListener retry = (d, w) -> retries.incrementAndGet();
        AlertDialog network = NetworkErrorDialog.create(activity, retry, null);
        assertTrue(network.isShowing());
        network.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog guest = RegisterLocationAsGuestErrorDialog.create(activity, retry, null);
        assertEquals(activity.getString(R.string.regsiter_location_as_guest_error_dialog_message), shadowOf(guest).getMessage().toString());
        guest.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, retries.get());
    }

    @Test
    public void valdefenDialogLaysButtonsOutEitherWay() {
        launchAndWaitForPage();
        // Runs once horizontal and once vertical; the flag sets the orientation of the button row.
        for (boolean vertical : new boolean[] {false, true}) {
            ValdefenDialog dialog = new ValdefenDialog(activity, vertical);
            AtomicInteger clicks = new AtomicInteger();
            dialog.setText1(R.string.confirm);
            // Positive adds 1 and negative adds 10, so one click on each giving 11 shows each
            // button calls only its own listener; close then dismisses.
            dialog.setPositiveButton(R.string.ok, v -> clicks.incrementAndGet());
            dialog.setNegativeButton("いいえ", v -> clicks.addAndGet(10));
            dialog.show();
            assertEquals(activity.getString(R.string.confirm), ((TextView) dialog.findViewById(R.id.text1)).getText().toString());
            Button ok = (Button) dialog.findViewById(R.id.button_ok);
            assertEquals(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL, ((LinearLayout) ok.getParent()).getOrientation());
            ok.performClick();
            dialog.findViewById(R.id.button_cancel).performClick();
            assertEquals(11, clicks.get());
            dialog.findViewById(R.id.button_close).performClick();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void cookiesByNameAndProgressDialogs() {
        launchAndWaitForPage();
        // "idx" sits beside "id" so that a prefix match would give 9. getCookie returns 42, and
        // null for a name that is absent.
        activity.setCookie("game.studio.example", "idx", "9");
        activity.setCookie("game.studio.example", "id", "42");
        assertEquals("42", activity.getCookie("game.studio.example", "id"));
        assertNull(activity.getCookie("game.studio.example", "missing"));

        activity.showProgressDialog("読み込み中");
        assertEquals("読み込み中", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.progressDialogMessage)).getText().toString());
        // A plain progress dialog has no determinate bar. The determinate dialog creates one, and
        // dismissProgressDialog followed by a looper idle clears it again.
        assertNull(activity.getDeterminateProgressBar());
        activity.showDeterminateProgressDialog("ダウンロード中", false);
        assertTrue(activity.getDeterminateProgressBar() != null);
        activity.dismissProgressDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getDeterminateProgressBar());
    }
}
