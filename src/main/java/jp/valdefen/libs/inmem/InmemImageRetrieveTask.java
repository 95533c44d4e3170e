/*
 * Runs one download on a background thread through BetterAsyncTask and reports the outcome to an
 * optional callback. The URL, directory, cookies and value object are handed to a fresh
 * InmemImageRetrieve when the task runs, so they must be set before that. A true result calls
 * onImageRetrieveSuccess, while a false result or any thrown exception calls
 * onImageRetrieveFailed. The callback then reads the updated value object back through
 * getTargetVO.
 */
package jp.valdefen.libs.inmem;

import android.content.Context;

import com.github.droidfu.concurrent.BetterAsyncTask;

import java.io.File;
import java.util.List;

/**
 * 画像DLタスク
 * 
 */
public class InmemImageRetrieveTask extends BetterAsyncTask<Void, Void, Boolean> {
	Context			mContext	= null;
	String			mUrl		= null;
	
	List<String> mCookies = null;

	File			mDir		= null;
	
	/** 呼び出し元からセットする内容 */
	InmemCacheVO	mTargetVo;

	InmemImageRetrieveTaskCallback	mCallback	= null;
	
	private boolean mIsSaveToPrivate = false;
	
	/**
	 * コンストラクタ
	 * @param context
	 * @param url
	 * @param dir
	 * @param targetVo
	 * @param isSaveToPrivate
	 */
	public InmemImageRetrieveTask( Context context, String url, File dir, InmemCacheVO targetVo, boolean isSaveToPrivate ){
		super( context );
		mContext = context;
		mUrl = url;
		mTargetVo = targetVo;
		mDir = dir;
		mIsSaveToPrivate = isSaveToPrivate;
	}
	
	/**
	 * コールバックをセットします
	 * 
	 * @param callback
	 */
	public void setCallback( InmemImageRetrieveTaskCallback callback ){
		mCallback = callback;
	}
	
	/**
	 * CookieをセットしDLリクエストのヘッダーに含めます
	 * @param cookies
	 */
	public void setCookies(List<String> cookies) {
		mCookies = cookies;
	}
	
	/**
	 * 転送情報を取得します
	 * 
	 * <p>
	 * 設定されたコールバックで行き来するためのものです
	 * </p>
	 * 
	 * @return
	 */
	public InmemCacheVO getTargetVO(){
		return mTargetVo;
	}
	
	/**
	 * プライベートに保存するか
	 * @return
	 */
	public boolean isSaveToPrivate() {
		return mIsSaveToPrivate;
	}
	

	@Override
	protected Boolean doCheckedInBackground(Context context, Void... params) throws Exception {
		// The retriever is built with false, so the download is always hashed and
		// mTargetVo.mChecksum is filled in.
		InmemImageRetrieve retriever = new InmemImageRetrieve(false);
		retriever.setCookies(mCookies);
		return retriever.retrieve( mUrl, mDir, mTargetVo );
	}

	@Override
	protected void after( Context context, Boolean result ) {
		// Without a callback, the result is dropped.
		if( mCallback != null ){
			if( result.booleanValue() ){
				mCallback.onImageRetrieveSuccess( InmemImageRetrieveTask.this );
			}else{
				mCallback.onImageRetrieveFailed( InmemImageRetrieveTask.this );
			}
		}
	}

	@Override
	protected void handleError(Context context, Exception ex) {
		// The exception itself is not passed on; the callback only learns that the download
		// failed.
		if( mCallback != null ){
			mCallback.onImageRetrieveFailed( InmemImageRetrieveTask.this );
		}
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append( " [ " );
		sb.append( "mUrl = " ); sb.append( mUrl );
		// mDir and mTargetVo are both dereferenced here, so neither may be null.
		sb.append( ", mDir = " ); sb.append( mDir.getAbsolutePath() );
		sb.append( ", mTargetVo = " ); sb.append( mTargetVo.toString() );
		sb.append( "]" );
		return sb.toString();
	}
}
