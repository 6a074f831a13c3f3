/*
 * Drives a video view's standard control panel: it inflates the panel, wires its buttons and seek
 * bar, and switches the panel's views between the loading, normal, error, shown and hidden layouts
 * as the inherited player callbacks and clicks change mCurrentState and mTargetState. Clicks on
 * the start button move those two states and call start, pause or openVideo on the player, then
 * notify an optional play listener. Two static Timer fields, shared by every instance of the
 * class, refresh progress every 500 ms and hide the controls 2500 ms after they are shown; both
 * post their work to the UI thread through the hosting Activity. The full-screen and back buttons
 * only report to listeners, so the host must call setFullScreen to keep ismFullScreen and the
 * icons in step.
 */
package tv.danmaku.ijk.media.example.widget.media;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prilalio.cartools.R;
import com.prilalio.cartools.util.GlobalLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 横屏IjkVideoView
 * 
 * 
 */
public class IjkVideoViewOldFullScreen extends IjkVideoViewOld implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private static final String TAG = IjkVideoViewOldFullScreen.class.getSimpleName();
    private ImageView mControlCover;// 设置封面的
    /** 定制Thumb */
    public ImageView thumbImageView;
    /** 声明底部工具栏 */
    private LinearLayout mControlLayoutBottom;
    private LinearLayout mControlLayoutTop;
    private ProgressBar mControlLoading;
    private ImageView mControlStart;
    private ProgressBar mControlBottomProgressBar;// 底部的进度

    private ImageView mControlBack;// 头部的返回按钮

    private TextView mCurrentTime;// 视频播放的时间

    private TextView mDurationTime;// 视频总的时间
    private ImageView mFullScreen;// 全屏幕缩放的按钮

    private SeekBar mProgressBar;// 播放过程中的滑动条

    /**
     * Changed only through setFullScreen; onClick reads it to choose between onShrik and onExpend
     * and to route the back button.
     */
    private boolean ismFullScreen;// 记录是不是全屏幕的

    /** 每0.5秒监测一次 */
    protected static Timer UPDATE_PROGRESS_TIMER;
    /**
     * Static, so one field for the whole class; the dismiss task sets it back to null when it
     * fires, and onClick treats a non-null value as controls still showing.
     */
    protected static Timer DISSMISS_CONTROL_VIEW_TIMER;
    private BackClickListener mBackClickListener;
    private FullScreenListener mFullScreenListener;
    private OnPlayClickListener mOnPlayClickListener;
    /**
     * When true, setFullScreen(false) still leaves the back button visible; set through
     * showBackBtnAlwaysShow.
     */
    private boolean mBackBtnShowAlways;// 非全屏的时候是否保持显示返回按钮 默认隐藏

    public IjkVideoViewOldFullScreen(Context context) {
        super(context);
    }

    public IjkVideoViewOldFullScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IjkVideoViewOldFullScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IjkVideoViewOldFullScreen(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void addControllLayout() {
        // 添加播放器控制面板
        mControllLayout = LayoutInflater.from(mAppContext).inflate(R.layout.ijk_layout_standard, null);
        addView(mControllLayout);
    }

    /**
     * Writes the total time first, so the duration label is filled even when playback does not
     * start here; the player only starts when a click already set mTargetState to 3, which covers
     * taps made while the state was 1.
     */
    @Override
    public void onPreparedListener() {
        // 准备完毕时
        mDurationTime.setText(buildTimeMilli(mMediaPlayer.getDuration()));
        if (mTargetState == 3) {
            mMediaPlayer.start();
            mCurrentState = 3;
            // 播放时的UI
            playingOrPausStatus();
        }
    }

    /**
     * Both timers are cancelled inside reSetControllView, so no refresh or hide tick runs after
     * completion.
     */
    @Override
    public void onCompletionListener() {
        reSetControllView();
    }

    @Override
    public void onErrorListener() {
        // 视频播放错误时
        errorStatus();
    }

    /**
     * The percent becomes the seek bar's secondary progress; a value of 0 is skipped by
     * setTextAndProgress.
     */
    @Override
    public void mBufferingUpdateListener(int percent) {
        // 缓冲进度
        setTextAndProgress(percent);
    }

    /**
     * Timers are cancelled before the views change so a pending tick cannot refresh or re-show the
     * controls after the reset; updateStartImage then picks the icon from whatever mCurrentState
     * the caller left.
     */
    private void reSetControllView() {
        // 播放完毕或停止播放后的UI
        cancelDismissControlViewTimer();
        cancelProgressTimer();
        normalStatus();
        updateStartImage();
        reSetTextAndProgress();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mControlCover = (ImageView) findViewById(R.id.control_cover);// 设置封面的
        thumbImageView = (ImageView) findViewById(R.id.control_thumb);
        mControlLayoutBottom = (LinearLayout) findViewById(R.id.control_layout_bottom);// 底部的布局
        mControlLayoutTop = (LinearLayout) findViewById(R.id.control_layout_top);// 头部的布局
        mControlLoading = (ProgressBar) findViewById(R.id.control_loading);// 控制栏的loading
        mControlStart = (ImageView) findViewById(R.id.control_start);// 控制栏的播放与暂停
        mControlBottomProgressBar = (ProgressBar) findViewById(R.id.control_bottom_progressbar);// 底部的进度
        mControlBack = (ImageView) findViewById(R.id.control_back);// 头部的返回按钮
        mControlBack.setImageResource(R.drawable.ic_custonactionbar_back);
        mCurrentTime = (TextView) findViewById(R.id.control_current);// 视频当前播放的时间
        mDurationTime = (TextView) findViewById(R.id.control_total);// 视频总的时间
        // A tap anywhere on control_layout shows or hides the controls; the start, full-screen and
        // back buttons are handled by the other cases of onClick.
        findViewById(R.id.control_layout).setOnClickListener(this);
        mControlStart.setOnClickListener(this);
        mProgressBar = (SeekBar) findViewById(R.id.control_progress);// 播放过程中的滑动条
        mProgressBar.setOnSeekBarChangeListener(this);
        mFullScreen = (ImageView) findViewById(R.id.control_fullscreen);// 全屏按钮
        mFullScreen.setOnClickListener(this);
        mControlBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.control_layout:// 显示与隐藏控制按钮
                // Panel taps only act in states 3 and 4; while the hide timer field is non-null
                // the tap just restarts the 2500 ms countdown, otherwise playingOrPausStatus shows
                // the controls again.
                if (mCurrentState == 3 || mCurrentState == 4) {
                    if (DISSMISS_CONTROL_VIEW_TIMER != null) {
                        startDismissControlViewTimer();
                    } else {
                        playingOrPausStatus();
                    }
                }
                break;
            case R.id.control_fullscreen:// 全屏或者是小屏幕的切换
                // Without a listener the button does nothing; the view never flips ismFullScreen
                // itself.
                if (mFullScreenListener != null) {
                    if (ismFullScreen) {
                        mFullScreenListener.onShrik();
                    } else {
                        mFullScreenListener.onExpend();
                    }
                }
                break;
            case R.id.control_back:// 头部返回按钮点击
                if (ismFullScreen) {
                    mFullScreenListener.onShrik();
                } else {
                    if (mBackClickListener != null) {
                        mBackClickListener.onBackClick();
                    }
                }
                break;
            case R.id.control_start:// 播放与暂停的切换
                // From state 3 both states move to 4 and the player pauses; the layout is switched
                // before the pause call.
                if (mCurrentState == 3) {
                    mCurrentState = 4;
                    mTargetState = 4;
                    playingOrPausStatus();
                    mMediaPlayer.pause();
                } else if (mCurrentState == 4 || mCurrentState == 2) {
                    // States 4 and 2 resume straight away, setting both states to 3.
                    mCurrentState = 3;
                    mTargetState = 3;
                    // 播放时的UI
                    playingOrPausStatus();
                    mMediaPlayer.start();
                } else if (mCurrentState == 1) {
                    // While the state is 1 the click only shows the loader and sets the target to
                    // 3, so onPreparedListener starts playback once preparation finishes.
                    loadingStatus();
                    mTargetState = 3;
                } else if (mCurrentState == 5) {
                    mCurrentState = 3;
                    mTargetState = 3;
                    // 播放时的UI
                    playingOrPausStatus();
                    mMediaPlayer.start();
                } else if (mCurrentState == -1 || mCurrentState == 0) {
                    mCurrentState = 1;
                    mTargetState = 3;
                    loadingStatus();
                    openVideo();
                }
                // The listener is told after every start-button click, whichever branch ran,
                // including none.
                if (mOnPlayClickListener != null) {
                    mOnPlayClickListener.onPlayClick(this);
                }
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setTextAndProgress also calls setProgress, so without this check each refresh would
        // trigger a seek too. The percent maps back to milliseconds: progress 25 of a 200000 ms
        // video seeks to 50000.
        if (fromUser) {// 防止死循环
            int time = getDuration() * progress / 100;// 根据拖动的百分比
            mMediaPlayer.seekTo(time);
            GlobalLog.V(TAG, "seekTo " + time + " [" + hashCode() + "] ");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // NONE
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // NONE
    }

    /** ---------- 控制条消失与显示相关 ----------- start */
    /**
     * 更新视图为播放或者暂停状态
     */
    private void playingOrPausStatus() {
        // Shows both bars and the start button and hides the thin bottom bar, then restarts the
        // hide countdown and the 500 ms progress refresh; it serves both play and pause, with
        // updateStartImage choosing the icon from mCurrentState.
        mControlCover.setVisibility(View.INVISIBLE);
        thumbImageView.setVisibility(View.INVISIBLE);;// Thumb隐藏
        mControlLayoutBottom.setVisibility(View.VISIBLE);
        mControlLayoutTop.setVisibility(View.VISIBLE);
        mControlLoading.setVisibility(View.INVISIBLE);
        mControlStart.setVisibility(View.VISIBLE);
        mControlBottomProgressBar.setVisibility(View.INVISIBLE);
        startDismissControlViewTimer();
        updateStartImage();
        startProgressTimer();
    }

    /**
     * 更新视图为暂停和播放时隐藏状态
     */
    private void playingOrPauseIsHideStatus() {
        // Reached from the dismiss timer: only the thin bottom bar stays visible, so progress can
        // still be seen while the controls are hidden.
        mControlCover.setVisibility(View.INVISIBLE);
        thumbImageView.setVisibility(View.INVISIBLE);;// Thumb隐藏
        mControlLayoutBottom.setVisibility(View.INVISIBLE);
        mControlLayoutTop.setVisibility(View.INVISIBLE);
        mControlLoading.setVisibility(View.INVISIBLE);
        mControlStart.setVisibility(View.INVISIBLE);
        mControlBottomProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * 更新视图为加载状态
     */
    private void loadingStatus() {
        // Cover and loader only; the start button is hidden so it cannot be tapped again during
        // loading.
        mControlCover.setVisibility(View.VISIBLE);
        thumbImageView.setVisibility(View.INVISIBLE);// 加载状态Thumb不显示
        mControlLayoutBottom.setVisibility(View.INVISIBLE);
        mControlLayoutTop.setVisibility(View.INVISIBLE);
        mControlLoading.setVisibility(View.VISIBLE);
        mControlStart.setVisibility(View.INVISIBLE);
        mControlBottomProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * 更新视图为正常初始化状态
     */
    private void normalStatus() {
        // Initial look: cover, thumbnail and start button, with no bars.
        mControlCover.setVisibility(View.VISIBLE);
        thumbImageView.setVisibility(View.VISIBLE);// 初始状态Thumb显示
        mControlLayoutBottom.setVisibility(View.INVISIBLE);
        mControlLayoutTop.setVisibility(View.INVISIBLE);
        mControlLoading.setVisibility(View.INVISIBLE);
        mControlStart.setVisibility(View.VISIBLE);
        mControlBottomProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * PS：视图变为错误状态
     */
    private void errorStatus() {
        // Like the initial look but without the thumbnail; the icon is refreshed so state -1 shows
        // the error image.
        mControlCover.setVisibility(View.VISIBLE);
        thumbImageView.setVisibility(View.INVISIBLE);// 错误状态Thumb隐藏
        mControlLayoutBottom.setVisibility(View.INVISIBLE);
        mControlLayoutTop.setVisibility(View.INVISIBLE);
        mControlLoading.setVisibility(View.INVISIBLE);
        mControlStart.setVisibility(View.VISIBLE);
        mControlBottomProgressBar.setVisibility(View.INVISIBLE);
        updateStartImage();
    }

    /** 延迟几秒之后隐藏控制条 */
    private void startDismissControlViewTimer() {
        // Any pending countdown is cancelled first so only one runs; a cancelled java.util.Timer
        // cannot take new tasks, which is why a new Timer is made each time.
        cancelDismissControlViewTimer();
        DISSMISS_CONTROL_VIEW_TIMER = new Timer();// 监测底部控制条是不是消失
        DISSMISS_CONTROL_VIEW_TIMER.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so views are touched only after
                // posting to the UI thread; if the context is not an Activity the tick does
                // nothing and the field stays set.
                if (getContext() != null && getContext() instanceof Activity) {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Hides only when still in state 3 or 4, so a reset or error that
                            // happened meanwhile keeps its layout; clearing the field marks the
                            // controls as hidden for onClick.
                            if (mCurrentState == 4 || mCurrentState == 3) {
                                playingOrPauseIsHideStatus();
                            }
                            DISSMISS_CONTROL_VIEW_TIMER = null;
                        }
                    });
                }
            }
        }, 2500);
    }

    /** 取消延迟几秒之后隐藏控制条 */
    private void cancelDismissControlViewTimer() {
        if (DISSMISS_CONTROL_VIEW_TIMER != null) {
            DISSMISS_CONTROL_VIEW_TIMER.cancel();
        }
    }

    /**
     * 播放暂停变换按钮
     */
    private void updateStartImage() {
        // Only state 3 gets the pause icon and -1 the error icon; every other state, including 4
        // and 5, shows the play icon.
        if (mCurrentState == 3) {
            mControlStart.setImageResource(R.drawable.jc_click_pause_selector);
        } else if (mCurrentState == -1) {
            mControlStart.setImageResource(R.drawable.jc_click_error_selector);
        } else if (mCurrentState == 4) {
            mControlStart.setImageResource(R.drawable.jc_click_play_selector);
        } else if (mCurrentState == 5) {
            mControlStart.setImageResource(R.drawable.jc_click_play_selector);
        } else {
            mControlStart.setImageResource(R.drawable.jc_click_play_selector);
        }
    }

    /**
     * The first tick runs at once, then every 500 ms; it passes 0 so the buffering value is left
     * as it was.
     */
    private void startProgressTimer() {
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
                                setTextAndProgress(0);
                            }
                        }
                    });
                }
            }
        }, 0, 500);
    }

    private void cancelProgressTimer() {
        if (UPDATE_PROGRESS_TIMER != null) {
            UPDATE_PROGRESS_TIMER.cancel();
        }
    }

    /**
     * 设定SeekBar进度相关
     */
    private void setTextAndProgress(int secProgress) {
        // Zero is the no-buffer-value signal used by the progress timer, so a real 0 percent is
        // never written here.
        if (secProgress != 0) {// 当设定的缓存不等于0时才去设置缓存
            mProgressBar.setSecondaryProgress(secProgress);// 缓存
        }
        // 播放的位置
        long currentpostion = mMediaPlayer.getCurrentPosition();
        long duration = mMediaPlayer.getDuration();// 总的时间
        // Integer percent of the position, with a zero duration replaced by 1 to avoid dividing by
        // zero; 50000 ms of 200000 ms gives 25.
        int progress = (int) (currentpostion * 100 / (duration == 0 ? 1 : duration));// 进度百分比
        GlobalLog.V("setTextAndProgress", "currentpostion:" + currentpostion + " duration:" + duration + " progress:" + progress);
        // Progress 0 never updates. Otherwise any forward move or a backward drop of more than 2
        // points is written: with the bar at 50, both 51 and 40 are set, while 49 and 48 are not.
        // The time label only changes together with the bars.
        if (progress != 0 && (mProgressBar.getProgress() - progress > 2 || mProgressBar.getProgress() - progress < 0)) {// 当百分比有跳跃的时候去设置一次保证正常显示
            mProgressBar.setProgress(progress);// 拖动条
            mCurrentTime.setText(buildTimeMilli(currentpostion));// 当前播放位置
            mControlBottomProgressBar.setProgress(progress);// 底部进度条
        }
    }

    /** ---------- 控制条消失与显示相关 ----------- end */

    /**
     * -------------------------------------
     * start-----------------公共对外方法--------------------------------------------
     */
    public void setOnPlayClickListener(OnPlayClickListener listener) {
        mOnPlayClickListener = listener;
    }

    public void setFullScreenListener(FullScreenListener listener) {
        mFullScreenListener = listener;
    }

    /**
     * Full screen shows the shrink icon and the back button; otherwise the enlarge icon shows and
     * the back button is gone unless mBackBtnShowAlways is set.
     */
    public void setFullScreen(boolean fullscreen) {
        ismFullScreen = fullscreen;
        if (ismFullScreen) {
            mFullScreen.setImageResource(R.drawable.jc_shrink);// 全屏幕进来的一律显示返回按钮并且全称按钮显示缩小的图片当前是全屏显示
            mControlBack.setVisibility(View.VISIBLE);
        } else {
            mFullScreen.setImageResource(R.drawable.jc_enlarge);// 非全屏时全屏按钮显示放大的图片并且隐藏返回按钮
            mControlBack.setVisibility(View.GONE);
        }
        if (mBackBtnShowAlways) {
            mControlBack.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 非全屏幕的时候返回按钮是不是显示这设置对外公共方法
     *
     * @param flag
     */
    public void showBackBtnAlwaysShow(boolean flag) {
        // Visibility changes at once whatever ismFullScreen is, so passing false while in full
        // screen hides the back button until the next setFullScreen call.
        mBackBtnShowAlways = flag;
        if (mBackBtnShowAlways) {
            mControlBack.setVisibility(View.VISIBLE);
        } else {
            mControlBack.setVisibility(View.GONE);
        }
    }

    public void setBackClickListener(BackClickListener listener) {
        mBackClickListener = listener;
    }

    public boolean isFullScreen() {
        return ismFullScreen;
    }

    /**
     * Returns whole seconds, truncated: 83500 ms gives 83. Outside states 3 and 4, or when the
     * player throws IllegalStateException, it returns 0.
     */
    public int getCurrentPositionWhenPlaying() {
        int position = 0;
        if (mCurrentState == 3 || mCurrentState == 4) {
            try {
                position = (int) mMediaPlayer.getCurrentPosition();
            } catch (java.lang.IllegalStateException e) {
                e.printStackTrace();
                return position;
            }
        }
        position = position / 1000;
        return position;
    }

    /** 隐藏播放按钮 */
    public void hidePlayBtn() {
        mControlStart.setVisibility(INVISIBLE);
    }

    /** 显示播放按钮 */
    public void showPlayBtn() {
        mControlStart.setVisibility(VISIBLE);
    }

    /**
     * 设置缩放属性
     *
     * @param scaletype
     */
    public void setThumbImageViewScaleType(ImageView.ScaleType scaletype) {
        thumbImageView.setScaleType(scaletype);
    }

    /**
     * -------------------------------------
     * end-----------------公共对外方法--------------------------------------------
     */

    private void reSetTextAndProgress() {
        // Clears both seek bar levels, the time label and the thin bar, so the next
        // setTextAndProgress compares against 0.
        mProgressBar.setSecondaryProgress(0);
        mProgressBar.setProgress(0);
        mCurrentTime.setText("00:00");
        mControlBottomProgressBar.setProgress(0);
    }

    public interface BackClickListener {
        public void onBackClick();
    }

    public interface OnPlayClickListener {
        void onPlayClick(IjkVideoViewOldFullScreen videoView);
    }

    /**
     * onExpend is called from the full-screen button outside full screen; onShrik is called from
     * that button or from the back button in full screen.
     */
    public interface FullScreenListener {
        public void onExpend();

        public void onShrik();
    }

    /**
     * After the inherited stop, the panel returns to its initial look and both timers are
     * cancelled.
     */
    @Override
    public void stopPlayback() {
        super.stopPlayback();
        reSetControllView();
    }

    /**
     * After the inherited pause, the controls are shown and both timers restarted; the icon
     * follows whatever mCurrentState the inherited pause left.
     */
    @Override
    public void pause() {
        super.pause();
        playingOrPausStatus();
    }

}
