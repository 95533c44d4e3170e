/*
 * Abstract base activity that gives subclasses the app's Config, read and write access to WebView
 * cookies by name, and a custom progress dialog. The show methods build a new Dialog each time and
 * store it in the shared dialog field. dismissProgressDialog and getDeterminateProgressBar act on
 * whichever dialog that field currently holds.
 */
package jp.valdefen.webbaseapp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.valdefen.calamity2.R;
import jp.valdefen.config.Config;

abstract class ValdefenActivity extends Activity {
	
	/**
	 * Created with the activity, so it posts to the thread that constructed it.
	 */
	protected Handler handler = new Handler();
	protected Dialog dialog;
	protected TextView dialogMessage;
	
	protected Config getConfig()
	{
		// Assumes the application object is a ValdefenApplication; otherwise the cast throws.
		return ((ValdefenApplication)getApplication()).getConfig();
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	


	public String getCookie(String url, String name) {
    	CookieManager cookieManager = CookieManager.getInstance();
    	String cookies = cookieManager.getCookie(url);
    	if(cookies == null){
    		return null;
    	}
    	
    	String valueStartString = name + "=";
    	
    	// The cookie header is split on ";". For example, "a=1; sid=xyz" with name "sid" matches
    	// "sid=xyz" and returns "xyz". Because "=" is part of the prefix, "sidx=..." does not
    	// match.
    	String[] cookieArray = cookies.split(";");
    	for(int i = 0 ; i < cookieArray.length ; i++){
    		String value = cookieArray[i].trim();
    		
    		if(value.startsWith(valueStartString)){
    			return value.substring(name.length() + 1);
    		}
    	}
    	
    	return null;
    }
    
    
    
    public void setCookie(String url, String name, String value) {
    	CookieManager cookieManager = CookieManager.getInstance();
    	String cookieStr = name + "=" + value + "; path=/;";
    	
    	// createInstance runs before getInstance, because getInstance needs an existing instance.
    	CookieSyncManager.createInstance(this);
    	cookieManager.setCookie(url, cookieStr);
    	CookieSyncManager.getInstance().sync();
    }
	
	protected void showProgressDialog(String message)
	{
		showProgressDialog(message, true);
	}
	protected void showProgressDialog(String message, boolean cancelableFlag)
	{
		showProgressDialogImpl(message, cancelableFlag, true);
	}
	
	protected void showDeterminateProgressDialog(String message)
	{
		showDeterminateProgressDialog(message, true);
	}
	protected void showDeterminateProgressDialog(String message, boolean cancelableFlag)
	{
		showProgressDialogImpl(message, cancelableFlag, false);
	}
	private void showProgressDialogImpl(String message, boolean cancelableFlag, boolean indeterminate)
	{
		// Each call replaces the stored dialog reference with a new dialog.
		dialog = new Dialog(this, R.style.Dialog);
		dialog.setCancelable(cancelableFlag);
		// indeterminate chooses the spinner layout; false chooses the layout that holds a
		// ProgressBar.
		dialog.setContentView(indeterminate ? R.layout.custom_progress_dialog : R.layout.custom_determinate_progress_dialog);
		dialogMessage = (TextView) dialog.findViewById(R.id.progressDialogMessage);
		
		dialogMessage.setText(message);
		dialog.show();
	}
	/**
	 * Returns null unless a dialog is currently showing.
	 */
	public ProgressBar getDeterminateProgressBar(){
		if(dialog != null && dialog.isShowing())
			return (ProgressBar)dialog.findViewById(R.id.progressDialogAnimationImage);
		return null;
		}
	protected void dismissProgressDialog()
	{
		// Posting lets callers on other threads dismiss the dialog; the check runs on the
		// handler's thread.
		handler.post(new Runnable() {
			public void run() {
				if(dialog != null && dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
		});
	}
	
	@Override
	public ValdefenApplication getApplicationContext(){
		return (ValdefenApplication)super.getApplicationContext();
	}
}
