/*
 * Receives the body of the location post response, or null when the post failed.
 */
package jp.valdefen.network;

/**
 * 位置情報 POST の結果を受け取る。通信エラーの場合は null
 */
public interface PostLocationAsyncTaskDelegate {
	void onPostLocation(String postResponse);
}
