package jp.valdefen.libs.inmem;

import java.io.InputStream;

public class InmemWebResourceData {
	public InputStream mInputStream;
	public String mEncoding;
	public String mMimeType;

	/**
	 * The parameter order is mime type, then encoding, as in WebResourceResponse.
	 */
	public InmemWebResourceData(String mimeType, String encoding, InputStream inputStream) {
		mInputStream = inputStream;
		mEncoding = encoding;
		mMimeType = mimeType;
	}
}
