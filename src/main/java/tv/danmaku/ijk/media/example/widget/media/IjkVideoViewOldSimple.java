/*
 * Drives a minimal control panel for the same player base: a tap on the cover plays, pauses or
 * starts loading, and the panel shows only a thumbnail, a centre play button, a loader, a thin
 * progress bar and a remaining-time label. Player callbacks and clicks update mCurrentState and
 * mTargetState and pick one of the loading, normal, playing, paused or error layouts. A static
 * Timer shared by all instances refreshes progress every 300 ms while the state is 3 or 4, posting
 * its work to the UI thread through the hosting Activity, and it is cancelled on completion and on
 * stop.
 */
package tv.danmaku.ijk.media.example.widget.media;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prilalio.cartools.R;
import com.prilalio.cartools.util.TimeUtils;

import java.util.Timer;
import java.util.TimerTask;

public class IjkVideoViewOldSimple extends IjkVideoViewOld  implements View.OnClickListener {

    private ImageView mIvControlCover;// 设置封面的
    /** 定制Thumb */
    public ImageView thumbImageView;
    private ImageView mIvControlPlay;// 播放的按钮

    private TextView mTvControlTime;// 播放时间

    private ProgressBar mControlBottomProgressBar;// 底部的进度
    private ProgressBar mControlLoading;// 加载进度

    /** 每0.3秒监测一次 */
    protected static Timer UPDATE_PROGRESS_TIMER;
    private OnPlayClickListener mOnPlayClickListener;

    public IjkVideoViewOldSimple(Context context) {
        super(context);
    }

