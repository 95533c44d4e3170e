/*
 * Settings screen built from the preferences XML. onCreate removes the carrier-specific category
 * unless isCarrierDoCoMo is true. It disables that category's two entries when there is no mobile
 * connection; otherwise, clicking either entry opens a web page. It also sets this activity as the
 * callback for the shortcut dialog preference. onResume refreshes the location-service summary
 * each time the screen returns. The progress dialog helpers post their work to the handler, so
 * create and dismiss run in the order they were called.
 */
package jp.valdefen.webbaseapp;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.Html;
import android.view.KeyEvent;
import android.widget.TextView;

import jp.valdefen.calamity2.R;
import jp.valdefen.libs.ShortCutIcon;
import jp.valdefen.prefs.ValdefenDialogPreference;
import jp.valdefen.prefs.ValdefenDialogPreference.ValdefenDialogPreferenceCallback;

public class ValdefenPreferenceActivity extends PreferenceActivity implements ValdefenDialogPreferenceCallback {
	public static final String EXTRA_CHANGED_NOTIFICATION = "changedNotification";
	public static final String EXTRA_NOTIFICATION_SETTING_VALUE = "value_notification";
	public static final String EXTRA_CHANGED_SORTINGAPP = "changedSotringApp";
	
	protected Handler handler = new Handler();
	private Dialog progressDialog;
	
	private Preference locationServicePref;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		// Cached for setLocationServicePrefSummary, which runs on every resume.
		locationServicePref = findPreference(getString(R.string.pref_key_location_service));
		  
		// DoCoMoお手軽スマート接続用の項目について
		// 端末キャリアがDoCoMoでなければ表示しない
		Preference docomoSpMode = findPreference(getString(R.string.pref_key_docomospmode));
		Preference docomoSpMode2 = findPreference(getString(R.string.pref_key_docomospmode2));
		PreferenceCategory docomoCategory = (PreferenceCategory)findPreference(getString(R.string.prefs_category_docomospmode_category));
		// Removing the whole category hides both entries and their heading.
		if(!getApplicationContext().isCarrierDoCoMo())
		{
			// 隠す
			getPreferenceScreen().removePreference(docomoCategory);
		}
		else
		{
			// The entries stay visible but disabled, with a summary explaining that a mobile
			// connection is needed.
			if(!getApplicationContext().isMobileConnectivity())
			{
				// 無効化
				docomoSpMode.setEnabled(false);
				docomoSpMode.setSummary(R.string.prefs_needed_mobile_connectivity);
				docomoSpMode2.setEnabled(false);
				docomoSpMode2.setSummary(R.string.prefs_needed_mobile_connectivity);
			}
			else
			{
				docomoSpMode.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// ACTION_VIEW hands the page to whatever app handles the URI; returning
						// true marks the click as handled.
						startActivity(new Intent(Intent.ACTION_VIEW,
				                Uri.parse("https://spmode.ne.jp/setting/apiControlAuthKeyClean.do")));
						return true;
					}
				});
				
				docomoSpMode2.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(new Intent(Intent.ACTION_VIEW,
				                Uri.parse("https://spmode.ne.jp/setting/apiUsePermitAuthAction.do?apikey=YOUR_SPMODE_API_KEY")));
						return true;
					}
				});
			}
		}
		    

		// The cast assumes this key's preference is a ValdefenDialogPreference. Its positive
		// button then calls onClickPositiveButton on this activity.
		ValdefenDialogPreference shortcutIconPrefs = (ValdefenDialogPreference)findPreference(getString(R.string.pref_key_create_shortcut));
		shortcutIconPrefs.setCallback(this);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Recomputed on every resume, so the summary reflects the provider states at that moment.
		setLocationServicePrefSummary();		
	}
	
	private void setLocationServicePrefSummary() {
		boolean isEnableNetwork = ((ValdefenApplication)getApplication()).isNetworkLocationEnabled();
		boolean isEnableGPS = ((ValdefenApplication)getApplication()).isGPSLocationEnabled();
		
		// The summary format string gets two arguments, the network value first and GPS second,
		// each "する" when enabled or "しない" when not. Html.fromHtml renders any markup in the
		// resource.
		locationServicePref.setSummary(Html.fromHtml(String.format(
				getString(R.string.pref_location_services_summary),
				isEnableNetwork ? "する" : "しない",
				isEnableGPS ? "する" : "しない")
		));
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsume = true;
		// Back always finishes with RESULT_OK and an empty Intent and reports the key as consumed;
		// other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent data = new Intent();
			setResult(RESULT_OK, data);
			finish();
		}
		else{
			isConsume = super.onKeyDown(keyCode, event);
		}
		return isConsume;
	}
	
	@Override
	public void onClickPositiveButton(String key, ValdefenDialogPreference preference) {
		// Only the shortcut key acts; positive clicks from any other dialog preference are
		// ignored.
		if(getString(R.string.pref_key_create_shortcut).equals(key)){
			onClickCreateShortCutPositiveButton();
		}
	}
	
	private void onClickCreateShortCutPositiveButton() {
		ShortCutIcon.createAppShortCutIcon(this);
	}

	protected void showProgressDialog(final String message, final boolean cancelableFlag)
	{
		// The dialog is built inside the posted Runnable, so a dismissProgressDialog called
		// afterward is queued behind it and sees the new dialog.
		handler.post(new Runnable() {
			public void run() {
				progressDialog = new Dialog(ValdefenPreferenceActivity.this, R.style.Dialog);
				progressDialog.setCancelable(cancelableFlag);
				progressDialog.setContentView(R.layout.custom_progress_dialog);
				TextView progressDialogMessage = (TextView) progressDialog.findViewById(R.id.progressDialogMessage);
				
				progressDialogMessage.setText(message);
				progressDialog.show();
			}
		});
	}
	
	protected void dismissProgressDialog()
	{
		handler.post(new Runnable() {
			public void run() {
				if(progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}
		});
	}
	
	@Override
	public ValdefenApplication getApplicationContext(){
		// Assumes the application object is a ValdefenApplication; otherwise the cast throws.
		return (ValdefenApplication)super.getApplicationContext();
	}

}
