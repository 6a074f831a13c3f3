/*
 * Shows playback state over the video by switching the visibility of a play/error icon, a bottom
 * progress bar, a loading spinner and a time label. The children are looked up in onFinishInflate,
 * so this view must come from an XML layout that holds those ids. The owning player view calls the
 * state methods, and its timer feeds setProgress. Taps on the cover go to the nested
 * OnClickListener.
 */
package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilalio.cartools.R;
import com.prilalio.cartools.util.TimeUtils;

/**
 * VideoView 界面 status 控制器 简化版本
 */
public class SimpleMediaController extends RelativeLayout implements MediaControllerViewStatus, View.OnClickListener {

    private FrameLayout mControllCover;

    private ImageView mControllPlay;

    private ProgressBar mPlayProgress, mLoadingProgress;

    private TextView mPlayTime;

    /**
     * Typed by the nested OnClickListener interface, which shadows View.OnClickListener inside
     * this class.
     */
    private OnClickListener mOnClickListener;

    /**
     * onFinishInflate runs only when this view is inflated from XML, so built this way the child
     * fields stay null.
     */
    public SimpleMediaController(Context context) {
        super(context);
    }

    public SimpleMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleMediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mControllCover = (FrameLayout) findViewById(R.id.control_cover);
        mControllPlay = (ImageView) findViewById(R.id.control_start);
        mPlayProgress = (ProgressBar) findViewById(R.id.control_bottom_progressbar);
        mLoadingProgress = (ProgressBar) findViewById(R.id.control_loading);
        mPlayTime = (TextView) findViewById(R.id.tv_time);
        initAction();
    }

    private void initAction() {
        mControllCover.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids other than the cover are ignored, and if no listener is set the tap is dropped.
        switch (v.getId()) {
            case R.id.control_cover:
                if (mOnClickListener != null) {
                    mOnClickListener.onPlayClick();
                }
                break;
        }
    }

    @Override
    public void onLoadingStatus() {
        // INVISIBLE keeps each view's space, so the layout does not shift between states.
        mControllPlay.setVisibility(View.INVISIBLE);
        mPlayProgress.setVisibility(View.VISIBLE);
        mLoadingProgress.setVisibility(View.VISIBLE);
        mPlayTime.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPlayingStatus() {
        mControllPlay.setVisibility(View.INVISIBLE);
        mPlayProgress.setVisibility(View.VISIBLE);
        mLoadingProgress.setVisibility(View.INVISIBLE);
        mPlayTime.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPauseStatus() {
        mControllPlay.setVisibility(View.VISIBLE);
        mControllPlay.setImageResource(R.drawable.jc_click_play_selector);
        mPlayProgress.setVisibility(View.VISIBLE);
        mLoadingProgress.setVisibility(View.INVISIBLE);
        mPlayTime.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlayCompleteStatus() {
        // Completion and error differ only in the icon drawable. Progress, spinner and time are
        // hidden in both.
        mControllPlay.setVisibility(View.VISIBLE);
        mControllPlay.setImageResource(R.drawable.jc_click_play_selector);
        mPlayProgress.setVisibility(View.INVISIBLE);
        mLoadingProgress.setVisibility(View.INVISIBLE);
        mPlayTime.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onErrorStatus() {
        mControllPlay.setVisibility(View.VISIBLE);
        mControllPlay.setImageResource(R.drawable.jc_click_error_selector);
        mPlayProgress.setVisibility(View.INVISIBLE);
        mLoadingProgress.setVisibility(View.INVISIBLE);
        mPlayTime.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBufferingStart() {
        mControllPlay.setVisibility(View.INVISIBLE);
        mPlayProgress.setVisibility(View.VISIBLE);
        mLoadingProgress.setVisibility(View.VISIBLE);
        mPlayTime.setVisibility(View.VISIBLE);
    }

    public void setProgress(int currentPostion, int duration) {
        Log.d("setProgress", "currentPostion:" + currentPostion + ";duration:" + duration);
        // Integer percent. Position 2500 of duration 10000 gives 25. A zero duration is divided as
        // 1, so no ArithmeticException is thrown.
        int progress = currentPostion * 100 / (duration == 0 ? 1 : duration);
        mPlayProgress.setProgress(progress);
        // Formats the remaining time plus 700 as mm:ss. For duration 10000 and position 2500 it
        // formats 8200.
        mPlayTime.setText(TimeUtils.longToStr(duration - currentPostion + 700, "mm:ss"));
    }

    /**
     * Overloads View.setOnClickListener rather than overriding it, since the parameter is the
     * nested interface; it does not make this view itself clickable.
     */
    public void setOnClickListener(OnClickListener listener) {
        this.mOnClickListener = listener;
    }

    public interface OnClickListener {
        void onPlayClick();
    }

}
