/*
 * Downloads a resource for a cache VO into either the private directory or the external cache
 * directory, naming the saved file with its version. A static per-URL flag map keeps a second
 * download of the same URL from starting while one is running. Both the blocking
 * doRetrieveCacheData and the task-based doRetrieveCacheDataAsync set that flag first and clear it
 * when done. On the async path this object is the task's callback: it looks up the listener stored
 * for the URL, forwards the result, then clears the flag.
 */
package jp.valdefen.libs.inmem;

import android.content.Context;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 画像をダウンロードしてプライベート領域またはストレージに保存するクラス.
 * 画像はファイル名にバージョン文字列をつけて保存される.
 *
 */
public class InmemCacheDLController implements InmemImageRetrieveTaskCallback {
    private static final String TAG = "InmemCacheDLController";

    // 複数タスクからアクセスされるのを防ぐため
    private static HashMap<String, Boolean> DOWNLOAD_FLAG = new HashMap<String, Boolean>();

    // Context
    private Context mContext;

    // 非同期処理の場合Callback（ダウンロード中のURLごと）
    private Map<String, InmemImageRetrieveTaskCallback> mCallbacks = Collections.synchronizedMap(new HashMap<String, InmemImageRetrieveTaskCallback>());

    /**
     * Holds the setting of the most recent async request. The completed task reports its own
     * setting through isSaveToPrivate.
     */
    private boolean mIsSaveToPrivate = false;

    public InmemCacheDLController(Context context) {
        mContext = context;
    }

    /**
     * URLのダウンロード中フラグを立てる.
     * 既にフラグが立っている場合はfalseが返る.
     * @param url
     * @return
     */
    private static synchronized boolean setDownloadFlag(String url) {
        // Check and set run under the class lock shared by all static synchronized methods here,
        // so two threads asking for the same URL cannot both get true.
        boolean ret;
        if (isSetDownloadFlag(url)) {
            ret = false;
        } else {
            DOWNLOAD_FLAG.put(url, Boolean.TRUE);
            ret = true;
        }
        return ret;
    }
    private static synchronized void clearDownloadFlag(String url) {
        DOWNLOAD_FLAG.remove(url);
    }

    public static synchronized boolean isSetDownloadFlag(String url) {
        Boolean b = DOWNLOAD_FLAG.get(url);
        // Only Boolean.TRUE is ever stored, so this is true exactly while an entry for the URL
        // exists.
        return (b != null && b != false);
    }
    public boolean isSaveToPrivate() {
        return mIsSaveToPrivate;
    }

    /**
     * 画像をダウンロードする
     * 呼び出したスレッドで実行し、結果を返す。
     *
     * @param url
     * @param file
     * @param isSaveToPrivate
     * @return
     */
    public boolean doRetrieveCacheData(String url, InmemCacheVO file, boolean isSaveToPrivate) {

        boolean ret;

        // A false return means another call, sync or async, is already fetching this URL, and
        // nothing is downloaded.
        if (!setDownloadFlag(url)) {
            InmemCacheUtil.d(TAG, ("Flag cannot set. url=" + url));
            return false;
        }

        InmemImageRetrieve imr = new InmemImageRetrieve(isSaveToPrivate);
        ret = false;
        try {
            InmemCacheDataController.FileInfo fiInfo = InmemCacheDataController.getFileInfo(file.mCacheFile);
            fiInfo.mVersion = file.mVersion;
            // The VO's file name is rewritten in place: "a.png" with version 3 becomes "a-3.png".
            // An existing "a-2.png" also becomes "a-3.png", since getFileInfo strips the old
            // number.
            file.mCacheFile = fiInfo.getFilenameWithVersion();

            File dir;
            if (isSaveToPrivate) {
                dir = InmemCacheAssetController.getPrivateFileDir(mContext);
            } else {
                // Storage
                dir = InmemCacheStorageController.getCacheDirectory(mContext);
            }
            ret = imr.retrieve(url, dir, file);
        } catch (Exception e) {
            ret = false;
        }
        // Reached after both success and a caught exception, so the flag is released in either
        // case.
        clearDownloadFlag(url);
        return ret;
    }

    /**
     * 画像をダウンロードする
     * 別スレッドで実行し、結果はlistenerを通して通知される。
     *
     * @param url
     * @param file
     * @param listener
     * @param isSaveToPrivateDir
     * @return
     */
    public boolean doRetrieveCacheDataAsync(final String url,
                                   final InmemCacheVO file,
                                   InmemImageRetrieveTaskCallback listener,
                                   boolean isSaveToPrivateDir) {

        if (!setDownloadFlag(url)) {
            return false;
        }

        mIsSaveToPrivate = isSaveToPrivateDir;
        // Keyed by URL so concurrent downloads of different URLs each reach their own listener;
        // the flag keeps one URL from having two entries.
        mCallbacks.put(url, listener);

        //  必ずバージョンはつけられる
        InmemCacheDataController.FileInfo fiInfo = InmemCacheDataController.getFileInfo(file.mCacheFile);
        fiInfo.mVersion = file.mVersion;
        file.mCacheFile = fiInfo.getFilenameWithVersion();

        File dir;
        if (mIsSaveToPrivate) {
            dir = InmemCacheAssetController.getPrivateFileDir(mContext);
        } else {
            // Storage
            dir = InmemCacheStorageController.getCacheDirectory(mContext);
        }

        InmemImageRetrieveTask task = new InmemImageRetrieveTask(mContext, url, dir, file, mIsSaveToPrivate);
        // The task reports to this object, not to the listener, so that the listener entry is
        // removed and the URL flag cleared when the task finishes.
        task.setCallback(this);
        task.execute();

        return true;
    }

    @Override
    public void onImageRetrieveSuccess(InmemImageRetrieveTask task) {
        // remove both fetches and drops the listener, so each listener is called at most once. The
        // flag is cleared only after it runs, so a listener that restarts the same URL is refused.
        InmemImageRetrieveTaskCallback callback = mCallbacks.remove(task.mUrl);
        if (callback != null) {
            callback.onImageRetrieveSuccess(task);
        }
        clearDownloadFlag(task.mUrl);
    }

    @Override
    public void onImageRetrieveFailed(InmemImageRetrieveTask task) {
        InmemImageRetrieveTaskCallback callback = mCallbacks.remove(task.mUrl);
        if (callback != null) {
            callback.onImageRetrieveFailed(task);
        }
        clearDownloadFlag(task.mUrl);
    }
}
