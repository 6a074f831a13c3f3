/*
 * Video view that owns one IjkMediaPlayer at a time and drives it through integer states. A
 * separate target state holds what the caller last asked for. Calls made before preparation
 * finishes are recorded: start and pause set the target, seekTo stores a position, and the
 * internal prepared listener applies them once the state reaches 2. The internal listeners update
 * both states before passing events on to the listeners callers set. The SurfaceView's callbacks
 * attach or detach the display on whatever player exists.
 */
package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 视频播放控件：SurfaceView 加 IjkMediaPlayer。
 * 状态：-1 错误，0 空闲，1 准备中，2 准备好，3 播放中，4 暂停，5 播放完。
 * The player is opened as soon as a path is set; the surface is attached whenever it exists.
 */
public class IjkVideoView extends FrameLayout implements SurfaceHolder.Callback {

    protected Context mAppContext;
    protected IMediaPlayer mMediaPlayer;
    protected int mCurrentState = 0;
    // 想要到达的状态，准备好后据此决定是否开播
    protected int mTargetState = 0;
    protected String mPath;
    /**
     * Read only when openVideo builds a player, so a value set later applies to the next open.
     */
    protected IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;

    private SurfaceHolder mSurfaceHolder;
    /**
     * Zero means no pending seek, so a seekTo(0) made before preparation is not replayed.
     */
    private int mSeekWhenPrepared;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    /**
     * Like the buffering listener, this is handed to the player in openVideo and is not passed to
     * a player that is already open.
     */
    private IMediaPlayer.OnInfoListener mOnInfoListener;

    public IjkVideoView(Context context) {
        super(context);
        initVideoView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initVideoView(context);
    }

    private void initVideoView(Context context) {
        mAppContext = context.getApplicationContext();
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setVideoPath(String path) {
        mPath = path;
        // A new path drops any seek pending for the old one, while the target state carries over.
        mSeekWhenPrepared = 0;
        openVideo();
    }

    /**
     * 释放旧播放器，新建一个并异步准备；目标状态不变
     */
    protected void openVideo() {
        if (mPath == null) {
            return;
        }
        // release(false) keeps mTargetState, so a start() issued before or during the previous
        // open still plays the new source once it is prepared.
        release(false);
        try {
            mMediaPlayer = new IjkMediaPlayer();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnInfoListener(mOnInfoListener);
            mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
            mMediaPlayer.setDataSource(mPath);
            // mSurfaceHolder is null until the surface exists; surfaceCreated attaches it later.
            mMediaPlayer.setDisplay(mSurfaceHolder);
            // Set first: a player may report prepared before prepareAsync returns.
            mCurrentState = 1;
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // Reports through the internal listener, so both states become -1 just as for a player
            // error; mMediaPlayer is passed as it stands.
            mErrorListener.onError(mMediaPlayer, 1, 0);
        }
    }

    private IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // The caller's listener runs after the state is 2 but before the pending seek and
            // start, so it already sees a playable player.
            mCurrentState = 2;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            if (mSeekWhenPrepared != 0) {
                seekTo(mSeekWhenPrepared);
            }
            // Example: setVideoPath followed at once by start() leaves state 1 and target 3; start
            // only records the target, and playback begins here when preparation ends.
            if (mTargetState == 3) {
                start();
            }
        }
    };

    private IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            mCurrentState = 5;
            mTargetState = 5;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            mCurrentState = -1;
            mTargetState = -1;
            // The player receives true only if a caller's listener exists and reports the error as
            // handled.
            return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
        }
    };

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    private boolean isInPlaybackState() {
        // True for states 2 to 5 while a player exists; idle, preparing and error all keep calls
        // away from the player.
        return mMediaPlayer != null && mCurrentState != -1 && mCurrentState != 0 && mCurrentState != 1;
    }

    /**
     * 未准备好时只记下要播放，准备好后自动开始
     */
    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = 3;
        }
        mTargetState = 3;
    }

    public void pause() {
        // A prepared player that is not playing is left as it is. The target still becomes 4,
        // which cancels a start that is still waiting on preparation.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = 4;
        }
        mTargetState = 4;
    }

    /**
     * 未准备好时记下位置，准备好后再跳
     */
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    /**
     * 未准备好时为 0
     */
    public int getDuration() {
        // The player's long duration in milliseconds is narrowed to int.
        return isInPlaybackState() ? (int) mMediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public void stopPlayback() {
        release(true);
    }

    /**
     * 释放播放器回到空闲；cleartargetstate 为 true 时连目标状态一起清掉
     */
    public void release(boolean cleartargetstate) {
        // With no player nothing changes, not even the target state.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = 0;
            if (cleartargetstate) {
                mTargetState = 0;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
        // Only the display is dropped; the player is neither paused nor released here, and
        // surfaceCreated attaches the next holder.
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(null);
        }
    }
}
