/*
 * Combines an IjkVideoView and a SimpleMediaController in one inflated layout. Player callbacks
 * become controller display states, and controller taps become play, pause or restart. Callers
 * drive it through start, stopPlayback and release, and start records the path so that a tap after
 * an error can reload it. A timer ticks every 300 ms and posts position and duration to the
 * controller; completion, error and stopPlayback cancel it.
 */
package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.prilalio.cartools.R;
import com.prilalio.cartools.util.GlobalLog;

import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 视频播放控件 简化版本
 */
public class IjkVideoViewSimple extends RelativeLayout implements SimpleMediaController.OnClickListener {


    private static final String TAG = IjkVideoViewSimple.class.getSimpleName();

    private Context mContext;

    /**
     * Last path given to start, reused by onPlayClick to reload after an error; null until start
     * is first called.
     */
    private String mPath;

    private IjkVideoView mIjkVideoView;

    private SimpleMediaController mController;

    /**
     * Static, so every instance of this class shares one timer, and starting progress in one
     * instance cancels the ticks of any other. It is replaced rather than reused because a
     * cancelled Timer cannot be scheduled again.
     */
    protected static Timer UPDATE_PROGRESS_TIMER;

    private VideoPlayComptitionListener mVideoPlayComptitionListener;

    public IjkVideoViewSimple(Context context) {
        super(context);
        this.mContext = context;
        initView();
    }

    private void initView() {
        // attachToRoot is true, so the video view and controller become children of this layout
        // and the findViewById calls below can find them.
        LayoutInflater.from(mContext).inflate(R.layout.ijkvideoviewsimple_player,
                this, true);
        mIjkVideoView = (IjkVideoView) findViewById(R.id.videoview);
        mController = (SimpleMediaController) findViewById(R.id.control_layout);
        mController.setOnClickListener(this);

        mIjkVideoView.setOnPreparedListener(mOnPreparedListener);
        mIjkVideoView.setOnCompletionListener(mOnCompletionListener);
        mIjkVideoView.setOnErrorListener(mOnErrorListener);
        mIjkVideoView.setOnInfoListener(mOnInfoListener);
    }

    private IMediaPlayer.OnPreparedListener mOnPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            mController.onPlayingStatus();
        }
    };

    private IMediaPlayer.OnCompletionListener mOnCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            mController.onPlayCompleteStatus();
            if (mVideoPlayComptitionListener != null) {
                mVideoPlayComptitionListener.onPlayComptition();
            }
            cancelProgressTimer();
        }
    };


    private IMediaPlayer.OnErrorListener mOnErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            mController.onErrorStatus();
            cancelProgressTimer();
            return true;
        }
    };

    private IMediaPlayer.OnInfoListener mOnInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            switch (what) {
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    GlobalLog.V(TAG, "MEDIA_INFO_BUFFERING_START:" + mIjkVideoView.getCurrentState());
                    // Only buffering after the position passes 300 switches to the buffering look.
                    // Earlier buffering keeps the loading look that start already set.
                    if (mIjkVideoView.getCurrentPosition() > 300) {
                        mController.onBufferingStart();
                    }
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    GlobalLog.V(TAG, "MEDIA_INFO_BUFFERING_END:" + mIjkVideoView.getCurrentState());
                    // 3: playing, 4: paused
                    if (mIjkVideoView.getCurrentState() == 3) {
                        mController.onPlayingStatus();
                    } else if (mIjkVideoView.getCurrentState() == 4) {
                        mController.onPauseStatus();
                    }
                    break;
            }
            return false;
        }
    };

    @Override
    public void onPlayClick() {
        // -1: error state, restart playback from the saved path
        if (mIjkVideoView.getCurrentState() != -1) {
            // A playing video pauses but keeps the timer, so ticks go on posting the frozen
            // position. A paused video resumes and gets a fresh timer.
            if (mIjkVideoView.isPlaying()) {
                mIjkVideoView.pause();
                mController.onPauseStatus();
            } else {
                mIjkVideoView.start();
                mController.onPlayingStatus();
                startProgressTimer();
            }
        } else {
            start(mPath);
        }
    }

    public void start(String path) {
        mPath = path;
        // 0: idle state
        if (mIjkVideoView.getCurrentState() != 0) {
            // A player that is not idle is stopped first so the new path replaces the current
            // stream. Both branches show loading until onPrepared switches to playing.
            mController.onLoadingStatus();
            mIjkVideoView.stopPlayback();
            mIjkVideoView.setVideoPath(path);
            mIjkVideoView.start();
        } else {
            mController.onLoadingStatus();
            mIjkVideoView.setVideoPath(path);
            mIjkVideoView.start();
        }
        // The timer starts before onPrepared fires, so the first ticks run before preparation
        // ends; setProgress divides by 1 when the duration is 0.
        startProgressTimer();
    }

    public void stopPlayback() {
        mIjkVideoView.stopPlayback();
        cancelProgressTimer();
    }

    private void startProgressTimer() {
        // Cancels any earlier timer so that repeated starts do not leave several timers posting at
        // once.
        cancelProgressTimer();
        //设置更新视频播放进度的timertask
        UPDATE_PROGRESS_TIMER = new Timer();
        UPDATE_PROGRESS_TIMER.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's background thread, so the update is posted to the
                // view's thread, where the controller's views may be changed.
                mIjkVideoView.post(new Runnable() {
                    @Override
                    public void run() {
                        mController.setProgress(mIjkVideoView.getCurrentPosition(), mIjkVideoView.getDuration());
                    }
                });
            }
        }, 0, 300);
    }

    private void cancelProgressTimer() {
        if (UPDATE_PROGRESS_TIMER != null) {
            UPDATE_PROGRESS_TIMER.cancel();
        }
    }

    public void release() {
        mIjkVideoView.release(true);
    }

    public interface VideoPlayComptitionListener {
        void onPlayComptition();
    }

    public void setVideoPlayComptitionListener(VideoPlayComptitionListener listener) {
        this.mVideoPlayComptitionListener = listener;
    }


}
