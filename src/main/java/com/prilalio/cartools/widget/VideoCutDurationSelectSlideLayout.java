/*
 * Uses its own left and right padding as the two edges of a selection across the screen width. A
 * touch just inside either edge grabs that edge, and each move shifts the matching padding by the
 * finger's horizontal travel. The edges stay at least mMinWidth apart, and each new pixel range is
 * reported to the listener. Lifting the finger clears the last reported range and signals the end
 * of the slide. During preview a progress view is animated across the selected width over the clip
 * duration. Pausing freezes that animation at its current fraction, and onSeekToStart hides the
 * marker and drops the animator so the next start builds a fresh one.
 */
package com.prilalio.cartools.widget;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.prilalio.cartools.R;
import com.prilalio.cartools.util.DimenUtils;
import com.prilalio.cartools.util.GlobalLog;
import com.prilalio.cartools.util.Tools;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoViewForVideoCut;

public class VideoCutDurationSelectSlideLayout extends RelativeLayout implements IjkVideoViewForVideoCut.VideoPreViewListener{
	private static final String TAG = VideoCutDurationSelectSlideLayout.class.getSimpleName();
	/**
	 * The values mCurrentSlideDirection takes on ACTION_DOWN. Any other value makes slideCut move
	 * the right edge.
	 */
	private static final int SLIDE_LEFT = 1 ;
	private static final int SLIDE_RIGHT = 2 ;
	
	/**
	 * mStartOld and mEndOld hold the last range sent to the listener and stop duplicate reports.
	 */
	private int mStartOld ;
	private int mEndOld ;
	private int mLastRawX ;
	private int mPaddingRight ;
	private int mPaddingLeft ;
	private int mNextPaddingRight ;
	private int mNextPaddingLeft ;
	private SelectSlideListener mSelectSlideListener ;
	private int mMinWidth ;
	/**
	 * mStart and mEnd hold the last computed range. Both stay 0 until a slide happens, and
	 * onPreViewStart reads that as the whole screen.
	 */
	private int mStart ;
	private int mEnd ;
	
	private int mScreenWidth ;
	private int mCurrentSlideDirection ;
	/**
	 * Width in pixels of the grab zone just inside each edge.
	 */
	private int mSlideStartValidLimit ;
	private View mProgressTag ;
	private int mProgressSpeed ;
	private ObjectAnimator mAnimator;
	private MyAnimatorUpdateListener mUpdateListener ;
	
	public VideoCutDurationSelectSlideLayout(Context context,
			AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public VideoCutDurationSelectSlideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VideoCutDurationSelectSlideLayout(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		mScreenWidth = Tools.getScreenWidth(context) ;
		mSlideStartValidLimit = (int) getResources().getDimension(R.dimen.videocut_duration_select_slide_start_valid_limit) ;
		mUpdateListener = new MyAnimatorUpdateListener();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mProgressTag = findViewById(R.id.progress_sign) ;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = true ;
		
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			mLastRawX = (int) event.getRawX();
			
			// The raw x is compared with the current edges. For example, with left padding 100 and
			// a limit of 40, a touch at 120 grabs the left edge. A touch in neither zone goes to
			// the superclass.
			if((mLastRawX - getPaddingLeft() > 0) && (mLastRawX - getPaddingLeft() < mSlideStartValidLimit)){
				mCurrentSlideDirection = SLIDE_LEFT ;
			}else if((mLastRawX - (mScreenWidth - getPaddingRight()) < 0) && ((mScreenWidth - getPaddingRight()) - mLastRawX < mSlideStartValidLimit)){
				mCurrentSlideDirection = SLIDE_RIGHT ;
			}else{
				consumed = super.onTouchEvent(event) ;
			}
			break ;
		case MotionEvent.ACTION_MOVE:
			// The delta is taken from the previous event and mLastRawX is then moved forward, so
			// each move applies only the new travel.
			int dx = (int) event.getRawX() - mLastRawX;
			mLastRawX = (int) event.getRawX();
			
			slideCut(dx) ;
			break ;
		case MotionEvent.ACTION_UP:
			// Clearing the last-reported range makes the next slide report its first position even
			// if it matches the old one.
			mEndOld = 0 ;
			mStartOld = 0 ;
			if(mSelectSlideListener != null)
				mSelectSlideListener.onSlideFinish();
			break ;
		default:
			consumed = super.onTouchEvent(event) ;
			break ;
		}
		
		return consumed ;
	}
	
	private void slideCut(int dx) {
		// 验证当前滑动是往左还是往右
		if(mCurrentSlideDirection == SLIDE_LEFT){
			slideLeft(dx);
		}else{
			slideRight(dx);
		}
	}
	
	/**
	 * The right edge moves right as its padding shrinks, and the new padding must stay between 0
	 * and screen − left padding − mMinWidth. For example, with a 1080 px screen, right padding 200
	 * and dx +30, the new padding is 170 and mEnd is 1080−200+30 = 910. The range is reported
	 * before setPadding applies it.
	 */
	private void slideRight(int dx) {
		if(((getPaddingRight() - dx) >= 0) &&
		   ((getPaddingRight() - dx) <= (mScreenWidth - getPaddingLeft() - mMinWidth))){
			mPaddingRight = getPaddingRight() ;
			mPaddingLeft = getPaddingLeft() ;
			mNextPaddingRight = mPaddingRight - dx ;
			
			mEnd = (mScreenWidth - mPaddingRight) + dx ;
			mStart = mPaddingLeft ;
			if(mSelectSlideListener != null && (mStartOld != mPaddingLeft || mEnd != mEndOld)){
				mStartOld = mPaddingLeft ;
				mEndOld = mEnd ;
				mSelectSlideListener.onSelectDuration(mPaddingLeft, mEnd);
			}
			setPadding(mPaddingLeft, 0, mNextPaddingRight, 0);
		}
	}

