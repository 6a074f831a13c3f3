/*
 * Wraps an IjkVideoView with a thumbnail, loading spinner and play toggle to preview one segment
 * of a video, from mStartTime to mStartTime + mDuration. setVideoInfo loads the thumbnail and path
 * and picks the whole file's range, while seekTo picks a new segment and plays it. startPlay,
 * stopPlay and taps on the cover start or pause playback. While it runs, a 300 ms timer checks the
 * position and calls playCompletion once the segment end is passed, which pauses and rewinds to
 * the segment start.
 */
package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.prilalio.cartools.R;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.util.ImageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IjkVideoViewForVideoCut extends RelativeLayout implements View.OnClickListener {
    private Context mContext;

    private IjkVideoView mIjkVideoView;
    public ImageView mThumbNail;
    private ProgressBar mLoadingProgressBar;
    private FrameLayout mPlayBtn;
    private ImageView mPlayTag;

    private VideoPreViewListener mVideoPreViewListener;

    // 是否在设置中
    private boolean isSeekMode = false;

    public IjkVideoViewForVideoCut(Context context) {
        super(context);
        this.mContext = context;
        initView();
    }

    public IjkVideoViewForVideoCut(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initView();
    }

    public IjkVideoViewForVideoCut(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        initView();
    }

    // 注册各个控件
    private void initView() {
        // Inflating with attachToRoot true adds the layout as this view's children, so
        // findViewById on this view finds the inner IjkVideoView; every constructor calls this, so
        // the child views exist before any public method runs.
        View playerview = LayoutInflater.from(mContext).inflate(R.layout.ijkvideoview_videocut_layout, IjkVideoViewForVideoCut.this, true);

        mIjkVideoView = (IjkVideoView) findViewById(R.id.videoview);
        mLoadingProgressBar = (ProgressBar) playerview.findViewById(R.id.control_loading);
        mPlayBtn = (FrameLayout) playerview.findViewById(R.id.control_cover);
        mPlayTag = (ImageView) playerview.findViewById(R.id.control_start);

        mThumbNail = (ImageView) playerview.findViewById(R.id.iv_thumbnail);

        // 添加点击事件
        mPlayBtn.setOnClickListener(this);
        mIjkVideoView.setOnPreparedListener(mOnPreparedListener);
        mIjkVideoView.setOnCompletionListener(mOnCompletionListener);
        mIjkVideoView.setOnErrorListener(mOnErrorListener);
        mIjkVideoView.setOnInfoListener(mOnInfoListener);
    }

    private int mStartTime;// 播放的开始位置，以毫秒为单位
    private int mDuration;// 需要播放的总时长

    /**
     * 开始播放
     */
    public void  startPlay() {
        // Clearing isSeekMode lets later taps on the cover report pause and start to the listener
        // again.
        isSeekMode = false;

        if (mVideoPreViewListener != null) {
            mVideoPreViewListener.onPreViewStart(mDuration);
        }

        // When getCurrentState() returns 1 the spinner stays visible until onPrepared hides it; in
        // any other state all three overlays are hidden at once.
        if (mIjkVideoView.getCurrentState() == 1) {
            mLoadingProgressBar.setVisibility(VISIBLE);
            mPlayTag.setVisibility(GONE);
            mThumbNail.setVisibility(GONE);
        } else {
            mLoadingProgressBar.setVisibility(GONE);
            mPlayTag.setVisibility(GONE);
            mThumbNail.setVisibility(GONE);
        }

        mIjkVideoView.seekTo(mStartTime);
        mIjkVideoView.start();

        startProgressTimer();
    }

    /**
     * 停止播放
     */
    public void stopPlay() {
        mIjkVideoView.pause();
        mIjkVideoView.seekTo(mStartTime);

        mPlayTag.setVisibility(VISIBLE);

        if (mVideoPreViewListener != null) {
            mVideoPreViewListener.onSeekToStart();
        }

        startProgressTimer();
    }

    /**
     * 播放
     */
    public void seekTo(int startTime, int duration) {
        // Arguments are seconds and are stored as milliseconds: seekTo(5, 10) gives mStartTime
        // 5000 and mDuration 10000, so the timer ends playback once the position reaches 15000.
        // Setting isSeekMode here keeps onClick from notifying the listener.
        isSeekMode = true;

        // 单位转换
        mStartTime = startTime * 1000;
        mDuration = duration * 1000;

        mThumbNail.setVisibility(GONE);

        mIjkVideoView.seekTo(mStartTime);
        mIjkVideoView.start();

        startProgressTimer();

        if (mVideoPreViewListener != null) {
            mVideoPreViewListener.onSeekToStart();
        }
    }

    public void stopPlayback() {
        // The timer is cancelled first so its task stops polling the player before playback is
        // torn down.
        cancelProgressTimer();
        mIjkVideoView.stopPlayback();
    }

    // 设置视频文件信息
    public void setVideoInfo(VideoFileInfo video) {
        ImageLoader.getInstance().displayImage("file://" + video.getLocalthumbnail(), mThumbNail, ImageUtils.getOptionsForVideo());

        mIjkVideoView.setVideoPath(video.getLocalpath());
        mStartTime = 0;
        // The segment restarts at 0 and its length is endtime minus starttime taken as is, with no
        // unit conversion, unlike seekTo.
        mDuration = (int) (video.getEndtime() - video.getStarttime());
    }

    // 注册准备监听
    private IMediaPlayer.OnPreparedListener mOnPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            mLoadingProgressBar.setVisibility(GONE);
        }
    };

    // 注册播放完成监听
    private IMediaPlayer.OnCompletionListener mOnCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            playCompletion();
        }
    };

    /**
     * Used by both the completion listener and the progress timer; rewinding to mStartTime lets
     * the next start replay the same segment.
     */
    private void playCompletion() {
        mIjkVideoView.pause();
        mIjkVideoView.seekTo(mStartTime);

        mPlayTag.setVisibility(VISIBLE);

        cancelProgressTimer();
    }

    // 注册错误监听
    private IMediaPlayer.OnErrorListener mOnErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            return true;
        }
    };

    // 注册信息监听
    private IMediaPlayer.OnInfoListener mOnInfoListener = new IMediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            switch (what) {
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    if (mIjkVideoView.getCurrentPosition() > 300) {
                    }

                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    if (mIjkVideoView.getCurrentState() != 3) {
                        if (mIjkVideoView.getCurrentState() == 4) {
                        }
                    }
                    break;
            }
            return false;
        }
    };

    /* Allocate one timer object */
    protected static Timer UPDATE_PROGRESS_TIMER;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.control_cover:
                // A state of -1 goes through startPlay, which rewinds to the segment start;
                // otherwise the tap toggles between pause and start at the current position.
                if (mIjkVideoView.getCurrentState() == -1) {
                    startPlay();
                } else {
                    if (mIjkVideoView.isPlaying()) {
                        mIjkVideoView.pause();

                        mPlayTag.setVisibility(VISIBLE);

                        // After seekTo, isSeekMode stays true until startPlay, so taps in that
                        // time pause or resume without notifying the listener.
                        if (!isSeekMode && mVideoPreViewListener != null) {
                            mVideoPreViewListener.onPreViewPause();
                        }
                    } else {
                        mIjkVideoView.start();

                        mLoadingProgressBar.setVisibility(GONE);
                        mPlayTag.setVisibility(GONE);
                        mThumbNail.setVisibility(GONE);

                        if (!isSeekMode && mVideoPreViewListener != null) {
                            mVideoPreViewListener.onPreViewStart(mDuration);
                        }
                    }

                    // The timer is restarted on both pause and resume; startProgressTimer first
                    // cancels the previous one.
                    startProgressTimer();
                }

                break;
        }
    }

    private void startProgressTimer() {
        // UPDATE_PROGRESS_TIMER is static, so there is one timer for all instances, and this
        // cancel stops whichever timer was started last, including one started by another
        // instance.
        cancelProgressTimer();
        UPDATE_PROGRESS_TIMER = new Timer();
        // Stops playback once the selected segment end is reached
        UPDATE_PROGRESS_TIMER.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's background thread; posting to the video view
                // moves the position check and playCompletion onto the UI thread, where the views
                // may be touched. The task runs at once and then every 300 ms, so playback can
                // pass the segment end by up to about 300 ms plus the posting delay.
                mIjkVideoView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mIjkVideoView.getCurrentPosition() >= (mStartTime + mDuration)) {
                            playCompletion();
                        }
                    }
                });
            }
        }, 0, 300);
    }

    private void cancelProgressTimer() {
        // The field is not cleared after cancel; cancelling an already cancelled Timer has no
        // effect, so repeated calls do nothing more.
        if (UPDATE_PROGRESS_TIMER != null) {
            UPDATE_PROGRESS_TIMER.cancel();
        }
    }

    public void setVideoPreViewListener(VideoPreViewListener preViewListener) {
        mVideoPreViewListener = preViewListener;
    }

    public interface VideoPreViewListener {
        public void onPreViewStart(int duration);

        public void onPreViewPause();

        public void onSeekToStart();
    }
}