    public IjkVideoViewOldSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IjkVideoViewOldSimple(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IjkVideoViewOldSimple(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void addControllLayout() {
        // 添加播放器控制面板
        mControllLayout = LayoutInflater.from(mAppContext).inflate(R.layout.ijkvideoview_simple_controll_bk, null);
        addView(mControllLayout);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        thumbImageView = (ImageView) findViewById(R.id.control_thumb);
        mIvControlCover = (ImageView) findViewById(R.id.control_cover);// 设置封面的
        mIvControlPlay = (ImageView) findViewById(R.id.control_start);// 播放的按钮
        mControlLoading = (ProgressBar) findViewById(R.id.control_loading);
        mControlBottomProgressBar = (ProgressBar) findViewById(R.id.control_bottom_progressbar);// 底部的进度
        // The cover is the only view given a click listener, so it is the whole control surface of
        // this panel.
        mIvControlCover.setOnClickListener(this);
        mTvControlTime = (TextView) findViewById(R.id.tv_time);
    }

    /**
     * Playback starts only when a click already asked for it with target 3; no duration label is
     * set here, since the remaining time is computed on each tick.
     */
    @Override
    public void onPreparedListener() {
        // 准备完毕时
        if (mTargetState == 3) {
            mMediaPlayer.start();
            mCurrentState = 3;
            // 播放时的UI
            playingStatus();
        }
    }

    /**
     * The progress bar is zeroed and the play icon forced by reSetControllView before the refresh
     * timer stops.
     */
    @Override
    public void onCompletionListener() {
        reSetControllView();
        cancelProgressTimer();
    }

    /**
     * Errors are ignored while mTargetState is 0; otherwise both states become -1, which makes
     * updateStartImage show the error icon and lets the next cover tap reopen the video.
     */
    @Override
    public void onErrorListener() {
        // 视频播放错误时
        if(mTargetState != 0){
            mCurrentState = -1;
            mTargetState = -1;
            errorStatus();
        }
    }

    /**
     * Buffering is ignored, so this panel shows no secondary progress.
     */
    @Override
    public void mBufferingUpdateListener(int percent) {
        // 缓冲进度，此处不处理
    }
    /** ---------- 控制条消失与显示相关 ----------- start */
    private void startProgressTimer() {
        // The first tick runs at once, then every 300 ms; a new Timer is made each time because a
        // cancelled one cannot be reused, and ticks do nothing unless the context is an Activity.
        cancelProgressTimer();
        UPDATE_PROGRESS_TIMER = new Timer();
        UPDATE_PROGRESS_TIMER.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getContext() != null && getContext() instanceof Activity) {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mCurrentState == 4 || mCurrentState == 3) {
                                setTextAndProgress();
                            }
                        }
                    });
                }
            }
        }, 0, 300);
    }

    private void cancelProgressTimer() {
        if (UPDATE_PROGRESS_TIMER != null) {
            UPDATE_PROGRESS_TIMER.cancel();
        }
    }

    /**
     * 暂停状态
     */
    private void pausStatus() {
        // Bar and time label stay visible with the play button shown; the timer is left running
        // and keeps refreshing in state 4.
        thumbImageView.setVisibility(View.INVISIBLE);// Thumb隐藏
        mIvControlPlay.setVisibility(View.VISIBLE);
        mControlLoading.setVisibility(View.INVISIBLE);
        mControlBottomProgressBar.setVisibility(View.VISIBLE);
        mTvControlTime.setVisibility(View.VISIBLE);
        updateStartImage();
    }

    /**
     * 更新视图为播放状态
     */
    private void playingStatus() {
        // Hides the centre button so the cover shows only video, bar and time, and starts the
        // periodic refresh.
        thumbImageView.setVisibility(View.INVISIBLE);// Thumb隐藏
        mIvControlPlay.setVisibility(View.INVISIBLE);
        mControlLoading.setVisibility(View.INVISIBLE);
        mControlBottomProgressBar.setVisibility(View.VISIBLE);
        mTvControlTime.setVisibility(View.VISIBLE);
        updateStartImage();
        startProgressTimer();
    }

    /**
     * 更新视图为加载状态
     */
    private void loadingStatus() {
        thumbImageView.setVisibility(View.INVISIBLE);// 加载状态Thumb不显示
        mIvControlPlay.setVisibility(View.INVISIBLE);
        mControlLoading.setVisibility(View.VISIBLE);
        mControlBottomProgressBar.setVisibility(View.INVISIBLE);
        mTvControlTime.setVisibility(View.INVISIBLE);
    }

    /**
     * 更新视图为正常初始化状态
     */
    private void normalStatus() {
        thumbImageView.setVisibility(View.VISIBLE);// 初始状态Thumb显示
        mIvControlPlay.setVisibility(View.VISIBLE);
        mControlLoading.setVisibility(View.INVISIBLE);
        mControlBottomProgressBar.setVisibility(View.INVISIBLE);
        mTvControlTime.setVisibility(View.INVISIBLE);
    }

    /**
     * PS：视图变为错误状态
     */
    private void errorStatus() {
        thumbImageView.setVisibility(View.INVISIBLE);// 错误状态Thumb隐藏
        mIvControlPlay.setVisibility(View.VISIBLE);
        mControlLoading.setVisibility(View.INVISIBLE);
        mControlBottomProgressBar.setVisibility(View.INVISIBLE);
        mTvControlTime.setVisibility(View.INVISIBLE);
        updateStartImage();
    }

    /**
     * Sets the play icon directly instead of through updateStartImage, so the icon is right
     * whatever state the caller leaves.
     */
    public void reSetControllView() {
        normalStatus();
        mIvControlPlay.setImageResource(R.drawable.jc_click_play_selector);
        reSetTextAndProgress();
    }

    private void reSetTextAndProgress() {
        mControlBottomProgressBar.setProgress(0);
    }

    private void setTextAndProgress() {
        long currentpostion = mMediaPlayer.getCurrentPosition();
        long duration = mMediaPlayer.getDuration();// 总的时间
        // Integer percent, with a zero duration replaced by 1; 30000 ms of 60000 ms gives 50.
        int progress = (int) (currentpostion * 100 / (duration == 0 ? 1 : duration));// 进度百分比
        mControlBottomProgressBar.setProgress(progress);// 底部进度条
        // The label shows remaining time: duration minus position plus 700 ms, formatted as mm:ss;
        // at 59500 ms of 60000 ms the formatter gets 1200 ms.
        int m = 700;// 剩余时间显示的补偿毫秒数
        mTvControlTime.setText(TimeUtils.longToStr(duration - currentpostion + m, "mm:ss"));
    }

    /**
     * 播放暂停按钮的UI状态
     */
    private void updateStartImage() {
        // Only state 3 gets the pause icon and -1 the error icon; all other states show the play
        // icon.
        if (mCurrentState == 3) {
            mIvControlPlay.setImageResource(R.drawable.jc_click_pause_selector);
        } else if (mCurrentState == -1) {
            mIvControlPlay.setImageResource(R.drawable.jc_click_error_selector);
        } else if (mCurrentState == 4) {
            mIvControlPlay.setImageResource(R.drawable.jc_click_play_selector);
        } else if (mCurrentState == 5) {
            mIvControlPlay.setImageResource(R.drawable.jc_click_play_selector);
        } else {
            mIvControlPlay.setImageResource(R.drawable.jc_click_play_selector);
        }
    }

    /** ---------- 控制条消失与显示相关 ----------- end */

    /** ----------- 回调接口 ------------- start */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.control_cover:
                // From state 3 both states move to 4, the paused layout is shown and then the
                // player pauses.
                if (mCurrentState == 3) {
                    mCurrentState = 4;
                    mTargetState = 4;
                    // 暂停时只设置中间的播放按钮
                    pausStatus();
                    mMediaPlayer.pause();
                } else if (mCurrentState == 4 || mCurrentState == 2) {
                    // States 4 and 2 resume, setting both states to 3 and restarting the refresh
                    // timer through playingStatus.
                    mCurrentState = 3;
                    mTargetState = 3;
                    // 播放时的UI
                    playingStatus();
                    mMediaPlayer.start();
                } else if (mCurrentState == 1) {
                    // While the state is 1 the tap only shows the loader and sets the target to 3,
                    // so onPreparedListener starts playback.
                    loadingStatus();
                    mTargetState = 3;
                } else if (mCurrentState == 5) {
                    mCurrentState = 3;
                    mTargetState = 3;
                    // 播放时的UI
                    playingStatus();
                    mMediaPlayer.start();
                } else if (mCurrentState == -1 || mCurrentState == 0) {
                    // From -1 or 0 the video is opened anew, staying in state 1 until prepared.
                    mCurrentState = 1;
                    mTargetState = 3;
                    loadingStatus();
                    openVideo();
                }
                // The listener is told after every cover tap, whichever branch ran, including
                // none.
                if (mOnPlayClickListener != null) {
                    mOnPlayClickListener.onPlayClick(this);
                }
                break;
        }
    }

    public void setOnPlayClickListener(OnPlayClickListener listener) {
        mOnPlayClickListener = listener;
    }

    public interface OnPlayClickListener {
        void onPlayClick(IjkVideoViewOldSimple videoView);
    }

    /** ----------- 回调接口 -------------  end*/

    public boolean isFullScreen() {
        // This panel has no full-screen mode, so the answer is fixed.
        return false;
    }

    /**
     * After the inherited stop the panel resets and the refresh timer is cancelled.
     */
    @Override
    public void stopPlayback() {
        super.stopPlayback();
        reSetControllView();
        cancelProgressTimer();
    }
}