	/**
	 * The left padding grows with dx, bounded by 0 and screen − right padding − mMinWidth. For
	 * example, left padding 100 and dx 20 give a new start of 120, while the end stays at screen −
	 * right padding.
	 */
	private void slideLeft(int dx) {
		if(((getPaddingLeft() + dx) >= 0) &&
		   ((getPaddingLeft() + dx) <= (mScreenWidth - getPaddingRight() - mMinWidth))){
			mPaddingRight = getPaddingRight() ;
			mPaddingLeft = getPaddingLeft() ;
			mNextPaddingLeft = mPaddingLeft + dx ;
			
			mEnd = (mScreenWidth - mPaddingRight);
			mStart = mNextPaddingLeft ;
			if(mSelectSlideListener != null && (mStartOld != mNextPaddingLeft || mEnd != mEndOld)){
				mStartOld = mNextPaddingLeft ;
				mEndOld = mEnd ;
				mSelectSlideListener.onSelectDuration(mNextPaddingLeft, mEnd);
			}
			setPadding(mNextPaddingLeft, 0, mPaddingRight, 0);
		}
	}

	/**
	 * Pixel minimum gap between the edges. It is 0 until this is called, so until then the edges
	 * may meet.
	 */
	public void setMinWidth(int minWidth) {
		mMinWidth = minWidth ;
	}

	public void setSelectSlideListener(SelectSlideListener selectSlideListener) {
		mSelectSlideListener = selectSlideListener ;
	}
	
	public static interface SelectSlideListener{
		public void onSelectDuration(int start, int end);
		public void onSlideFinish();
	}

	@Override
	public void onPreViewStart(int duration) {
		GlobalLog.V(TAG, "onPreViewStart");
		mProgressTag.setVisibility(View.VISIBLE);
		// The animator is built once per preview run. The marker travels from 2dp to either the
		// full screen width or the selected width mEnd − mStart, less 5dp, over the given
		// duration.
		if(mAnimator == null){
			if(mStart == 0 && mEnd == 0)
				mAnimator = ObjectAnimator.ofFloat(mProgressTag, "translationX", DimenUtils.dip2px(getContext(), 2), mScreenWidth - DimenUtils.dip2px(getContext(), 5));
			else
				mAnimator = ObjectAnimator.ofFloat(mProgressTag, "translationX", DimenUtils.dip2px(getContext(), 2), mEnd - mStart - DimenUtils.dip2px(getContext(), 5));
			mAnimator.setDuration(duration);
			mAnimator.addUpdateListener(mUpdateListener);
		}
		// A paused animation is resumed in place, and otherwise the marker is reset to 0 and the
		// animation restarts.
		if(mUpdateListener.isPause()){
			mUpdateListener.play();
		}else{
			mProgressTag.setTranslationX(0);
			mAnimator.start();
		}
	}

	@Override
	public void onPreViewPause() {
		mUpdateListener.pause();
	}

	@Override
	public void onSeekToStart() {	
		GlobalLog.V(TAG, "onPreViewFinish");
		mProgressTag.setVisibility(View.GONE);
		if(mAnimator != null){
			// Clearing the pause first keeps the listener from freezing the final update that
			// end() produces.
			mUpdateListener.play();
			mAnimator.end();
			mAnimator = null ;
		}
	}
	
	/**
	 * A pause is emulated inside the update callback. On the first paused frame it records the
	 * play time and fraction, and swaps in an interpolator that always returns that fraction.
	 * play() clears both flags, and the next frame restores the linear interpolator that a null
	 * argument gives.
	 */
	private class MyAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener{
		private boolean isPause = false ;
		private boolean isPaused = false ;
		private float fraction = 0.0f ;
		private long mCurrentPlayTime = 0 ;
		
		public boolean isPause() {
			return isPause;
		}

		public void pause(){
			isPause = true ;
		}
		
		public void play(){
			isPause = false ;
			isPaused = false ;
		}
		
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			if(isPause){
				// Freeze the progress at the fraction reached when pausing
				if(!isPaused){
					mCurrentPlayTime = animation.getCurrentPlayTime();
					fraction = animation.getAnimatedFraction();
					animation.setInterpolator(new TimeInterpolator() {
						@Override
						public float getInterpolation(float input) {
							return fraction;
						}
					});              
					isPaused = true;  
				}
				// A new one-frame timer is started on every paused frame. When it fires it winds
				// the play time back to the recorded value, so elapsed time does not build up
				// while paused.
				new CountDownTimer(ValueAnimator.getFrameDelay(), ValueAnimator.getFrameDelay()){  
					@Override  
					public void onTick(long millisUntilFinished) {}  
					@Override  
					public void onFinish() {  
						if(mAnimator != null)
							mAnimator.setCurrentPlayTime(mCurrentPlayTime);  
					}
				}.start();  
			}else{
				animation.setInterpolator(null);
			}
		}
	}
}
