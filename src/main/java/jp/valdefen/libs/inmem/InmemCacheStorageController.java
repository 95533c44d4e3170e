/*
 * Keeps versioned cache files in an "inmem2" directory under external storage, with a version map
 * and directory that are static and so shared by every instance in the process. Lookup, update and
 * version-map logic come from InmemCacheDataController; this class adds the directory choice and a
 * prefix on open flags. The downloader also calls getCacheDirectory, so reads and downloads use
 * the same directory.
 */
package jp.valdefen.libs.inmem;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class InmemCacheStorageController extends InmemCacheDataController {
    private static final String TAG = "InmemCacheStorageController";

    /**
     * Prepended to every flag key, so names opened here do not collide in the shared flag map with
     * the same names opened by other subclasses.
     */
    private static final String DOWNLOADFLAG_PREFIX = "storage_";

    /**
     * Computed once on first use and reused for every later context.
     */
    private static File CACHE_DIR = null;

    private static HashMap<String, Integer> VERSION_MAP = new HashMap<String, Integer>();

    public InmemCacheStorageController(Context context) {
        super(context);
    }

    @Override
    protected File getFilesDir() {
        return getCacheDirectory(mContext);
    }

    @Override
    HashMap<String, Integer> getVersionMap() {
        return VERSION_MAP;
    }

    protected synchronized boolean setDownloadFlag(String file) {
        // For "a-3.png" the flag key is "storage_a-3.png".
        return super.setDownloadFlag(DOWNLOADFLAG_PREFIX + file);
    }

    protected synchronized void clearDownloadFlag(String file) {
        super.clearDownloadFlag(DOWNLOADFLAG_PREFIX + file);
    }

    public boolean isSetDownloadFlag(String file) {
        return super.isSetDownloadFlag(DOWNLOADFLAG_PREFIX + file);
    }

    /**
     * ストレージ上のバージョンマッピングをセットアップする
     */
    public void setupVersionMap() {
        // バージョンのマッピングを設定する
        File dir = getCacheDirectory(mContext);
        setupVersionMap(dir);
    }

    public static File getCacheDirectory(Context context) {

        if (CACHE_DIR == null) {
            // getExternalCacheDirをリフレクションで呼び出す
            String path = null;
            Object obj = null;
            try {
                // getExternalCacheDir is called by reflection; any failure leaves obj null and
                // falls through to a path built by hand.
                Method getExternalCacheDir = context.getClass().getMethod("getExternalCacheDir");
                obj = getExternalCacheDir.invoke(context);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            if (obj != null) {
                File file = (File) obj;
                path = file.getAbsolutePath();
            } else {
                File extDir = Environment.getExternalStorageDirectory();
                path = extDir.getAbsolutePath();
                path += (path.endsWith("/") ? "" : "/");
                // A storage root of "/storage" and package "p" give
                // "/storage/Android/data/p/cache".
                path += "Android/data/" + context.getPackageName() + "/cache";
            }
            // The subdirectory is appended in both branches, and it is created when it is not
            // already a directory.
            path += "/inmem2";
            File targetDir = new File(path);
            if (!targetDir.isDirectory()) {
                targetDir.mkdirs();
            }
            CACHE_DIR = new File(path);
        }

        return CACHE_DIR;
    }
}
