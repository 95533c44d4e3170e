/*
 * Serves web resource requests from local caches. A URL is accepted only when its scheme starts
 * with "http", it has a usable extension and its host passes InmemCacheUtil.isValidDomain; its imv
 * or bundle query parameter then picks the source. A bundle name reads from InmemBundleController,
 * a positive version from external storage, and a negative version from the private directory. A
 * storage miss starts an asynchronous download through InmemCacheDLController with this object as
 * listener. The success callback then records the new version in the storage or private
 * controller, so later lookups find the file.
 */
package jp.valdefen.libs.inmem;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.github.droidfu.concurrent.BetterAsyncTask;

import java.io.InputStream;

public class InmemCacheController implements InmemImageRetrieveTaskCallback {
    private static final String TAG = "InmemCacheController";

    /**
     * The storage, private (asset) and download controllers serve getCacheData, while the bundle
     * controller serves bundle lookups and resource listing.
     */
    private InmemCacheStorageController mStorageController;
    private InmemCacheAssetController mAssetController;
    private InmemCacheDLController mDLController;
    private InmemBundleController mBundleController;

    public InmemCacheController(Context context) {
        mStorageController = new InmemCacheStorageController(context);
        mAssetController = new InmemCacheAssetController(context);
        mDLController = new InmemCacheDLController(context);
        mBundleController = new InmemBundleController(context);
    }

