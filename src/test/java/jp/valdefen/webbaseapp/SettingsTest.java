/*
 * Checks ValdefenPreferenceActivity built with a chosen SIM operator and mobile data state. open
 * sets both on the shadows before building and setting up the activity, so the preferences see
 * them from their creation. The controller is kept in settings for later pause and resume.
 * Preferences are looked up by their string-resource keys, and dialogs, started activities and
 * broadcasts are read from Robolectric shadows.
 */
package jp.valdefen.webbaseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import jp.valdefen.AppTestBase;
import jp.valdefen.calamity2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class SettingsTest extends AppTestBase {

    private ActivityController<ValdefenPreferenceActivity> settings;

    private ValdefenPreferenceActivity open(String simOperator, boolean mobileData) {
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(simOperator);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = mobileData ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // The mobile entry is replaced with a network whose detailed and plain states both follow
        // mobileData. Subtype is 0 and availability is true.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                mobileData ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, state));
        // Each call builds a new activity and replaces settings, so only the latest one can be
        // paused and resumed.
        settings = Robolectric.buildActivity(ValdefenPreferenceActivity.class, new Intent(app(), ValdefenPreferenceActivity.class)).setup();
        return settings.get();
    }

    /**
     * findPreference on the activity is deprecated, hence the suppression. A preference that was
     * removed gives null, which docomoItemsByCarrierAndMobileData relies on.
     */
    @SuppressWarnings("deprecation")
    private static Preference pref(ValdefenPreferenceActivity a, int key) {
        return a.findPreference(a.getString(key));
    }

    @Test
    public void locationSummaryFollowsProvidersOnResume() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ValdefenPreferenceActivity a = open("44020", false);
        // The summary shows both providers' enabled flags, network first.
        assertEquals("ネットワーク: する / GPS: しない", pref(a, R.string.pref_key_location_service).getSummary().toString());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The summary is read again after pause and resume, and by then it shows GPS enabled.
        settings.pause().resume();
        assertEquals("ネットワーク: する / GPS: する", pref(a, R.string.pref_key_location_service).getSummary().toString());
    }

    @Test
    public void docomoItemsByCarrierAndMobileData() {
        ValdefenPreferenceActivity a = open("44010", false);
        for (int key : new int[] {R.string.pref_key_docomospmode, R.string.pref_key_docomospmode2}) {
            // With operator 44010 and no mobile data, both docomospmode items stay but are
            // disabled, with the needed-mobile-connectivity summary.
            assertFalse(pref(a, key).isEnabled());
            assertEquals(a.getString(R.string.prefs_needed_mobile_connectivity), pref(a, key).getSummary().toString());
        }

        a = open("44010", true);
        assertTrue(pref(a, R.string.pref_key_docomospmode).isEnabled());
        // The click listener is called directly and starts a browser view intent at the spmode
        // permission page.
        pref(a, R.string.pref_key_docomospmode2).getOnPreferenceClickListener().onPreferenceClick(pref(a, R.string.pref_key_docomospmode2));
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://spmode.ne.jp/setting/apiUsePermitAuthAction.do"));

        a = open("44020", true);
        // With operator 44020 the category and its item are gone altogether.
        assertNull(pref(a, R.string.prefs_category_docomospmode_category));
        assertNull(pref(a, R.string.pref_key_docomospmode));
    }

    private AlertDialog openShortcutDialog(ValdefenPreferenceActivity a) {
        // Preference.onClick is protected, so it is called by reflection. The dialog it opens is
        // the latest one ShadowAlertDialog saw.
        ReflectionHelpers.callInstanceMethod(pref(a, R.string.pref_key_create_shortcut), "onClick");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void shortcutDialogCreatesShortcutOnlyOnOk() {
        ValdefenPreferenceActivity a = open("44020", false);
        openShortcutDialog(a).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Broadcasts pile up in the shadow, so this check covers only what Cancel sent.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().noneMatch(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())));

        openShortcutDialog(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK sends the launcher's INSTALL_SHORTCUT broadcast, named after the app and launching
        // StartActivity.
        Intent shortcut = shadowOf(app()).getBroadcastIntents().stream().filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
        assertEquals(a.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void backFinishesWithResultOk() {
        ValdefenPreferenceActivity a = open("44020", false);
        // Back is consumed (true) and finishes the screen with RESULT_OK.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
