/*
 * POSTs a form to a URL in the background and hands the response body to the listener. A non-2xx
 * status, timeout or I/O failure goes to the listener's error method instead. A new HTTP client
 * with 10 s connect and 30 s read timeouts is built for each run. The constructor turns off the
 * progress dialog.
 */
package jp.valdefen.network;

import android.content.Context;

import com.github.droidfu.concurrent.BetterAsyncTask;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * フォームを POST し、応答本文をリスナへ返すタスク
 */
public class HttpPostAsyncTask extends BetterAsyncTask<Void, Void, String> {
	/** 接続タイムアウト（ミリ秒） */
	private static final int CONNECT_TIMEOUT = 10000;
	/** 読み込みタイムアウト（ミリ秒） */
	private static final int READ_TIMEOUT = 30000;

	private final String mUrl;
	private final List<NameValuePair> mPostData;
	/**
	 * Optional: with no listener, both results and errors are dropped.
	 */
	private HttpRequestListener mListener;

	public HttpPostAsyncTask(Context context, String url, List<NameValuePair> postData) {
		super(context);
		mUrl = url;
		mPostData = postData;
		disableDialog();
	}

	public void setListener(HttpRequestListener listener) {
		mListener = listener;
	}

	public String getUrl() {
		return mUrl;
	}

	@Override
	protected String doCheckedInBackground(Context context, Void... params) throws Exception {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParams = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT);
		HttpPost post = new HttpPost(mUrl);
		// Form fields are URL-encoded as UTF-8.
		post.setEntity(new UrlEncodedFormEntity(mPostData, "UTF-8"));
		HttpResponse response = httpclient.execute(post);
		int status = response.getStatusLine().getStatusCode();
		// The body is read before the status check, and a response with no entity yields "".
		String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		// Integer division by 100 keeps the class: 204 gives 2 and succeeds, while 302 or 404
		// throw and reach handleError.
		if (status / 100 != 2) {
			throw new IOException("HTTP " + status + " " + mUrl);
		}
		return body;
	}

	@Override
	protected void after(Context context, String result) {
		if (mListener != null) {
			mListener.onReceiveResponse(this, result);
		}
	}

	@Override
	protected void handleError(Context context, Exception error) {
		// Timeouts, connection failures and non-2xx statuses all arrive here.
		if (mListener != null) {
			mListener.onReceiveError(this, error);
		}
	}
}
