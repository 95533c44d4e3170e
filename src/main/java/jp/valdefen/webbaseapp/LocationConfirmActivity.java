/*
 * Screen that shows the location to register. On confirm it posts the provider fixes to the url
 * from the starting intent, as a guest or a member depending on the isguest extra. Both post tasks
 * call back into onPosted: a body finishes the screen with RESULT_OK, and null shows an error
 * dialog whose retry posts again. The cancel button and the back key both finish with
 * RESULT_CANCELED and are told apart by manuallyCanceled.
 */
package jp.valdefen.webbaseapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import jp.valdefen.calamity2.R;
import jp.valdefen.dialog.NetworkErrorDialog;
import jp.valdefen.dialog.RegisterLocationAsGuestErrorDialog;
import jp.valdefen.network.PostLocationAsGuestAsyncTask;
import jp.valdefen.network.PostLocationAsGuestAsyncTaskDelegate;
import jp.valdefen.network.PostLocationAsyncTask;
import jp.valdefen.network.PostLocationAsyncTaskDelegate;

/**
 * 位置登録の確認画面。確定で位置を POST し、結果を Intent で StartActivity へ返す。
 * RESULT_OK: "postResult", "isguest" / RESULT_CANCELED: "manuallyCanceled", "isguest"
 */
public class LocationConfirmActivity extends ValdefenActivity implements PostLocationAsyncTaskDelegate, PostLocationAsGuestAsyncTaskDelegate {

	private boolean mIsGuest;
	private String mPostUrl;
	private Location mLocation;
	private Button mConfirmButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mIsGuest = intent.getBooleanExtra("isguest", false);
		mPostUrl = intent.getStringExtra("postLocationUrl");
		// A location passed in takes priority. Otherwise the newest fix from getLatestLocation is
		// shown, and null leads to the no-location message.
		mLocation = intent.getParcelableExtra("location");
		if (mLocation == null) {
			mLocation = getApplicationContext().getLatestLocation();
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		text.setText(mLocation == null ? getString(R.string.location_confirm_none)
				: getString(R.string.location_confirm_message, mLocation.getLatitude(), mLocation.getLongitude()));
		root.addView(text);
		mConfirmButton = new Button(this);
		mConfirmButton.setText(R.string.location_confirm_post);
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				post();
			}
		});
		root.addView(mConfirmButton);
		Button cancel = new Button(this);
		cancel.setText(R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishCanceled(true);
			}
		});
		root.addView(cancel);
		setContentView(root);
	}

	/**
	 * Uses every provider fix collected by the application. Only when none is held does it fall
	 * back to the shown location, keyed by its provider. If both are missing, an empty map is
	 * posted.
	 */
	private HashMap<String, Location> getPostLocations() {
		HashMap<String, Location> locations = getApplicationContext().getLocations();
		if (locations.isEmpty() && mLocation != null) {
			locations.put(mLocation.getProvider(), mLocation);
		}
		return locations;
	}

	private void post() {
		// Disabled until a callback arrives, so a second tap cannot start a parallel post.
		// onPosted enables it again.
		mConfirmButton.setEnabled(false);
		Intent intent = getIntent();
		if (mIsGuest) {
			// The guest fields come straight from the starting intent and are null if the intent
			// lacks them.
			PostLocationAsGuestAsyncTask task = new PostLocationAsGuestAsyncTask(this, mPostUrl, getPostLocations(), intent.getStringExtra("aid"),
					intent.getStringExtra("guid"), intent.getStringExtra("time"), intent.getStringExtra("hash"));
			task.setDelegate(this);
			task.execute();
		} else {
			PostLocationAsyncTask task = new PostLocationAsyncTask(this, mPostUrl, getPostLocations());
			task.setDelegate(this);
			task.execute();
		}
	}

	@Override
	public void onPostLocation(String postResponse) {
		onPosted(postResponse);
	}

	@Override
	public void onPostLocationAsGuest(String jsonString) {
		onPosted(jsonString);
	}

	private void onPosted(String response) {
		mConfirmButton.setEnabled(true);
		if (response != null) {
			Intent data = new Intent();
			data.putExtra("postResult", response);
			data.putExtra("isguest", mIsGuest);
			setResult(RESULT_OK, data);
			finish();
			return;
		}
		DialogInterface.OnClickListener retry = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				post();
			}
		};
		// Guest and member failures use different dialogs, and both retry through post.
		if (mIsGuest) {
			RegisterLocationAsGuestErrorDialog.create(this, retry, null);
		} else {
			NetworkErrorDialog.create(this, retry, null);
		}
	}

	private void finishCanceled(boolean manually) {
		Intent data = new Intent();
		data.putExtra("manuallyCanceled", manually);
		data.putExtra("isguest", mIsGuest);
		setResult(RESULT_CANCELED, data);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back counts as a non-manual cancel, unlike the cancel button.
			finishCanceled(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
