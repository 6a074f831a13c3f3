/*
 * Shows a strip of eight thumbnails over a slide layout whose two edges mark a cut range, and
 * turns the pixel edges the layout reports into times on the video's scale. setDuration must be
 * called after inflation and before any slide, since it sets both the minimum slide width and the
 * divisor used for the conversion. Only ranges that change in time units reach the registered
 * SelectSlideListener. Preview events from the video view are passed straight to the slide layout,
 * which animates its progress marker.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prilalio.cartools.R;
import com.prilalio.cartools.util.GlobalLog;
import com.prilalio.cartools.util.Tools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoViewForVideoCut;

public class VideoCutDurationSelect extends RelativeLayout implements IjkVideoViewForVideoCut.VideoPreViewListener{
	private static final String TAG = VideoCutDurationSelect.class.getSimpleName();
	/**
	 * Shortest allowed cut, in the same unit as the value given to setDuration; countMinWidth
	 * turns it into pixels.
	 */
	private static final int DURATION_CUT_MIN = 10 ;
	
	private ImageView[] mThumbNails ;
	private DisplayImageOptions mOptions ;
	private VideoCutDurationSelectSlideLayout mVideoCutDurationSelectSlideLayout ;
	
	private int mDuration ;
	private int mStartTimeOld ;
	private int mEndTimeOld ;
	private int mScreenWidth ;
	private SelectSlideListener mSelectSlideListener ;
	
	public VideoCutDurationSelect(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public VideoCutDurationSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoCutDurationSelect(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The screen width is the whole time scale: pixel 0 is time 0 and pixel mScreenWidth is
		// mDuration.
		mScreenWidth = Tools.getScreenWidth(getContext());
		
		mVideoCutDurationSelectSlideLayout = (VideoCutDurationSelectSlideLayout) findViewById(R.id.videocut_duration_select_slide) ;
		mVideoCutDurationSelectSlideLayout.setSelectSlideListener(mVideocutDurationSelectSlideListener);
		
		// Array slots follow the layout's thumbnail order and are the indexes updateThumbNail
		// accepts; an index outside 0..7 throws.
		mThumbNails = new ImageView[8] ;
		mThumbNails[0] = (ImageView) findViewById(R.id.iv_thumbnail_1) ;
		mThumbNails[1] = (ImageView) findViewById(R.id.iv_thumbnail_2) ;
		mThumbNails[2] = (ImageView) findViewById(R.id.iv_thumbnail_3) ;
		mThumbNails[3] = (ImageView) findViewById(R.id.iv_thumbnail_4) ;
		mThumbNails[4] = (ImageView) findViewById(R.id.iv_thumbnail_5) ;
		mThumbNails[5] = (ImageView) findViewById(R.id.iv_thumbnail_6) ;
		mThumbNails[6] = (ImageView) findViewById(R.id.iv_thumbnail_7) ;
		mThumbNails[7] = (ImageView) findViewById(R.id.iv_thumbnail_8) ;
		
		createDisplayImageOptions();
	}
	
	private void createDisplayImageOptions() {
		// Caching is off in memory and on disk, and one default drawable stands in while loading,
		// for an empty URI and on failure.
		mOptions = new DisplayImageOptions.Builder()
									.showImageOnLoading(R.drawable.ic_video_default)
									.showImageForEmptyUri(R.drawable.ic_video_default)
									.showImageOnFail(R.drawable.ic_video_default)
									.cacheInMemory(false)
									.cacheOnDisk(false)
									.bitmapConfig(Bitmap.Config.ARGB_8888)
									.build();
	}

	/**
	 * Resets the selection to the whole video. For example, duration 60 on a 1080 px screen gives
	 * a minimum width of 1080*10/60 = 180 px. A duration of 0 makes countMinWidth divide by zero.
	 */
	public void setDuration(int duration){
		mDuration = duration ;
		mStartTimeOld = 0 ;
		mEndTimeOld = mDuration ;
		mVideoCutDurationSelectSlideLayout.setMinWidth(countMinWidth());
	}
		
	public int getCutStartTime() {
		return mStartTimeOld ;
	}
	
	public int getCutDuration() {
		return mEndTimeOld - mStartTimeOld ;
	}
	
	private int countMinWidth(){
		// Integer division truncates, so the minimum can be slightly below the exact pixel width
		// of DURATION_CUT_MIN.
		return mScreenWidth * DURATION_CUT_MIN / mDuration;
	}
	
	public void setSelectSlideListener(SelectSlideListener selectSlideListener) {
		mSelectSlideListener = selectSlideListener ;
	}
	
	/**
	 * Scales pixel edges to times with integer division. For example, with a 1080 px screen and
	 * duration 60, edges 270 and 810 become 15 and 45. A move that rounds to the same times as the
	 * stored ones is dropped and is not forwarded.
	 */
	private VideoCutDurationSelectSlideLayout.SelectSlideListener mVideocutDurationSelectSlideListener = new VideoCutDurationSelectSlideLayout.SelectSlideListener(){
		@Override
		public void onSelectDuration(int start, int end) {
			int startTime = start * mDuration / mScreenWidth ;
			int endTime = end * mDuration / mScreenWidth ;
			
			// The stored times are also what getCutStartTime and getCutDuration return.
			if((mStartTimeOld != startTime) || (mEndTimeOld != endTime)){
				mStartTimeOld = startTime ;
				mEndTimeOld = endTime ;
				GlobalLog.V(TAG, "start:" + start + ";end:" + end + ";starttime:" + startTime + ";time:" + endTime);
				if(mSelectSlideListener != null)
					mSelectSlideListener.onSelectDuration(startTime, endTime);
			}
		}

		@Override
		public void onSlideFinish() {
			if(mSelectSlideListener != null)
				mSelectSlideListener.onSlideFinish();
		}
	};
	
	public static interface SelectSlideListener{
		public void onSelectDuration(int start, int end);
		public void onSlideFinish();
	}

	@Override
	public void onPreViewStart(int duration) {
		mVideoCutDurationSelectSlideLayout.onPreViewStart(duration);
	}
	
	@Override
	public void onPreViewPause() {
		mVideoCutDurationSelectSlideLayout.onPreViewPause();
	}

	@Override
	public void onSeekToStart() {
		mVideoCutDurationSelectSlideLayout.onSeekToStart();
	}
	
	public void updateThumbNail(int index, String path) {
		// The path is prefixed with the file scheme so the loader reads it as a local file.
		ImageLoader.getInstance().displayImage("file://" + path, mThumbNails[index], mOptions);
	}
}
