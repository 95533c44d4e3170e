/*
 * Copies the files under the inmem asset folder into the matching private files directory, then
 * builds the version map from what is there. It reuses the parent controller's logic, but keeps
 * its own static version map and prefixes its download-flag keys. Asset files therefore never
 * collide with storage-side files of the same name.
 */
package jp.valdefen.libs.inmem;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * assets/inmem のファイルをプライベート領域（files/inmem）へコピーし、そこから読み込むコントローラ
 */
public class InmemCacheAssetController extends InmemCacheDataController {
    private static final String TAG = "InmemCacheAssetController";

    /**
     * 共有のフラグマップでストレージ側の同名ファイルと区別するための接頭辞
     */
    private static final String DOWNLOADFLAG_PREFIX = "private_";

    /**
     * Static, so every instance of this class shares one map, separate from any other subclass's
     * map.
     */
    private static HashMap<String, Integer> VERSION_MAP = new HashMap<String, Integer>();

    public InmemCacheAssetController(Context context) {
        super(context);
    }

    public static File getPrivateFileDir(Context context) {
        // Creates the directory on first use, so callers can write into it right away.
        File dir = new File(context.getFilesDir(), PRIVATE_FILE_DIR);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    @Override
    protected File getFilesDir() {
        return getPrivateFileDir(mContext);
    }

    @Override
    HashMap<String, Integer> getVersionMap() {
        return VERSION_MAP;
    }

    protected synchronized boolean setDownloadFlag(String file) {
        // The prefix is added in all three flag methods, so set, clear and check always use the
        // same key.
        return super.setDownloadFlag(DOWNLOADFLAG_PREFIX + file);
    }

    protected synchronized void clearDownloadFlag(String file) {
        super.clearDownloadFlag(DOWNLOADFLAG_PREFIX + file);
    }

    public boolean isSetDownloadFlag(String file) {
        return super.isSetDownloadFlag(DOWNLOADFLAG_PREFIX + file);
    }

    /**
     * assets/inmem のファイルをプライベート領域へコピーし、バージョンマップを作る
     *
     * @param overwriteEnabled 既にあるファイルも上書きする場合は true
     */
    public void copyAssetToPrivate(boolean overwriteEnabled) {
        File dir = getPrivateFileDir(mContext);
        AssetManager assets = mContext.getAssets();
        try {
            // Each asset is copied only if missing or overwriteEnabled is true; both streams close
            // in the finally block even when copying throws.
            String[] names = assets.list(PRIVATE_FILE_DIR);
            for (int i = 0; names != null && i < names.length; i++) {
                File target = new File(dir, names[i]);
                if (target.exists() && !overwriteEnabled) {
                    continue;
                }
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assets.open(PRIVATE_FILE_DIR + "/" + names[i]);
                    out = new FileOutputStream(target);
                    InmemCacheUtil.copyFile(in, out);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                }
            }
        } catch (IOException e) {
            // An IOException abandons the remaining files, but setupVersionMap still runs over
            // whatever the directory holds.
            Log.e(TAG, "copy from assets failed", e);
        }
        setupVersionMap(dir);
    }
}
