/*
 * Callback pair that a post task calls with either its response body or the exception that ended
 * it.
 */
package jp.valdefen.network;

/**
 * HttpPostAsyncTask の結果を受け取るリスナ
 */
public interface HttpRequestListener {
	void onReceiveResponse(HttpPostAsyncTask request, String response);

	void onReceiveError(HttpPostAsyncTask request, Exception e);
}
