/*
 * Static helpers used around a file cache: extension lookup, host-suffix checks, hex SHA-1 digests
 * of files or streams, stream copying, the app's version code, zip extraction into a directory,
 * and recursive deletion. The hex encoder is shared: both SHA-1 methods feed their digest through
 * it, and it is public so the download code can reuse it. Zip extraction sends every entry name
 * through a private resolver that rejects paths outside the target directory before anything is
 * written for that entry. The methods share no state, and each call stands alone.
 */
package jp.valdefen.libs.inmem;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class InmemCacheUtil {
	private static final int BUF_SIZE = 1024;

	private static final String TAG = "InmemCacheUtil";

	/**
	 * デバッグログ出力（無効化されているため何も出力しません）
	 */
	public static void d( String tag, String msg ){
	}
	
	/**
	 * </p>
	 * ファイル名を指定して拡張子を返します<br>
	 * "."込みで返します<br>
	 * 見つからなかった場合は "" が返却されます<br>
	 * ファイル名が null の場合は null を返します<br>
	 * 
	 * </p>
	 * 
	 * @param cacheFileName ファイル名
	 * @return 見つかった場合は拡張子（.込み）、それ以外は ""
	 */
	public static String getExtension( String cacheFileName ){
		// A null name gives null rather than the empty string, so callers must handle the two
		// cases separately.
		if( cacheFileName == null )
			return null;

		String result;
		// Only the last dot counts, and the dot is kept: "a.tar.gz" gives ".gz", "file." gives
		// ".", and "readme" gives "".
		int lastDotPos = cacheFileName.lastIndexOf('.');
		if (lastDotPos != -1 ){
			result = cacheFileName.substring(lastDotPos);
        }else {
        	result = "";
        }
		return result;
	}
    
	/**
	 * ドメイン有効チェックをします
	 * 
	 * @param host チェックするドメイン文字列
	 * @return true : 有効 / false : 無効
	 */
	public static boolean isValidDomain( final String host ) {
		// TextUtils.isEmpty covers both null and "". Each suffix starts with a dot, so a subdomain
		// is required: "cdn.gs.example" passes but "gs.example" alone does not.
		if( !TextUtils.isEmpty(host)
				&&( host.endsWith(".gamestudio.example")
						|| host.endsWith(".gamestudio-co.example")
						|| host.endsWith(".gs.example")) ){
			return true;
		}
		return false;
	}
	
	/**
	 * バイト列をHEXに変換する
	 * 
	 * @param data
	 * @return
	 */
	public static String convertToHex(final byte[] data){
		final StringBuilder buf = new StringBuilder();
		for (byte b : data) {
			// The unsigned shift and mask give the high nibble even for negative bytes. For 0xAF
			// (-81), the first pass gives 10 ('a'). halfbyte is then reset to the low nibble, and
			// the second pass gives 15 ('f'), so each byte becomes two lower-case digits.
			int halfbyte = (b >>> 4) & 0x0F;
			// The post-increment test makes the do-while run exactly twice per byte.
			int two_halfs = 0;
			do {
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	/**
	 * ファイルのSHA-1を取得します
	 * 
	 * @param file チェックするファイル
	 * @return SHA-1のHEX文字列、失敗時は null
	 */
	public static String SHA1(final File file) {
		String result = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing file returns null before any stream exists, so the close below only runs
			// once fis is open.
			return result;
		}

		try {
			// Algorithm or encoding failures are logged and leave result null; the stream is
			// closed either way.
			result = SHA1(fis);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
			}
		}
		return result;
	}

	/**
	 * InputStreamのSHA-1を取得します
	 * 
	 * @param in チェックするInputStream
	 * @return SHA-1のHEX文字列、読み込み失敗時は null
	 */
	public static String SHA1(final InputStream in) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		String result = null;

		MessageDigest digester = MessageDigest.getInstance("SHA-1");
		byte[] bytes = new byte[256 * 2 * 8 + 2];
		int byteCount = 0;
		try {
			// The digest is fed only the bytes actually read on each pass. A read error returns
			// null instead of a partial hash.
			while ((byteCount = in.read(bytes)) > 0) {
				digester.update(bytes, 0, byteCount);
			}
		} catch (IOException e) {
			return result;
		}
		byte[] digest = digester.digest();
		// The 20 SHA-1 bytes become a 40-character hex string.
		result = convertToHex(digest);

		return result;
	}
    
	/**
	 * 和訳：InputStreamからOutpustStreamへのByte配列としてのデータの受け渡し.<br>
	 * 
	 * @param in Inputへのストリーム
	 * @param out OutputStreamへのストリーム
	 * @throws IOException
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		// Neither stream is flushed or closed here, so the caller owns both.
		byte[] buffer = new byte[2 * 1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
	
	/**
	 * versionCode を返します
	 * @param context
	 * @return
	 */
	public static int getVersionCode( Context context ){
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;
		int versionCode = 0;

		try {
			// Flag 0 asks for no extra package data. If the app's own package cannot be found, 0
			// is returned.
			packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e){
		}

		return versionCode;
	}
	
	/**
	 * zip圧縮されたストリームを指定したディレクトリに展開します
	 * @param baseDir : 展開先のディレクトリ
	 * @param is : 展開するzipファイル
	 * @throws IOException
	 */
	public static void inflateZip(final File baseDir, InputStream is) throws IOException {
		// Entries are handled in stream order. Any IOException, including one from the resolver,
		// stops extraction and leaves earlier files on disk. The finally closes the zip stream
		// and, through it, is.
		ZipInputStream zipInp = new ZipInputStream(new BufferedInputStream(is));
		try {
			while (true) {
				ZipEntry entry = zipInp.getNextEntry();
				if (entry == null) {
					break;
				}

				if (!entry.isDirectory()) {
					File outputFile = resolveZipEntry(baseDir, entry.getName());
					// Parent directories are created first because a file entry can come before
					// its directory entry, or without one.
					new File(outputFile.getParent()).mkdirs();
					// The CRC32 is accumulated over the bytes written, so it can be compared with
					// the entry's stored CRC after the copy.
					CheckedOutputStream out = new CheckedOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)), new CRC32());
					byte buf[] = new byte[1024];
					int totalSize = 0;

					try {
						while(true){
							int writeSize = zipInp.read(buf);

							if( writeSize == -1)
								break;

							totalSize += writeSize;
							out.write(buf, 0, writeSize);
						}
					} finally {
						out.close();
					}

					// Size and CRC mismatches are only logged; the extracted file is kept and
					// extraction goes on.
					if(entry.getSize() != totalSize){
						Log.d( TAG, entry.getName() + "\tSize:" + entry.getSize() + "\tCRC32:" + entry.getCrc() );
						Log.d( TAG, "size is wrong. totalSize = " + totalSize );
					}

					if(entry.getCrc() != out.getChecksum().getValue()){
						Log.d( TAG, entry.getName() + "\tSize:" + entry.getSize() + "\tCRC32:" + entry.getCrc() );
						Log.d( TAG, "checksum is wrong. getChecksum() = " + out.getChecksum().getValue());
					}

				} else {
					File dirs = resolveZipEntry(baseDir, entry.getName());
					dirs.mkdirs();
				}
				zipInp.closeEntry();
			}
		} finally {
			zipInp.close();
		}
	}

	/**
	 * zipエントリの展開先を返します（展開先ディレクトリの外を指す場合は例外）
	 * @param baseDir : 展開先のディレクトリ
	 * @param name : エントリ名
	 * @return 展開先のファイル
	 * @throws IOException
	 */
	private static File resolveZipEntry(final File baseDir, String name) throws IOException {
		File file = new File(baseDir, name);
		// Canonical paths resolve ".." and symbolic links before the comparison.
		String basePath = baseDir.getCanonicalPath();
		// Appending the separator stops a sibling such as "/data/cache2" from matching the base
		// "/data/cache". For example, base "/data/cache" with name "../x" canonicalizes to
		// "/data/x", which fails the prefix test and throws.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		String filePath = file.getCanonicalPath();
		// A name that resolves to the base itself, such as "./", is accepted.
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
			throw new IOException("zip entry is outside of the target directory: " + name);
		}
		return file;
	}
	
	/**
	 * 再帰的にフォルダを削除します
	 * @param fileOrDirectory
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		// Children are deleted depth-first before the directory itself, because File.delete
		// removes only empty directories; failed deletes are not reported.
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				if(!child.equals(".") && !child.equals("..")){
					deleteRecursive(child);
				}
			}
		}
		fileOrDirectory.delete();
	}

}
