/*
 * Posts the location fields of each provider plus aid, guid, time and hash for a guest user, and
 * passes the outcome to one delegate. The task registers itself as its own listener. A response
 * body reaches the delegate unchanged, and any error reaches it as null.
 */
package jp.valdefen.network;

import android.content.Context;
import android.location.Location;

import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * ゲストユーザのチェックイン。測位結果に aid, guid, time, hash を付けて POST する
 */
public class PostLocationAsGuestAsyncTask extends HttpPostAsyncTask implements HttpRequestListener {

	private PostLocationAsGuestAsyncTaskDelegate mDelegate;

	public PostLocationAsGuestAsyncTask(Context context, String url, Map<String, Location> locations, String aid, String guid, String time, String hash) {
		// withGuest runs before super, adding the four guest fields after the location fields in
		// the list that toPostData built.
		super(context, url, withGuest(PostLocationAsyncTask.toPostData(locations), aid, guid, time, hash));
		setListener(this);
	}

	/**
	 * Changes and returns the same list instead of building a new one.
	 */
	private static List<NameValuePair> withGuest(List<NameValuePair> postData, String aid, String guid, String time, String hash) {
		postData.add(new BasicNameValuePair("aid", aid));
		postData.add(new BasicNameValuePair("guid", guid));
		postData.add(new BasicNameValuePair("time", time));
		postData.add(new BasicNameValuePair("hash", hash));
		return postData;
	}

	public void setDelegate(PostLocationAsGuestAsyncTaskDelegate delegate) {
		mDelegate = delegate;
	}

	@Override
	public void onReceiveResponse(HttpPostAsyncTask request, String response) {
		if (mDelegate != null) {
			mDelegate.onPostLocationAsGuest(response);
		}
	}

	@Override
	public void onReceiveError(HttpPostAsyncTask request, Exception e) {
		// Errors become null, and the exception itself is not passed on.
		if (mDelegate != null) {
			mDelegate.onPostLocationAsGuest(null);
		}
	}
}
