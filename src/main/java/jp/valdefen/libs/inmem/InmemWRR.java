/*
 * Builds WebResourceResponse objects, either from an InmemWebResourceData holder or from its three
 * parts, passing mime type, encoding and stream through unchanged.
 */
package jp.valdefen.libs.inmem;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebResourceResponse;

import java.io.InputStream;

/**
 * API 11 未満の実機では WebResourceResponse がないため、11以上でのみ呼び出すように
 * してコールをこのクラスへ分離
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class InmemWRR {
	public static WebResourceResponse createWebResourceResponse(InmemWebResourceData data) {
		// The holder's fields are read as they are, so a null data argument throws
		// NullPointerException.
		return new WebResourceResponse(data.mMimeType, data.mEncoding, data.mInputStream);
	}

	public static WebResourceResponse createWebResourceResponse(String mimetype, String encoding, InputStream data) {
		return new WebResourceResponse(mimetype, encoding, data);
	}
}
