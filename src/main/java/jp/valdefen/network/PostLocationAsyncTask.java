/*
 * Posts the latest fix of each location provider and passes the result to one delegate. toPostData
 * flattens the map into form pairs and is shared with the guest task. The task listens to itself,
 * passing the body on success and null on error.
 */
package jp.valdefen.network;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 測位結果（プロバイダごとの緯度・経度・精度・時刻）を POST するタスク
 */
public class PostLocationAsyncTask extends HttpPostAsyncTask implements HttpRequestListener {

	private PostLocationAsyncTaskDelegate mDelegate;

	public PostLocationAsyncTask(Context context, String url, Map<String, Location> locations) {
		super(context, url, toPostData(locations));
		setListener(this);
	}

	/**
	 * Each entry gives four pairs keyed by the provider name. For example, provider gps gives
	 * gps_latitude, gps_longitude, gps_accuracy and gps_time, the last in milliseconds from
	 * Location.getTime. An empty map gives an empty list. The returned list can still be changed,
	 * and the guest task appends its fields to it.
	 */
	static List<NameValuePair> toPostData(Map<String, Location> locations) {
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		for (Map.Entry<String, Location> entry : locations.entrySet()) {
			String provider = entry.getKey();
			Location l = entry.getValue();
			postData.add(new BasicNameValuePair(provider + "_latitude", String.valueOf(l.getLatitude())));
			postData.add(new BasicNameValuePair(provider + "_longitude", String.valueOf(l.getLongitude())));
			postData.add(new BasicNameValuePair(provider + "_accuracy", String.valueOf(l.getAccuracy())));
			postData.add(new BasicNameValuePair(provider + "_time", String.valueOf(l.getTime())));
		}
		return postData;
	}

	public void setDelegate(PostLocationAsyncTaskDelegate delegate) {
		mDelegate = delegate;
	}

	@Override
	public void onReceiveResponse(HttpPostAsyncTask request, String response) {
		if (mDelegate != null) {
			mDelegate.onPostLocation(response);
		}
	}

	@Override
	public void onReceiveError(HttpPostAsyncTask request, Exception e) {
		if (mDelegate != null) {
			mDelegate.onPostLocation(null);
		}
	}
}
