/*
 * Keeps a local cache of resource bundles in step with a server, as an IntentService that handles
 * queued requests one at a time on a worker thread. A download request carries the URL of a
 * bundle's checksum list (a .txt file) whose "key" query parameter is that list's SHA-1. The list
 * is fetched again only when the key differs from the one stored in SharedPreferences, and it is
 * then parsed as a JSON object that maps file paths to SHA-1s. If the bundle directory does not
 * exist yet, a zip of the whole bundle is fetched and unpacked; otherwise each file whose stored
 * checksum differs is fetched on its own, and top-level files missing from the list are removed. A
 * single preferences file stores checksums under the bundle name for lists and under "bundle/file"
 * for files, and delete requests clear both the files and those keys.
 */
package jp.valdefen.libs.inmem;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class InmemBundleDLService extends IntentService {

	/**
	 * Request codes are sent under INTENT_KEY_REQUEST_CODE; onHandleIntent ignores a missing code
	 * (read as 0) and any other value.
	 */
	public static final int REQUEST_DL_BUNDLE = 1;
	public static final int REQUEST_DELETE_BUNDLE = 2;
	public static final int REQUEST_DELETEALL_BUNDLE = 3;
	public static final int RESULT_CANCELLED = 0;
	public static final int RESULT_OK = 1;

	/**
	 * onHandleIntent reads a ResultReceiver under this key and hands it to the handlers, which may
	 * get null; the start helpers below never put one.
	 */
	public static final String INTENT_KEY_RESULT_RECEIVER = "resultreceiver";
	public static final String INTENT_KEY_REQUEST_CODE = "req";
	public static final String INTENT_KEY_BUNDLE = "bundle";

	/**
	 * Keys inside the nested Bundle; the handlers here read only URL, DIR and BUNDLENAME.
	 */
	public static final String BUNDLE_KEY_URL = "url";
	public static final String BUNDLE_KEY_DIR = "dir";
	public static final String BUNDLE_KEY_CHECKSUM = "checksum";
	public static final String BUNDLE_KEY_CURRENT_CHECKSUM = "curchecksum";
	public static final String BUNDLE_KEY_BUNDLENAME = "bundlename";
	public static final String BUNDLE_KEY_REQUESTCODE = "requestcode";

	/**
	 * One preferences file holds list checksums keyed by bundle name and file checksums keyed by
	 * "bundle/file" (see generatePrefKey).
	 */
	private static final String PREF_NAME = "bundlechecksum";
	private static final String TAG = "InmemBundleDLService";

	// Connection timeout in ms
	private static int CONNECT_TIMEOUT = 10000;
	// Read timeout in ms
	private static int READ_TIMEOUT = 120000;


	/**
	 * When non-null, each entry is followed by ";" and the joined string is sent as the Cookie
	 * header of every download.
	 */
	List<String> mCookies = null;

	/**
	 * Both are reset at the start of each download request and read later by downloadZipResource
	 * and inflateZip, so they describe the request currently being handled.
	 */
	private File mDir;
	private String mUrl;

	/**
	 * Shared by all instances and created once, on first use, in getSharedPreference(Context);
	 * later contexts are not used to create it.
	 */
	private static SharedPreferences prefs;

	/**
	 * Forwards results to a Receiver that is set after construction; results that arrive while no
	 * Receiver is set are dropped.
	 */
	public static class BundleDLResultReceiver extends ResultReceiver {

		private Receiver mReceiver;

		public interface Receiver {
			public void onReceiveResult(int resultCode, final Bundle resultData);
		}

		public BundleDLResultReceiver(final Handler handler) {
			super(handler);
		}

		public void setReceiver(final Receiver receiver) {
			this.mReceiver = receiver;
		}

		@Override
		protected void onReceiveResult(final int resultCode, final Bundle resultData) {
			if (mReceiver != null) {
				mReceiver.onReceiveResult(resultCode, resultData);
			}
		}
	}

	/**
	 * Only checks that the URL has a non-empty last path segment, e.g. "foo.txt" for
	 * ".../a/foo.txt?key=k"; the service itself later demands the ".txt" ending and the key. The
	 * cache directory path goes along so the service does not need to work it out again.
	 */
	public static void startBundleDL(final Context context, final String catchbundleurl) {

		// If any invalid parameter is detected, then the request was ignored.

		if (!TextUtils.isEmpty(catchbundleurl)) {

			// Take bundlename from given url
			final Uri uri = Uri.parse(catchbundleurl);
			final String bundleName = uri.getLastPathSegment();

			if (!TextUtils.isEmpty(bundleName)) {
				final Bundle dlBundle = new Bundle();
				dlBundle.putString(BUNDLE_KEY_URL, catchbundleurl);
				dlBundle.putString(BUNDLE_KEY_DIR, InmemBundleController.getCacheDirectory(context).getAbsolutePath());
				final Intent i = new Intent(context, InmemBundleDLService.class);
				i.putExtra(INTENT_KEY_REQUEST_CODE, REQUEST_DL_BUNDLE);
				i.putExtra(INTENT_KEY_BUNDLE, dlBundle);
				context.startService(i);
			}
		}
	}

	/**
	 * Queues removal of one bundle's files and checksum keys; an empty name queues nothing.
	 */
	public static void startDeleteBundle(final Context context, final String bundlename) {
		// If any invalid parameter is detected, then the request was ignored.
		if (!TextUtils.isEmpty(bundlename)) {
			final Bundle dlBundle = new Bundle();
			dlBundle.putString(BUNDLE_KEY_BUNDLENAME, bundlename);
			final Intent i = new Intent(context, InmemBundleDLService.class);
			i.putExtra(INTENT_KEY_REQUEST_CODE, REQUEST_DELETE_BUNDLE);
			i.putExtra(INTENT_KEY_BUNDLE, dlBundle);
			context.startService(i);
		}
	}

	/**
	 * Carries no nested Bundle, because the delete-all handler needs no parameters.
	 */
	public static void startDeleteAllBundle(final Context context) {
		final Intent i = new Intent(context, InmemBundleDLService.class);
		i.putExtra(INTENT_KEY_REQUEST_CODE, REQUEST_DELETEALL_BUNDLE);
		context.startService(i);
	}

	/**
	 * The no-argument constructor is the one Android uses to create the service from its manifest
	 * declaration.
	 */
	public InmemBundleDLService() {
		super("InmemBundleDLService");

	}

	public InmemBundleDLService(final String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// May be null; the start helpers in this class never set it.
		final ResultReceiver rr = intent.getParcelableExtra(INTENT_KEY_RESULT_RECEIVER);
		final int reqCode = intent.getIntExtra(INTENT_KEY_REQUEST_CODE, 0);
		if (reqCode == REQUEST_DL_BUNDLE) {
			handleBundleDLRequest(intent, rr);
		} else if (reqCode == REQUEST_DELETE_BUNDLE) {
			handleBundleDeleteRequest(intent, rr);
		} else if (reqCode == REQUEST_DELETEALL_BUNDLE) {
			handleBundleDeleteAllRequest(intent, rr);
		}
	}

	/**
	 * Each failed precondition below logs and returns without contacting the receiver, and leaves
	 * the stored checksums unchanged.
	 */
	protected void handleBundleDLRequest(final Intent intent, final ResultReceiver receiver) {

		final Bundle bundlePackage = intent.getBundleExtra(INTENT_KEY_BUNDLE);
		if (null == bundlePackage) return;

		mUrl = bundlePackage.getString(BUNDLE_KEY_URL);

		if (mUrl == null) {
			Log.e(TAG, "Error: mUrl = " + mUrl);
			return;
		}

		final String dir = bundlePackage.getString(BUNDLE_KEY_DIR);
		if (dir == null) {
			Log.e(TAG, "Error: dir = " + dir);
			return;
		}

		mDir = new File(dir);
		if (! mDir.isDirectory()) {
			mDir.mkdirs();
		}

		// Netloc validation.
		final Uri uri = Uri.parse(mUrl);
		if (uri == null) {
			Log.e(TAG, "Uri.parse was failed. mUrl = " + mUrl);
			return;
		}

		final String host = uri.getHost();
		// The host must pass InmemCacheUtil.isValidDomain before any network request is made.
		if (! InmemCacheUtil.isValidDomain(host)) {
			Log.e(TAG, "Host is invalid. mUrl = " + mUrl);
			return;
		}

		// Extract some informations from the requested url.
		final String sha1CheckSum = uri.getQueryParameter("key");
		if (sha1CheckSum == null) {
			Log.e(TAG, "key not found. mUrl = " + mUrl);
			return;
		}

		// Fetch checksum list file.
		final String fileToSave = uri.getLastPathSegment();
		if (TextUtils.isEmpty(fileToSave)) {
			Log.e(TAG, "fileToSave is null.");
			return;
		}
		if (!fileToSave.endsWith(".txt")) {
			Log.e(TAG, "fileToSave is not .txt.");
			return;
		}

		// Removes the four characters of ".txt", e.g. "foo.txt" becomes bundle name "foo", which
		// names both the preference key and the subdirectory.
		final String bundleName = fileToSave.substring(0, fileToSave.length() - 4);
		final File checksumFile = new File(mDir, fileToSave);

		// Current checksum of checksumlist
		final String currentChecksum = getCurrentChecksum(bundleName);

		// if checksum has been modified, download checksum list.
		if (! sha1CheckSum.equals(currentChecksum)) {
			Log.d(TAG, "Checksum is not the same. Download checksum list file.");
			// On mismatch or failure downloadResource deletes the file and returns false; the
			// stored checksum stays as it was, so a later request tries again.
			final boolean valCheckSum = downloadResource(checksumFile, sha1CheckSum, mUrl);

			if (!valCheckSum) {
				return;
			}
			// The checksum is stored only after the downloaded bytes hash to it.
			updateChecksum(bundleName, sha1CheckSum);
		}

		// Parse checksum list file.
		final HashMap<String, String> checksumMap = parseChecksumList(checksumFile);

		// checksum list file is broken.
		if (checksumMap == null) {
			// Removing the stored checksum as well makes the next request download the list again
			// instead of reading the broken copy.
			checksumFile.delete();
			removeChecksum(bundleName);
			return;
		}


		// Build url for downloading resource.
		String baseUrl = mUrl;

		int pos = mUrl.indexOf("?");

		if (pos != -1) {
			baseUrl = baseUrl.substring(0, pos);
		}

		pos = baseUrl.lastIndexOf('/');
		if (pos != -1) {
			baseUrl = baseUrl.substring(0, pos + 1);
		}

		// A missing bundle directory means a first install, so one zip is fetched; after that,
		// only changed files are fetched one by one.
		final File bundleDir = new File(mDir, bundleName);
		if (! bundleDir.isDirectory()) {
			downloadZipResource(bundleName, baseUrl, checksumMap, sha1CheckSum);
		} else {
			// resource files are downloaded one by one.
			downloadIfChecksumModified(bundleName, baseUrl, checksumMap, bundleDir);
		}
	}

	private boolean downloadZipResource(
			final String bundleName, 
			final String baseUrl, 
			final HashMap<String, String> checksumMap,
			final String sha1OfTxtFile) {
		final String zipFileName = bundleName + ".zip";
		final String url = baseUrl + zipFileName + "?key=" + sha1OfTxtFile;
		final File zipFileToDownload = new File(mDir, zipFileName);
		final boolean result = downloadResource(zipFileToDownload, null, url);

		if (result) {
			// Unpacks into mDir, not into the bundle directory, so only entries under
			// "bundleName/" end up where the loop below looks for them. The zip is deleted whether
			// or not unpacking succeeded.
			inflateZip(zipFileToDownload);
			zipFileToDownload.delete();


			final Set<String> fileNameList = checksumMap.keySet();
			final File dir = new File(mDir, bundleName);
			for (final String fileName : fileNameList) {

				final String fileChecksum = checksumMap.get(fileName);
				final File file = new File(dir, fileName);
				// Canonical-path check rejects list entries such as "../x" that would resolve
				// outside the bundle directory.
				if (!isInsideDirectory(dir, file)) {
					Log.e(TAG, "Invalid file name. bundle:" + bundleName + ", fileName:" + fileName);
					continue;
				}
				final String sha1 = InmemCacheUtil.SHA1(file);
				// A missing file (SHA1 returns null) or a wrong hash deletes the file and drops
				// its key; the per-file pass on a later request then sees an empty checksum and
				// downloads it.
				if (null == sha1 || !sha1.equals(fileChecksum)) {
					Log.d(TAG,"Wrong checksum. delete. bundle:" + bundleName + ", fileName:" + fileName + ", sha1=" + sha1 + ", fileChecksum=" + fileChecksum);
					file.delete();
					removeFileChecksum(bundleName, fileName);
				} else {
					updateFileChecksum(bundleName, fileName, fileChecksum);
				}
			}
		} else {
			Log.d(TAG, "");
		}
		return result;
	}

	/**
	 * Removes stale files first, then downloads each listed file whose stored checksum is empty or
	 * differs from the list.
	 */
	private boolean downloadIfChecksumModified(final String bundleName, final String baseUrl, final HashMap<String, String> checksumMap, final File dir) {

		final Set<String> fileNameList = checksumMap.keySet();

		// delete no longer needed files.
		final File[] resFiles = dir.listFiles();

		for (final File resourcefile: resFiles) {
			if (resourcefile.isFile()) {
				final String resFilename = resourcefile.getName();

				if (! checksumMap.containsKey(resFilename)) {
					Log.d(TAG, resFilename + " is not needed any more. to be deleted.");
					resourcefile.delete();
					removeFileChecksum(bundleName, resFilename);
				}
			}
		}

		// download if checksum has been modified.
		for (final String fileName : fileNameList) {

			final String fileChecksum = checksumMap.get(fileName);
			final String currentFileChecksum = getCurrentFileChecksum(bundleName, fileName);

			if (TextUtils.isEmpty(currentFileChecksum) || !currentFileChecksum.equals(fileChecksum)) {
				final File fileToDownload = new File(dir, fileName);
				if (!isInsideDirectory(dir, fileToDownload)) {
					Log.e(TAG, "Invalid file name. bundle:" + bundleName + ", fileName:" + fileName);
					continue;
				}
				final String urlToDownload = baseUrl + bundleName + "/" + fileName + "?key=" + fileChecksum;
				// Creates intermediate directories for nested paths such as "img/a.png" before the
				// file is opened for writing.
				fileToDownload.getParentFile().mkdirs();
				final boolean result = downloadResource(fileToDownload, fileChecksum, urlToDownload);
				if (result) {
					updateFileChecksum(bundleName, fileName, fileChecksum);
				} else {
					// A failed or mismatched download drops the key, so the file counts as changed
					// on the next request.
					removeFileChecksum(bundleName, fileName);
				}
			} else {
				Log.d(TAG,"Same checksum. Not download. bundle:" + bundleName + ", fileName:" + fileName + ", checksum=" + fileChecksum + ", currentChecksum=" + currentFileChecksum);
			}
		}

		// Always returns true, even when some files failed.
		return true;
	}



	private void handleBundleDeleteRequest(final Intent intent, final ResultReceiver receiver) {
		final Bundle bundlePackage = intent.getBundleExtra(INTENT_KEY_BUNDLE);
		if (null == bundlePackage) return;

		final String bundleName = bundlePackage.getString(BUNDLE_KEY_BUNDLENAME);
		if (!TextUtils.isEmpty(bundleName)) {
			deleteBundle(bundleName);
		}
	}

	private void handleBundleDeleteAllRequest(final Intent intent, final ResultReceiver receiver) {
		deleteAllBundle();
	}

	private void deleteBundle(final String bundleName) {
		deleteBundle(bundleName, null);
	}

	/**
	 * When the caller passes an editor, the caller must commit it; with null, this method creates
	 * and commits its own. Files are deleted before the keys, which are the bundle's own key plus
	 * every key starting with "bundle/".
	 */
	private void deleteBundle(final String bundleName, Editor editor) {

		boolean isCommit = false;
		final SharedPreferences prefs = getSharedPreference();
		if (editor == null) {
			isCommit = true;
			editor = prefs.edit();
		}

		// delete resource files.
		deleteBundleFiles(bundleName);

		// delete checksum preference.
		editor.remove(bundleName);

		// delete all file checksum preference.
		final Map<String, ?> allprefs = prefs.getAll();
		final Set<String> keys = allprefs.keySet();
		final String keyPrefix = bundleName + "/";

		for (final String key : keys) {
			if (key.startsWith(keyPrefix)) {
				editor.remove(key);
			}
		}

		if (isCommit) {
			editor.commit();
		}
	}

	/**
	 * Resolves the directory through InmemBundleController rather than mDir, so deletion also
	 * works when no download has run in this instance.
	 */
	private void deleteBundleFiles(final String bundleName) {
		final File dir = InmemBundleController.getCacheDirectory(getApplicationContext());

		// Delete checksum list file.
		final File txt = new File(dir, bundleName + ".txt");
		txt.delete();

		// Delete resource files.
		final File bundleDir = new File(dir, bundleName);
		InmemCacheUtil.deleteRecursive(bundleDir);
	}

	/**
	 * delete all resources downloaded.
	 */
	public synchronized void deleteAllBundle() {
		final SharedPreferences pref = getSharedPreference();
		final Map<String, ?> allvalue = pref.getAll();

		if (allvalue == null) {
			return;
		}
		// Delete all bundles.
		final Set<String> bundles = allvalue.keySet();
		for (final String bundle : bundles) {
			deleteBundle(bundle, null);
		}

		// delete all remaining value
		final Editor editor = pref.edit();
		editor.clear().commit();
	}

	/**
	 * Example: ("foo", "img/a.png") gives "foo/img/a.png"; deleteBundle depends on this "bundle/"
	 * prefix.
	 */
	private static String generatePrefKey(final String bundleName, final String fileName) {
		return bundleName + "/" + fileName;
	}

	/**
	 * get SharedPreferences
	 * @param context
	 * @return SharedPreferences
	 */
	public static synchronized SharedPreferences getSharedPreference(final Context context) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		}
		return prefs;
	}

	/**
	 * get all checksums stored in preference.
	 * @param context
	 * @return map of preference keys and checksums
	 */
	public static Map<String, ?> getAllCurrentChecksum(final Context context) {
		final SharedPreferences prefs = getSharedPreference(context);
		return prefs.getAll();
	}

	/**
	 * get checksum from preference
	 * @param context
	 * @param bundleName
	 */
	public static String getCurrentChecksum(final Context context, final String bundleName) {
		final SharedPreferences prefs = getSharedPreference(context);
		return prefs.getString(bundleName, null);
	}

	/**
	 * get file checksum from preference
	 * @param context
	 * @param bundleName
	 * @param filename
	 */
	public static String getCurrentFileChecksum(final Context context, final String bundleName, final String filename) {
		final SharedPreferences prefs = getSharedPreference(context);
		return prefs.getString(generatePrefKey(bundleName, filename), null);
	}

	private SharedPreferences getSharedPreference() {
		return getSharedPreference(getApplicationContext());
	}

	/**
	 * update checksum in preference
	 * @param bundlename
	 * @param checksum
	 */
	synchronized private boolean updateChecksum(final String bundlename, final String checksum) {
		final SharedPreferences prefs = getSharedPreference();
		return prefs.edit().putString(bundlename, checksum).commit();
	}

	private String getCurrentChecksum(final String bundlename) {
		final SharedPreferences prefs = getSharedPreference();
		return prefs.getString(bundlename, null);
	}

	synchronized private boolean removeChecksum(final String bundlename) {
		final SharedPreferences prefs = getSharedPreference();
		return prefs.edit().remove(bundlename).commit();
	}

	synchronized private boolean updateFileChecksum(final String bundlename, final String filename, final String checksum) {
		final SharedPreferences prefs = getSharedPreference();
		return prefs.edit().putString(generatePrefKey(bundlename, filename), checksum)
				.commit();
	}

	synchronized private boolean removeFileChecksum(final String bundlename, final String filename) {
		final SharedPreferences prefs = getSharedPreference();
		return prefs.edit().remove(generatePrefKey(bundlename, filename)).commit();
	}

	private String getCurrentFileChecksum(final String bundlename, final String filename) {
		final SharedPreferences prefs = getSharedPreference();
		return prefs.getString(generatePrefKey(bundlename, filename), null);
	}

	/**
	 * Returns false on a null argument or any I/O error; entries are written relative to mDir.
	 */
	private boolean inflateZip(final File fileToSave) {

		boolean result = false;

		if (fileToSave == null) {
			Log.e(TAG, "deflateZip: fileToSave is null.");
		} else {
			try {
				InmemCacheUtil.inflateZip(mDir, new FileInputStream(fileToSave));
				result = true;
			} catch (final FileNotFoundException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Builds a new HttpClient for each call, follows redirects, and streams the body to the file
	 * while feeding a SHA-1 digest. The result is true only for a 200 response that has an entity
	 * and, when a checksum is given, whose hex digest equals it exactly. Any exception leaves the
	 * result false.
	 */
	private boolean downloadResource(final File fileToSave, final String sha1CheckSum, final String url) {

		boolean result = false;

		if (fileToSave == null) {
			Log.e(TAG, "downloadResource: fileToSave is null.");
		} else {
			HttpGet get = null;
			FileOutputStream fOut = null;
			try {
				final HttpClient httpclient = new DefaultHttpClient();
				httpclient.getParams().setBooleanParameter(
						ClientPNames.HANDLE_REDIRECTS, true);

				final HttpParams httpParams = httpclient.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT);
				HttpProtocolParams.setUserAgent(httpParams, getUserAgent());

				get = new HttpGet(url);

				// Got cookies?
				if (mCookies != null) {
					final StringBuilder sbCookieValue = new StringBuilder();
					for (final String cookieline : mCookies) {
						sbCookieValue.append(cookieline).append(";");
					}

					get.addHeader("Cookie", sbCookieValue.toString());
				}

				final HttpResponse response = httpclient.execute(get);
				final StatusLine status = response.getStatusLine();
				final int sc = status.getStatusCode();

				// Any status other than 200 leaves the result false, so the file is deleted below.
				if (sc == HttpStatus.SC_OK && response != null) {

					final HttpEntity entity = response.getEntity();

					if (entity != null) {
						final MessageDigest digest = MessageDigest.getInstance("SHA-1");

						byte[] buffer = new byte[1024 * 4];
						fOut = new FileOutputStream(fileToSave);
						final InputStream iStream = entity.getContent();

						while (true) {
							final int size = iStream.read(buffer);
							if (-1 == size) {
								break;
							}
							fOut.write(buffer, 0, size);

							if (null != digest) {
								digest.update(buffer, 0, size);
							}
						}

						buffer = null;
						final byte[] digestBytes = digest.digest();
						final String calculatedCheckSum = InmemCacheUtil.convertToHex(digestBytes);

						// A null expected checksum, used for the zip, accepts any body that was
						// read fully.
						if (sha1CheckSum != null) {
							result = sha1CheckSum.equals(calculatedCheckSum);
						} else {
							result = true;
						}
					}
				}
				httpclient.getConnectionManager().shutdown();
			} catch (final Exception e) {
				if (get != null) get.abort();
			} finally {
				if (fOut != null) {
					try {
						fOut.close();
					} catch (final IOException e) {
						;
					}
				}
			}

			// A false result removes the partial or mismatched file, so no unverified copy
			// remains.
			if (!result) {
				Log.d(TAG, "Checksum is not the same. " + fileToSave.toString() + " is deleted.");
				fileToSave.delete();
			}
		}
		return result;
	}

	/**
	 * Reads the whole file and parses it as one JSON object of path to checksum. Returns null on
	 * read failure or invalid JSON; "{}" gives an empty map, which makes the caller delete every
	 * top-level file.
	 */
	private HashMap<String, String> parseChecksumList(final File checksumFile){
		HashMap<String, String> checksumList = null;
		final ByteArrayOutputStream strbuf = new ByteArrayOutputStream();
		FileInputStream fis = null;
		try{
			fis = new FileInputStream(checksumFile);
			final byte[] buffer = new byte[1024];
			int size;
			while (-1 != (size = fis.read(buffer))) {
				strbuf.write(buffer, 0, size);
			}

		}catch(final FileNotFoundException e){
			e.printStackTrace();
			return checksumList;
		}catch(final IOException e){
			return checksumList;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (final Exception e) {
					; // Ignored
				}
			}
		}

		checksumList = new HashMap<String, String>();
		try{
			// The bytes are decoded with the platform's default charset.
			final JSONObject json = new JSONObject(strbuf.toString());
			final Iterator<?> iterator = json.keys();
			while(iterator.hasNext()){
				final String path = (String)iterator.next();
				final String checksum = json.getString(path);
				checksumList.put(path, checksum);
			}
		}catch(final JSONException e){
			checksumList = null;
		}
		return checksumList;
	}

	/**
	 * Sent as the User-Agent header of every download.
	 */
	private static String getUserAgent() {
		return "Android";
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, and the trailing separator keeps "/c/foo"
	 * from accepting "/c/foobar/x". Any I/O error counts as outside.
	 */
	private static boolean isInsideDirectory(final File dir, final File file) {
		try {
			final String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (final IOException e) {
			return false;
		}
	}
}
