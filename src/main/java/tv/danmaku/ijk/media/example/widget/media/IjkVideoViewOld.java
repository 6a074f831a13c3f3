/*
 * Abstract player base that lets subclasses supply a control panel and receive player events
 * through simple hooks. It registers itself as IjkVideoView's prepared, completion and error
 * listener, so those hooks run after the parent's internal listeners have updated the states;
 * buffering updates come straight from the player. Unlike in the parent, setting a path does not
 * open the player; a subclass calls openVideo itself.
 */
package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 带控制面板的播放控件基类。setVideoPath 只记下地址，由子类在点击播放时 openVideo；
 * 子类自己维护 mCurrentState/mTargetState，并通过下面几个钩子响应播放器事件。
 */
public abstract class IjkVideoViewOld extends IjkVideoView implements IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnBufferingUpdateListener {

    // addControllLayout 填入并 addView 的控制面板
    protected View mControllLayout;

    public IjkVideoViewOld(Context context) {
        super(context);
        initControll();
    }

    public IjkVideoViewOld(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControll();
    }

    public IjkVideoViewOld(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initControll();
    }

    public IjkVideoViewOld(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initControll();
    }

    /**
     * Runs after the IjkVideoView constructor has added the SurfaceView, so a panel added to this
     * frame is drawn on top of the video.
     */
    private void initControll() {
        // The panel is added here, before onFinishInflate, so subclasses can look up its views there.
        addControllLayout();
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
        // There is no setter for this listener, so the field is assigned directly; openVideo
        // passes it to each new player.
        mOnBufferingUpdateListener = this;
    }

    /** 添加播放器控制面板 */
    protected abstract void addControllLayout();

    /** 准备完毕，状态已是 2 */
    protected abstract void onPreparedListener();

    /** 播放完毕，状态已是 5 */
    protected abstract void onCompletionListener();

    /** 播放出错，状态已是 -1 */
    protected abstract void onErrorListener();

    /** 缓冲进度百分比 */
    protected abstract void mBufferingUpdateListener(int percent);

    @Override
    public void onPrepared(IMediaPlayer mp) {
        onPreparedListener();
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        onCompletionListener();
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        onErrorListener();
        // Returning true tells the parent's error listener, and through it the player, that the
        // error was handled.
        return true;
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        mBufferingUpdateListener(percent);
    }

    @Override
    public void setVideoPath(String path) {
        mPath = path;
    }

    /**
     * 毫秒转成 mm:ss，满一小时为 h:mm:ss
     */
    protected String buildTimeMilli(long ms) {
        long s = ms / 1000;
        if (s >= 3600) {
            // Example: 3725000 ms is 3725 s, shown as 1:02:05; 65000 ms gives 01:05. Leftover
            // milliseconds are dropped.
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /**
     * 不支持后台播放
     */
    public boolean isBackgroundPlayEnabled() {
        return false;
    }

    /**
     * 离开画面后继续播放（只剩声音）
     */
    public void enterBackground() {
        if (mMediaPlayer != null) {
            // Only the display is detached; the player itself is not paused or released.
            mMediaPlayer.setDisplay(null);
        }
    }

    /**
     * 后台播放没有另外的服务，播放器由 stopPlayback/release 结束，这里无事可做
     */
    public void stopBackgroundPlay() {
    }
}