    /**
     * Accepts only a non-null URI that passes three checks: its scheme starts with "http", its
     * last path segment yields an extension accepted by isSupportedExtension, and its host passes
     * InmemCacheUtil.isValidDomain. Any failed step leaves the result false.
     */
    private boolean isValidUrlForCache(Uri uri) {
        boolean ret = false;
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme != null && scheme.startsWith("http")) {
                String last = uri.getLastPathSegment();
                String ext = InmemCacheUtil.getExtension(last);
                if (isSupportedExtension(ext)) {
                    String host = uri.getHost();
                    if (InmemCacheUtil.isValidDomain(host)) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    public String getBundleResourceList() {
        return mBundleController.getBundleResourceList();
    }

    public InputStream getBundleInputStream(String bundlepath, String filename) {
        return mBundleController.getInputStream(bundlepath, filename);
    }
    /**
     * キャッシュファイルのデータを取得する
     * URLがキャッシュ対象外かキャッシュファイルが存在しない場合はnullが返る
     *
     * @param url
     * @return
     */
    public InmemWebResourceData getCacheData(String url) {
        InmemWebResourceData wrr = null;
        Uri uri = Uri.parse(url);
        if (isValidUrlForCache(uri)) {
            InmemCacheVO targetVo = convertUrlToCacheVo(url);
            if (targetVo != null) {
                String last = uri.getLastPathSegment();
                // A bundle parameter wins over imv. Version 0 cannot reach these branches without
                // a bundle, because convertUrlToCacheVo returns null then, so the final else only
                // sees negative versions.
                if (targetVo.mBundleName != null) {
                    wrr = getCacheDataFromBundle(url, targetVo);
                } else if(0 < targetVo.mVersion) {
                    wrr = getCacheDataFromStorage(url, targetVo);
                } else {
                    // 負のバージョンはプライベート領域から読み込む
                    targetVo.mCacheFile = last;
                    // For imv=-3 the private lookup gets version 3; unlike storage, this path
                    // starts no download when the file is absent.
                    targetVo.mVersion *= -1;
                    wrr = getCacheDataFromPrivate(url, targetVo);
                }
                InmemCacheUtil.d(TAG, "WebResourceResponse = " + wrr);
            }
        }
        return wrr;
    }

    private InmemWebResourceData getCacheDataFromBundle(String url, InmemCacheVO targetVo) {
        InmemCacheUtil.d(TAG, "getCacheDataFromBundle url=" + url);
        return mBundleController.getCacheData(targetVo.mBundleName, targetVo.mCacheFile);
    }
    private InmemWebResourceData getCacheDataFromPrivate(String url, InmemCacheVO targetVo) {
        InmemCacheUtil.d(TAG, "getCacheDataFromPrivate url=" + url);
        return mAssetController.getCacheData(targetVo, null);
    }
    private InmemWebResourceData getCacheDataFromStorage(String url, InmemCacheVO targetVo) {
        InmemCacheUtil.d(TAG, "getCacheDataFromStorage url=" + url);
        InmemWebResourceData ret = mStorageController.getCacheData(targetVo, null);
        if (ret == null) {
            // キャッシュが無い場合は非同期でダウンロードする
            mDLController.doRetrieveCacheDataAsync(url, targetVo, this, false);
        }
        // On a miss the caller gets null at once while the download runs, so the first request for
        // an absent file is not served from cache. A later request succeeds once
        // onImageRetrieveSuccess has recorded the version. doRetrieveCacheDataAsync also rewrites
        // targetVo.mCacheFile to its versioned name.
        return ret;
    }

    @Override
    public void onImageRetrieveSuccess(InmemImageRetrieveTask task) {
        InmemCacheUtil.d(TAG, "onImageRetrieveSuccess: task = " + task.toString());
        // The task carries its own save-to-private setting, so the version goes to the controller
        // owning the directory the file was written to, even if other requests ran in between.
        if (task.isSaveToPrivate()) {
            mAssetController.update(task.getTargetVO());
        } else {
            mStorageController.update(task.getTargetVO());
        }
    }

    @Override
    public void onImageRetrieveFailed(InmemImageRetrieveTask task) {
        InmemCacheUtil.d(TAG, "onImageRetrieveFailed: task=" + task.toString());
        // nop
    }

    /**
     * query parameterからgetParameter
     * imv, bundle が対象
     * @param url
     * @return
     */
    private InmemCacheVO convertUrlToCacheVo(String url) {
        InmemCacheVO vo = null;
        Uri uri = Uri.parse(url);
        String inmverStr = null;
        int inmver = 0;
        try {
            // A missing imv makes Integer.valueOf(null) throw NumberFormatException, as does a
            // non-numeric value, so inmver stays 0 in both cases.
            inmverStr = uri.getQueryParameter("imv");
            inmver = Integer.valueOf(inmverStr);
        } catch(NumberFormatException e) {
            // ignore
        }

        String bundleName = null;
        try {
            bundleName = uri.getQueryParameter("bundle");
        } catch(Exception e) {
            // ignore
        }

        // A VO is built only for a nonzero version or a bundle name, using the last path segment
        // as its file; ".../img/a.png?imv=2" gives "a.png", version 2 and no bundle.
        if (inmver != 0 || bundleName != null) {
            String file = uri.getLastPathSegment();
            vo = new InmemCacheVO(file, inmver, null, bundleName);
        }
        return vo;
    }

    private boolean isSupportedExtension(String ext) {
        // getFileType falls back to a default type instead of returning null, so any non-null
        // extension is accepted here.
        return (ext != null &&  InmemCacheDataController.getFileType(ext) != null);
    }

    public void copyAssetFileToPrivate(boolean overwriteEnabled) {
        // After the copy, the storage version map is rebuilt from the files in the external cache
        // directory, which also removes older duplicate versions there.
        mAssetController.copyAssetToPrivate(overwriteEnabled);
        mStorageController.setupVersionMap();
    }

    public void listInmemFiles() {
        mAssetController.listInmemFiles();
        mStorageController.listInmemFiles();
    }

    public void deleteAll() {
        Log.d(TAG, "======= InmemCacheController: deleteAll =======");
        // Storage is cleared first; if its deleteAll throws, the private directory is left
        // untouched.
        mStorageController.deleteAll();
        mAssetController.deleteAll();
    }
    /**
     * ファイルを削除する非同期処理を実行します.
     * コールバックで実行が終了したかを受け取ることができます.
     * @param context
     * @param callback
     */
    public void deleteAllAsync(Context context, InmemDeleteAllAsyncCallback callback) {
        // The callback is set before execute so it is in place when the task finishes.
        InmemDeleteAllTask task = new InmemDeleteAllTask(context, this);
        task.setCallback(callback);
        task.execute();
    }

    public interface InmemDeleteAllAsyncCallback {
        public void onDeleteAllAsyncSuccess(InmemDeleteAllTask task);
        public void onDeleteAllAsyncFailed(InmemDeleteAllTask task, Exception e);
    }

    /**
     * Holds the controller whose deleteAll it runs and an optional callback. BetterAsyncTask calls
     * after when the background step returns normally and handleError with any exception it
     * throws.
     */
    public static class InmemDeleteAllTask extends BetterAsyncTask<Void, Void, Void> {

        InmemDeleteAllAsyncCallback mCallback = null;
        InmemCacheController mCacheController = null;
        public InmemDeleteAllTask(Context context, InmemCacheController controller) {
            super(context);
            mCacheController = controller;
        }

        public void setCallback(InmemDeleteAllAsyncCallback callback) {
            this.mCallback = callback;
        }

        @Override
        protected Void doCheckedInBackground(Context context, Void... params)
                throws Exception {
            mCacheController.deleteAll();
            return null;
        }

        @Override
        protected void after(Context context, Void result) {
            if (mCallback != null) {
                mCallback.onDeleteAllAsyncSuccess(this);
            }
        }

        @Override
        protected void handleError(Context context, Exception e) {
            if (mCallback != null) {
                mCallback.onDeleteAllAsyncFailed(this, e);
            }
        }
    }
}
