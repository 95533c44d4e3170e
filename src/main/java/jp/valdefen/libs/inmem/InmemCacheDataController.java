/*
 * Base for cache controllers that read versioned files from one directory, keeping a map from base
 * file name to current version. Subclasses supply the directory and the map, while getFileInfo and
 * FileInfo convert between "name-V.ext" names and their parts. setupVersionMap builds the map from
 * files on disk, and update records a finished download, deleting the replaced version's file.
 * getCacheData opens the file for a VO's version as an InmemWebResourceData. A static flag map
 * shared by every subclass makes a second simultaneous open of the same name return null.
 */
package jp.valdefen.libs.inmem;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * データVOを保存管理するコントローラ基本クラス
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class InmemCacheDataController {
    private static final String TAG = "InmemCacheDataController";

    protected static final String PRIVATE_FILE_DIR = "inmem";
    protected static final String DEFAULT_ENCODING = null;
    protected static final String DEFAULT_MIMETYPE = "application/octet-stream";

    // 複数タスクからアクセスされるのを防ぐため
    private static HashMap<String, Boolean> DOWNLOAD_FLAG = new HashMap<String, Boolean>();

    /**
     * ファイルタイプとその属性を設定するマップ
     * アプリケーションで使用するファイルの属性をことなる場合は、こちらのバリューを上書きする.
     */
    public static HashMap<String, FileType> FILE_TYPE_MAP = new HashMap<String, FileType>() {
        {
            // Keys include the leading dot. The map is public and mutable, so an application can
            // add or replace types before lookups; encoding is null for the images and UTF-8 for
            // CSS.
            put(".png", new FileType(null, "image/png"));

            put(".jpg", new FileType(null, "image/jpeg"));
            put(".gif", new FileType(null, "image/gif"));

            put(".css", new FileType("UTF-8", "text/css"));
        }
    };

    /**
     * 与えられた拡張子からファイルタイプを取得する
     * 該当するタイプが見つからない場合は、デフォルトのファイルタイプが返ります。
     *
     * @param ext
     * @return 指定されたタイプが無い場合、デフォルトのFileType
     */
    public static FileType getFileType(String ext) {
        // An unknown or null extension gives a new default type, application/octet-stream with
        // null encoding, so callers never receive null.
        FileType t = FILE_TYPE_MAP.get(ext);
        if (t == null) {
            t = new FileType();
        }
        return t;
    }

    // Context
    protected Context mContext;

    /**
     * Constracter
     *
     * @param context
     */
    public InmemCacheDataController(Context context) {
        mContext = context;
    }

    /**
     * deleteAll, listInmemFiles, getInputStreamFromFilename and update all resolve file names
     * against this directory.
     */
    abstract protected File getFilesDir();

    public void deleteAll() {
        // Deletes only plain files directly in the directory, leaving subdirectories and their
        // contents. It then empties the version map so it matches the emptied directory.
        File filesDir = getFilesDir();

        if (filesDir != null) {
            File f[] = filesDir.listFiles();
            for (int i = 0; i < f.length; i++) {
                if (!f[i].equals(".") && !f[i].equals("..") && !f[i].isDirectory()) {
                    f[i].delete();
                }
            }
            clearVersionMap();
        }
    }

    public void listInmemFiles() {
        Log.d(TAG, "========== " + getClass() + ": VERSION_MAP =========");
        // Logs the version map first, then each directory entry with its size.
        HashMap<String, Integer> hmap = getVersionMap();
        Set<String> set = hmap.keySet();
        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            String key = it.next();
            Log.d(TAG, "filename = " + key + ", version = " + hmap.get(key));
        }

        Log.d(TAG, "========== " + getClass() + ": listInmemFile =========");
        File filesDir = getFilesDir();
        Log.d(TAG, "cacheDir=" + filesDir);
        String files[] = filesDir.list();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].equals(".") && !files[i].equals("..")) {
                Log.d(TAG, "file=" + files[i] + ", size=" + new File(filesDir, files[i]).length());
            }
        }
    }

    /**
     * The version helpers below tolerate a null map: reads give 0 and writes do nothing.
     */
    abstract HashMap<String, Integer> getVersionMap();

    public static class FileInfo {
        /**
         * mExt keeps its leading dot, or is empty when the name has none, so
         * getFilenameWithVersion joins the parts without adding one.
         */
        String mFilenameWithoutVer = null;
        String mExt = null;
        int mVersion = 1;

        public FileInfo(String filename, int version, String ext) {
            mFilenameWithoutVer = filename;
            mVersion = version;
            mExt = ext;
        }

        /**
         * Copied so the name of another version can be built without changing the original, as
         * setupVersionMap and update do.
         */
        public FileInfo(FileInfo src) {
            mFilenameWithoutVer = src.mFilenameWithoutVer;
            mVersion = src.mVersion;
            mExt = src.mExt;
        }

        public String toString() {
            return "[" + mFilenameWithoutVer + ", " + mExt + ", " + mVersion + "]";
        }

        public String getFilenameWithVersion() {
            // Name "a", version 3 and ".png" give "a-3.png"; an empty extension gives "a-3".
            return mFilenameWithoutVer + "-" + mVersion + mExt;
        }

    }

    /**
     * ファイル名からファイル情報を取得する.
     * [filename]-[V].[ext] の形式
     * バージョンはハイフンの後に数値を含むもの.
     * バージョンが含まれていない場合、1が返ります.
     *
     * @param filenameWithVersion
     * @return
     */
    public static FileInfo getFileInfo(String filenameWithVersion) {
        // Splits at the last dot, then at the last hyphen before it. "a-3.png" gives name "a",
        // version 3 and ".png"; "a.png" gives "a", 1 and ".png"; "a-3" gives "a", 3 and ""; null
        // gives null.
        FileInfo ret = null;
        if (filenameWithVersion != null) {
            String ext;
            int lastIndexOfHyphen = -1;
            int lastIndexOfDot = filenameWithVersion.lastIndexOf('.');
            if (lastIndexOfDot == -1) {
                lastIndexOfHyphen = filenameWithVersion.lastIndexOf('-');
                ext = "";
            } else {
                lastIndexOfHyphen = filenameWithVersion.substring(0, lastIndexOfDot).lastIndexOf('-');
                ext = filenameWithVersion.substring(lastIndexOfDot);
            }

            String filenameWithoutVer = null;
            int version = 1;

            try {
                if (lastIndexOfHyphen != -1) {
                    // -あり
                    if (lastIndexOfDot != -1) {
                        // The name is assigned before the number is parsed, so "my-icon.png" logs
                        // a NumberFormatException and keeps name "my" with version 1.
                        filenameWithoutVer = filenameWithVersion.substring(0, lastIndexOfHyphen);
                        version = Integer.parseInt(filenameWithVersion.substring(lastIndexOfHyphen + 1, lastIndexOfDot));
                    } else {
                        filenameWithoutVer = filenameWithVersion.substring(0, lastIndexOfHyphen);
                        version = Integer.parseInt(filenameWithVersion.substring(lastIndexOfHyphen + 1));
                    }
                } else {
                    if (lastIndexOfDot != -1) {
                        // -なし
                        filenameWithoutVer = filenameWithVersion.substring(0, lastIndexOfDot);
                    } else {
                        // .なし
                        filenameWithoutVer = filenameWithVersion;
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "filename=" + filenameWithVersion);
                e.printStackTrace();
            } catch (NumberFormatException e) {
                Log.e(TAG, "filename=" + filenameWithVersion);
                e.printStackTrace();
            }
            ret = new FileInfo(filenameWithoutVer, version, ext);
        }
        return ret;
    }

    /**
     * ptivateあるいはstorage上のファイルバージョンのマッピングを作成する.
     * dir以下のすべてのファイルを調べバージョンマップを作成する.
     * そのとき、ファイルが複数バージョン存在する場合、マップに含まれないバージョンのファイルはすべて削除される.
     *
     * @param dir
     */
    public void setupVersionMap(File dir) {
        // The first file found for a name sets its map entry. Each later file with that name is
        // compared with the entry and the older version is deleted. With map 3, "a-2.png" deletes
        // "a-2.png" and "a-5.png" deletes "a-3.png" and sets the map to 5. A missing or
        // unreadable directory does nothing.
        File[] filelist = dir.listFiles();
        if (filelist != null) {
            for (File file : filelist) {
                if (!file.isDirectory()) {
                    FileInfo fileInfo = getFileInfo(file.getName());
                    Log.d(TAG, "file=" + file);
                    if (fileInfo != null && fileInfo.mFilenameWithoutVer != null) {
                        int version = getVersion(fileInfo.mFilenameWithoutVer);
                        // A map value of 0 reads the same as no entry. A file saved as version 0
                        // therefore never causes a deletion, and the next file of that name
                        // replaces it in the map.
                        if (version == 0) {
                            setVersion(fileInfo.mFilenameWithoutVer, fileInfo.mVersion);
                        } else {
                            File deleteFile = null;
                            // Equal versions delete nothing, such as a name already recorded by an
                            // earlier run or by update.
                            if (fileInfo.mVersion < version) {
                                // ファイルのバージョンが古いのでファイルを削除する
                                deleteFile = file;
                            } else if (version < fileInfo.mVersion) {
                                // マップのバージョンが古いのでファイルを削除する
                                // FileInfoをコピーして、バージョンを上書きすればできる
                                FileInfo oldFileInfo = new FileInfo(fileInfo);
                                oldFileInfo.mVersion = version;
                                // The deleted file is named for the map's version in the same
                                // directory. It is built from the copy, so fileInfo keeps the
                                // newer version for setVersion below.
                                deleteFile = new File(dir, oldFileInfo.getFilenameWithVersion());
                                setVersion(fileInfo.mFilenameWithoutVer, fileInfo.mVersion);
                            }
                            if (deleteFile != null) {
                                deleteFile.delete();
                                Log.d(TAG, "[DELETE] " + deleteFile);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * VOのファイル名とバージョンからファイルを開き、InmemWebResourceDataを返す
     * ファイルが開けない場合はnullが返る
     *
     * @param vo
     * @param checkSum
     * @return
     */
    public InmemWebResourceData getCacheData(InmemCacheVO vo, String checkSum) {
        InmemWebResourceData ret = null;
        // The name is rebuilt with the VO's version, so "a.png" with version 3 opens "a-3.png" in
        // getFilesDir(); MIME type and encoding come from its extension via getFileType.
        String cacheFile = vo.mCacheFile;
        String ext = InmemCacheUtil.getExtension(cacheFile);
        FileInfo fi = getFileInfo(cacheFile);
        fi.mVersion = vo.mVersion;
        InputStream is = getInputStreamFromFilename(fi.getFilenameWithVersion());
        if (is == null) {
            ret = null;
        } else {
            // get FileType
            FileType ft = getFileType(ext);
            ret = new InmemWebResourceData(ft.mMimeType, ft.mEncoding, is);
        }
        return ret;
    }

    protected InputStream getInputStreamFromFilename(String fileName) {

        InputStream is = null;
        // A second thread opening the same name at the same moment gets null, which callers treat
        // like a missing file.
        if (!setDownloadFlag(fileName)) {
            InmemCacheUtil.d(TAG, ("Flag cannot set. assetFileName=" + fileName));
            return null;
        }

        try {
            ParcelFileDescriptor pfd =
                    ParcelFileDescriptor.open(new File(getFilesDir(), fileName),
                            ParcelFileDescriptor.MODE_READ_ONLY);
            is = new ParcelFileDescriptor.AutoCloseInputStream(pfd);

        } catch (IOException e) {
            // A missing or unreadable file returns null; the finally block still clears the flag.
            return null;
        } finally {
            // The flag covers only the open call. The returned stream is read after it is cleared,
            // and closing that stream closes the descriptor.
            clearDownloadFlag(fileName);
        }
        return is;
    }

    protected int getVersion(String fileNameWithoutVersion) {
        // 0 means the name has no entry or the map is null.
        int ver = 0;
        HashMap<String, Integer> map = getVersionMap();
        if (map != null) {
            Integer o = map.get(fileNameWithoutVersion);
            if (o != null) {
                ver = o.intValue();
            }
        }
        return ver;
    }

    protected void setVersion(String fileNameWithoutVersion, int version) {
        HashMap<String, Integer> map = getVersionMap();
        if (map != null) {
            map.put(fileNameWithoutVersion, version);
        }
    }

    protected void clearVersionMap() {
        HashMap<String, Integer> map = getVersionMap();
        if (map != null) {
            map.clear();
        }
    }

    /**
     * ImageRetrieveの終了時に呼び出し、バージョンを上書きする
     *
     * @param vo
     */
    public void update(InmemCacheVO vo) {
        // vo.mCacheFile is the versioned name set by the downloader and is parsed back to its base
        // name, so "a-5.png" with version 5 is keyed as "a". The file for another version previously
        // in the map is deleted before the new version is recorded.
        FileInfo fiInfo = getFileInfo(vo.mCacheFile);
        fiInfo.mVersion = vo.mVersion;

        // update version
        int mapVersion = getVersion(fiInfo.mFilenameWithoutVer);

        // マップ上の旧バージョンのファイルを削除
        if (mapVersion != 0 && mapVersion != fiInfo.mVersion) {
            FileInfo deleteFI = new FileInfo(fiInfo);
            deleteFI.mVersion = mapVersion;
            File deleteFile = new File(getFilesDir(), deleteFI.getFilenameWithVersion());
            deleteFile.delete();
        }
        // Deletion is skipped when there is no entry or the map already holds this version, so
        // re-downloading the current version keeps its file; the version is recorded either way.
        setVersion(fiInfo.mFilenameWithoutVer, fiInfo.mVersion);
    }

    protected synchronized boolean setDownloadFlag(String file) {
        boolean ret;
        // The method lock is per instance, so the lock on the shared static map is what stops two
        // controllers from both setting the same key.
        synchronized (DOWNLOAD_FLAG) {
            if (isSetDownloadFlag(file)) {
                ret = false;
            } else {
                DOWNLOAD_FLAG.put(file, Boolean.TRUE);
                ret = true;
            }
        }
        return ret;
    }

    protected synchronized void clearDownloadFlag(String file) {
        synchronized (DOWNLOAD_FLAG) {
            DOWNLOAD_FLAG.remove(file);
        }
    }

    public boolean isSetDownloadFlag(String file) {
        synchronized (DOWNLOAD_FLAG) {
            Boolean b = DOWNLOAD_FLAG.get(file);
            return (b != null && b != false);
        }
    }

    /**
     * ファイルタイプ
     * InmemWebResourceDataに渡すエンコーディングとMimeTypeを格納する.
     *
     */
    public static class FileType {
        /**
         * Defaults match the no-argument constructor, and getCacheData passes both values straight
         * into InmemWebResourceData.
         */
        public String mEncoding = DEFAULT_ENCODING;
        public String mMimeType = DEFAULT_MIMETYPE;
        public FileType() {
            this(DEFAULT_ENCODING, DEFAULT_MIMETYPE);
        }

        public FileType(String encoding, String mimeType) {
            mEncoding = encoding;
            mMimeType = mimeType;
        }
    }
}
