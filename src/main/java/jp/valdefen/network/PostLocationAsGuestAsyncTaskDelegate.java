/*
 * Receives the body of the guest check-in response, or null when the post failed.
 */
package jp.valdefen.network;

/**
 * ゲストのチェックイン POST の結果を受け取る。通信エラーの場合は null
 */
public interface PostLocationAsGuestAsyncTaskDelegate {
	void onPostLocationAsGuest(String jsonString);
}
