/*
 * Overlay panel that draws a translucent dark shape with a curved bottom edge, runs a frame
 * animation and shows a random tip. showLoadingPanel makes the panel visible and schedules a
 * one-second timer. The panel hides only after both the timer and
 * dismissLoadingPanelWithLoadingDone have set their bits in mLoadingPanelDismissFlag, or at once
 * when dismissLoadingPanelForcely is called. onFinishInflate must run before showLoadingPanel,
 * because it fetches the child views and the animation those methods use.
 */
package jp.valdefen.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

import jp.valdefen.calamity2.R;

public class LoadingPanel extends LinearLayout {

	// フラグとマスク値
	private static final int FLAG_MASK_NONE = 0;
	private static final int FLAG_MASK_LOADING_DONE = (1 << 0);
	private static final int FLAG_MASK_TIMER_EXPIRED = (1 << 1);
	/**
	 * FLAG_MASK_ALL is 1|2 = 3, meaning both conditions have been met.
	 */
	private static final int FLAG_MASK_ALL = (FLAG_MASK_LOADING_DONE | FLAG_MASK_TIMER_EXPIRED);
	/**
	 * Bits collect across calls and are reset to none on each successful show.
	 */
	private int mLoadingPanelDismissFlag = FLAG_MASK_NONE;

	// ＵＩ部品とアニメーション
    private AnimationDrawable mProgressAnim; 
    private ImageView mProgressImg;
    private TextView mTipsText;

	private Paint	paint;
	private static final float RATIO = 0.9f;

	public LoadingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A LinearLayout skips onDraw by default, so the custom background path would not be
		// painted without this call.
		setWillNotDraw(false); 
		
		paint = new Paint();
		// Black at alpha 216 of 255, so the content behind stays faintly visible.
		paint.setARGB(216, 0, 0, 0);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
	}
	
	protected void onFinishInflate() {
		
		// UI部品取得
		mProgressImg = (ImageView) findViewById(R.id.progressImg);
		mTipsText = (TextView) findViewById(R.id.tipsText);
		
		// アニメーション取得
		mProgressAnim = (AnimationDrawable) getResources().getDrawable(R.anim.loading_panel_anim);
		mProgressImg.setBackgroundDrawable(mProgressAnim);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int h = getHeight();
		int w = getWidth();
		
		// With h = 1000, the sides run down to y = 900 and the curve's control point is at 1100.
		// The curve's midpoint y is 0.25*900 + 0.5*1100 + 0.25*900 = 1000, so the bottom touches
		// the view's bottom edge at its centre.
		float border_y = (float)h*RATIO;
		float border_c = (float)h*1.1f;	//ParabolaCenter

		Path path = new Path();
		path.moveTo(0, 0);
		path.lineTo(0, border_y);
		path.quadTo(w/2, border_c, w, border_y);
		path.lineTo(w, 0);
		path.lineTo(0, 0);
		path.setFillType(Path.FillType.WINDING);

		canvas.drawPath(path, paint);
	}

	@Override
	public boolean isShown()
	{
		// Checks only this view's own visibility, not its ancestors'.
		return getVisibility() == VISIBLE;
	}
	
	/**
	 * ロード画面の表示処理
	 * @return ロードパネルの表示をこの関数内で行った場合はtrue.それ以外はfalse.
	 */
	public boolean showLoadingPanel()
	{
		// すでに表示されている場合はなにもしない
		if(getVisibility() == VISIBLE)
		{
			// An already visible panel keeps its flags and timer, so a second show does not
			// restart the one-second minimum.
			return false;
		}
		
		mLoadingPanelDismissFlag = FLAG_MASK_NONE;
		
		// Tips設定
		Resources res = getResources();
		String[] tipsArray = res.getStringArray(R.array.loading_tips);
		Random rand = new Random();
		// nextInt(length) picks an index from 0 to length-1; an empty tips array makes nextInt
		// throw.
		mTipsText.setText(tipsArray[rand.nextInt(tipsArray.length)]);
		
		// 表示
		setVisibility(VISIBLE);
		setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fadein));
		// Starting the frame animation is deferred to the message queue so it runs after the
		// visibility change.
		post(new Runnable() {			
			@Override
			public void run() {
				mProgressAnim.start();
			}
		});
		
		// 1秒後にタイマー満了フラグを立てる
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// Sets only the timer bit, so the panel hides here only if loading has already
				// finished.
				dismissLoadingPanel(FLAG_MASK_TIMER_EXPIRED, false);
			}
		}, 1000);
		
		return true;
	}
	
	/**
	 * ローディング完了からロード画面を非表示にする
	 * @return ロードパネルの非表示をこの関数内で行った場合はtrue.それ以外はfalse.
	 */
	public boolean dismissLoadingPanelWithLoadingDone()
	{
		return dismissLoadingPanel(FLAG_MASK_LOADING_DONE, false);
	}
	
	/**
	 * フラグは無視して強制的にロード画面を非表示にする
	 * @return ロードパネルの非表示をこの関数内で行った場合はtrue.それ以外はfalse.
	 */
	public boolean dismissLoadingPanelForcely()
	{
		return dismissLoadingPanel(FLAG_MASK_NONE, true);
	}
	
	/**
	 * ロード画面を非表示にする
	 * @param flag 非表示フラグ
	 * @param timeover 強制的に非表示にする場合はtrue.それ以外はfalse.
	 * @return ロードパネルの非表示をこの場で行った場合はtrue.それ以外（再設定のみなど）はfalse.
	 */
	private boolean dismissLoadingPanel(int flag, boolean timeover)
	{
		// Bits are ORed in. For example, loading finishes first (flag 1, panel stays), then the
		// timer fires (flag 3, panel hides).
		mLoadingPanelDismissFlag |= flag;
		
		if(timeover || ((mLoadingPanelDismissFlag & FLAG_MASK_ALL) == FLAG_MASK_ALL))
		{
			// フラグとマスク値について全てが立っている場合には、ロード画面を閉じるための情報が揃ったことを示す
			// または強制指定の場合
			return dismissLoadingPanelWithFlag();
		}
		return false;
	}
	
	private  boolean dismissLoadingPanelWithFlag()
	{
		// When the panel is already GONE, it returns false and does not stop the animation again.
		if(getVisibility() != GONE)
		{
			setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fadeout));
			mProgressAnim.stop();
			setVisibility(GONE);
			return true;
		}
		return false;
	}
}
