package jp.valdefen.libs.inmem;

import java.io.InputStream;

public class InmemWebResourceData {
	public InputStream mInputStream;
	public String mEncoding;
	public String mMimeType;

	/**
	 * The parameter order is encoding, then mime type, unlike WebResourceResponse.
	 */
	public InmemWebResourceData(String encoding, String mimeType, InputStream inputStream) {
		mInputStream = inputStream;
		mEncoding = encoding;
		mMimeType = mimeType;
	}
}
