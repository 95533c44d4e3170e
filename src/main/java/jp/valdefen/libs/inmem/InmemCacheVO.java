package jp.valdefen.libs.inmem;

/**
 * キャッシュファイルの情報を保持するVO<br>
 */
public class InmemCacheVO extends BaseVO{
	/** キャッシュファイル名 */
	public String mCacheFile = null;
	/** バージョン */
	public int mVersion = 0;
	/** チェックサム */
	public String mChecksum = null;
	/** 要求時に使用したBundleNameのIDを保持 */
	public String mBundleName = null;

	/**toString用メンバ*/
	@Override
	public StringBuffer dumpMemberVarsToStringBuffer(){
		// Each field is prefixed with ", ", so the result reads as a continuation of other fields.
		StringBuffer sb = new StringBuffer();
		sb.append( ", mCacheFile=" ); sb.append( mCacheFile );
		sb.append( ", mVersion=" ); sb.append( mVersion );
		sb.append( ", mChecksum=" ); sb.append( mChecksum );
		sb.append( ", mBundleName=" ); sb.append( mBundleName );
		return sb;
	}

	/**
	 * コンストラクタ
	 * @param cacheFile キャッシュファイル
	 * @param version バージョン
	 * @param checksum チェックサム文字列
	 * @param bundleName BundleName
	 */
	public InmemCacheVO( String cacheFile, int version, String checksum, String bundleName ){
		// All three base values are zero. Only the four cache fields carry data.
		super( 0L, 0L, 0L );
		mCacheFile = cacheFile;
		mVersion = version;
		mChecksum = checksum;
		mBundleName = bundleName;
	}
}
