/*
 * Downloads a URL with an Apache HttpClient and writes the response body to the file named by the
 * value object's mCacheFile in a given directory. Redirects are followed, both timeouts are 10
 * seconds, and stored cookies go out as one Cookie header. Unless the instance saves privately,
 * the streamed bytes are also hashed with SHA-1 into mChecksum. retrieve returns true once a body
 * is fully written, and on failure it aborts the request and rethrows.
 */
package jp.valdefen.libs.inmem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 画像for Androidのネットワーク取得部
 * 
 */
public class InmemImageRetrieve {
	/** 接続タイムアウト（ミリ秒） */
	private static int CONNECT_TIMEOUT = 10000;
	/** 読み込みタイムアウト（ミリ秒） */
	private static int READ_TIMEOUT = 10000;
	
	/**
	 * Each entry is appended with a trailing semicolon: ["a=1", "b=2"] becomes "a=1;b=2;". Null
	 * sends no Cookie header.
	 */
	List<String> mCookies = null;

	/**
	 * When true, no digest is computed and retrieve sets mChecksum to null.
	 */
	private boolean mIsSaveToPrivate = false;
	
	public InmemImageRetrieve(boolean isSaveToPrivate) {
		mIsSaveToPrivate = isSaveToPrivate;
	}
	
	public void setCookies(List<String> cookies) {
		mCookies = cookies;
	}
	
	/**
	 * 画像をDLします（実体）
	 * 
	 * @param url
	 * @param targetVo
	 * @return
	 * @throws Exception
	 */
	public Boolean retrieve( String url, File dir, InmemCacheVO targetVo ) throws Exception{
		boolean result = false;
		File cacheFile = new File( dir, targetVo.mCacheFile );
		FileOutputStream fos = null;
		try {
			HttpClient httpclient = null;
			HttpGet httpGet = null;
			try {
				httpclient = new DefaultHttpClient();

				// リダイレクト設定をしてクライアントを作成
				httpclient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);
				HttpParams httpParams = httpclient.getParams();

				// タイムアウトとエージェントを設定
				HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT); // タイムアウトを設定
				HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT); // ソケットのタイムアウトを設定
				HttpProtocolParams.setUserAgent(httpParams, getUserAgent());

				httpGet = new HttpGet(url);

				if(mCookies != null) {
					StringBuilder cookieBuilder = new StringBuilder();
					for (String cookie : mCookies) {
						cookieBuilder.append(cookie);
						cookieBuilder.append(";");
					}
					httpGet.addHeader("Cookie", cookieBuilder.toString());
				}

				HttpResponse response = httpclient.execute(httpGet);
				if( response != null){
					HttpEntity resEntity = response.getEntity();
					if( resEntity != null){
						MessageDigest digester = null;
						if (!mIsSaveToPrivate) {
							digester = MessageDigest.getInstance("SHA-1");
						}
						byte[] buf = new byte[1024*4];

						int size = 0; //バイト単位で読み込んだ際の一時入れ物
						// The file is opened only once an entity exists; with no response or
						// entity, result stays false and nothing is written.
						fos = new FileOutputStream(cacheFile);

						InputStream iStream = resEntity.getContent();
						// Each chunk is written and hashed from the same buffer slice, so the
						// checksum covers exactly the bytes on disk.
						for (;;) {
							size = iStream.read(buf);
							if(-1 == size){
								break;
							}
							fos.write(buf, 0, size);
							if (digester != null) {
								digester.update(buf, 0, size);
							}
						}

						if (digester != null) {
							byte[] digest = digester.digest();
							targetVo.mChecksum = InmemCacheUtil.convertToHex(digest);
						}
						else {
							targetVo.mChecksum = null;
						}

						result = true;
					}
				}
			} catch (Exception ex) {
				// Aborting releases the connection before the exception is rethrown; the finally
				// still closes the file, which may then hold a partial body.
				if (httpGet != null) { httpGet.abort(); } // HttpGet解放
				throw (ex);
			}
		} finally {
			if( fos != null ){
				try{
					fos.close();
				} catch (IOException ignored) {
				}
			}
		}
		return result;
	}
	
	private static String getUserAgent() {
		//プラットフォームの決定
		return "Android";
	}
}
