/*
 * Serves files from downloaded bundles kept as subdirectories of one cache directory, and reports
 * what is stored there. getCacheDirectory resolves that directory once per process and keeps it in
 * a static field, and every lookup builds paths from it. The read methods check that each resolved
 * path stays under its parent with isInside before opening, and return null instead of throwing
 * when a check or open fails. getBundleResourceList pairs the checksums from InmemBundleDLService
 * with a listing of each bundle directory, so callers see one JSON summary.
 */
package jp.valdefen.libs.inmem;

import android.content.Context;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InmemBundleController {

    private static final String TAG = "InmemBundleController";

    private Context mContext;
    private static File CACHE_DIR = null;

    public InmemBundleController(Context context) {
        mContext = context;
    }

	/**
	 * Returns null unless the bundle has a current checksum, the directory stays inside the cache
	 * directory and the file opens; the mime type and encoding come from the file extension, and
	 * the caller owns the returned stream.
	 */
	public InmemWebResourceData getCacheData(String bundleName, String fileName){
        InmemCacheDataController.FileType type;
        String cs = InmemBundleDLService.getCurrentChecksum(mContext, bundleName);

        if (cs == null) {
            return null;
        }

		InputStream is = null;

		File cacheDir = getCacheDirectory(mContext);
		File dir = new File(cacheDir, bundleName);
        if (!isInside(cacheDir, dir)) {
            return null;
        }
        
        is = getInputStreamFromFilename(dir, fileName);
        if (is != null) {
            String ext = InmemCacheUtil.getExtension(fileName);
            type = InmemCacheDataController.getFileType(ext);
            return new InmemWebResourceData(type.mMimeType, type.mEncoding, is);
        }
        return null;
    }

    public InputStream getInputStream(String bundleName, String fileName) {
        File cacheDir = getCacheDirectory(mContext);
        File dir = new File(cacheDir, bundleName);
        FileInputStream fis = null;
        try {
            File f = new File(dir, fileName);
            // Both checks are needed: the first keeps bundleName from leaving the cache directory,
            // the second keeps fileName from leaving the bundle directory.
            if (!isInside(cacheDir, dir) || !isInside(dir, f)) {
                return null;
            }
            // A missing file raises FileNotFoundException, a subclass of IOException, so it yields
            // null below.
            fis = new FileInputStream(f);
        } catch (IOException e) {
            fis = null;
        }
        return fis;
    }


    private InputStream getInputStreamFromFilename(File dir, String fileName) {
        InputStream inputStream = null;
        ParcelFileDescriptor p;
        // A null directory or an empty or null name returns null without touching the disk.
        if (dir != null && !TextUtils.isEmpty(fileName)) {
            File target = new File(dir, fileName);
            if (!isInside(dir, target)) {
                return null;
            }
            try {
                p = ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_READ_ONLY);
                // Closing this stream also closes the underlying descriptor.
                inputStream = new ParcelFileDescriptor.AutoCloseInputStream(p);
            } catch(IOException e) {
                inputStream = null;
            }
        }
        return inputStream;
    }

    /**
     * Paths are made canonical first, so ".." segments and symbolic links are resolved before
     * comparing; a target equal to base itself returns false because the prefix carries a trailing
     * separator.
     */
    private static boolean isInside(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // The separator stops a sibling sharing a name prefix from matching: with base
            // "/c/inmem", "/c/inmemX/a" fails, while "/c/inmem/a" passes.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Produces {"checksum":{bundle:value,...},"bundle":{dirName:[{file:length},...]}}, or "" if
     * the two top-level keys cannot be added; a failure on one entry only drops that entry.
     */
    public String getBundleResourceList(){

        JSONObject root=new JSONObject();

        JSONObject checksums=new JSONObject();
        JSONObject bundles=new JSONObject();
        try {
            root.put("checksum", checksums);
            root.put("bundle", bundles);

        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        Map<String, ?> currentChecksums = InmemBundleDLService.getAllCurrentChecksum(mContext);
        Set<String> keys = currentChecksums.keySet();
        for (String k : keys) {
            try {
                checksums.put(k, currentChecksums.get(k));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        File cacheDir = getCacheDirectory(mContext);

        // A null listing, such as when the directory cannot be read, is treated as empty, which
        // gives an empty "bundle" object.
        String[] fileNames = cacheDir.list();
        if (fileNames == null) {
            fileNames = new String[0];
        }
        for (String fn : fileNames) {

            if (fn.equals(".") || fn.equals("..")) {
                continue;
            }

            File f = new File(cacheDir, fn);

            // Only subdirectories count as bundles; plain files in the cache directory are left
            // out.
            if (f.isDirectory()) {

                JSONArray bundleFiles = new JSONArray();
                try {
                    bundles.put(fn, bundleFiles);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String[] dirs = f.list();

                for (String d : dirs) {

                    JSONObject fileEntry = new JSONObject();
                    try {
                        fileEntry.put(d, new File(f, d).length());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    bundleFiles.put(fileEntry);
                }
            }
        }

        Log.d(TAG, root.toString());
        return root.toString();
    }

	/**
	 * The first call fixes the directory for the process, so later calls ignore their context and
	 * reuse it.
	 */
	public static File getCacheDirectory(Context context) {

        if (CACHE_DIR == null) {

            String path = null;

            Method m;
            Object ret = null;

            try {
                // Looked up by reflection; any failure leaves ret null and falls through to the
                // path built by hand.
                m = context.getClass().getMethod("getExternalCacheDir");
                ret = m.invoke(context);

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
            // Builds the path under external storage, e.g. "/sdcard" becomes
            // "/sdcard/Android/data/<package>/cache", then "/inmem" is appended below.
            if(ret == null){
                path = Environment.getExternalStorageDirectory().getAbsolutePath();

                path += (path.endsWith("/") ? "" : "/");
                path += "Android/data/";
                path += context.getPackageName();
                path += "/cache";
            }
            else{
                path = ((File)ret).getAbsolutePath();
            }

            path += "/inmem";

            File f = new File(path);
            if(!f.isDirectory()){
                f.mkdirs();
            }

            CACHE_DIR = new File(path);
        }
        return CACHE_DIR;
	}

}
