/*
 * Receives the finished image download task, with one method for success and one for failure.
 */
package jp.valdefen.libs.inmem;

/**
 * 画像DLタスクの結果を受け取るコールバック
 */
public interface InmemImageRetrieveTaskCallback {
    void onImageRetrieveSuccess(InmemImageRetrieveTask task);

    void onImageRetrieveFailed(InmemImageRetrieveTask task);
}
