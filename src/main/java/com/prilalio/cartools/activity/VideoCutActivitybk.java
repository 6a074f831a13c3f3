/*
 * Lets the user pick a 20-second stretch of a recorded video and cut it out with FFmpeg. On
 * create, sizes are measured and the views are bound, then a background query finds the stored
 * video record for the "file" intent extra and the signed-in user. When a record is found,
 * refreshView starts playback and fills a horizontal strip with one gray frame per 5 seconds of
 * video, padded by blank views on both sides. Scrolling the strip sets starttime, which cutvideo
 * later reads to run FFmpeg and pass the new clip record on to VideoCutShareActivity.
 */
package com.prilalio.cartools.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.api.NetworkUrls;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.cut.FFmpegcore;
import com.prilalio.cartools.download.FileDownloadUtils;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.GlobalLog;
import com.prilalio.cartools.util.ImageUtils;
import com.prilalio.cartools.util.TimeUtils;
import com.prilalio.cartools.util.Tools;
import com.prilalio.cartools.widget.CustomActionBar;
import com.prilalio.cartools.widget.MGHorizontalScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoViewOldFullScreen;

public class VideoCutActivitybk extends BaseActivity implements CustomActionBar.OnMenuClickListener,
        IjkVideoViewOldFullScreen.FullScreenListener {

    private static final String TAG = VideoCutActivitybk.class.getSimpleName();
    private IjkVideoViewOldFullScreen mVideoView;
    private DisplayImageOptions mOptions;
    private FFmpegcore mFFmpegcore;
    private VideoFileInfo mVideoInfo;
    private LinearLayout mCutPointContain;
    private MGHorizontalScrollView mHorizontalScrollView;
    private TextView mTvStartCutTime;
    private TextView mTvEndCutTime;
    /**
     * Start of the cut in whole seconds from the start of the video, set only by the strip's touch
     * listener; it stays 0 until the strip is touched.
     */
    private int starttime;
    /**
     * Always starttime plus 20 seconds and used only for display; cutvideo uses its own fixed
     * 20-second length.
     */
    private int endtime;
    private int screenwidth;
    private int cutpointwidth;
    private int cutpointheight;
    /**
     * Width in pixels of one strip frame, a quarter of the selector width, so the selector covers
     * four frames, i.e. 20 seconds at 5 seconds per frame.
     */
    private int imagewidht;
    private int picsize;
    private int totalpicwidth;
    /**
     * Width of the blank views at both ends of the strip, so the first and last frames can scroll
     * under the middle of the screen.
     */
    private int blankwidth;
    private int mVideoViewHeight;

    /**
     * Milliseconds taken off the recorded duration before it is divided into 5-second frames.
     */
    private static final int TIME_ADD = 100;
    private static final int TIME_LIMIT = 5 * 1000;

    private MGHorizontalScrollView.OnMGHorizontalScrollViewTouchEventListener mOnMGHorizontalScrollViewTouchEventListener = new MGHorizontalScrollView.OnMGHorizontalScrollViewTouchEventListener() {
        @Override
        public void onTouchEvent(MotionEvent ev) {
            GlobalLog.V(TAG, "mHorizontalScrollViewTouchListener getScrollY:" + mHorizontalScrollView.getScrollX());

            // Converts scroll offset to seconds: every imagewidht pixels equal 5 seconds, and
            // integer division truncates; e.g. imagewidht 50 and scrollx 120 give 120*5/50 = 12
            // seconds.
            int scrollx = mHorizontalScrollView.getScrollX();
            GlobalLog.V(TAG, "mHorizontalScrollViewTouchListener time:" + scrollx * 5 / imagewidht);
            starttime = scrollx * 5 / imagewidht;
            endtime = starttime + 20;
            // TimeUtils.longToStr receives milliseconds, hence the multiplication by 1000.
            mTvStartCutTime.setText(TimeUtils.longToStr(starttime * 1000, "mm:ss"));
            mTvEndCutTime.setText(TimeUtils.longToStr(endtime * 1000, "mm:ss"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_cut_bk);

        // The views must be bound before loadData, because its onPostExecute calls refreshView,
        // which uses them; the EventBus registration here is undone in onDestroy.
        initView(savedInstanceState);
        loadData();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    private void loadData() {
        // The database lookup runs off the main thread, and the result is applied on the main
        // thread in onPostExecute.
        new AsyncTask<String, Void, VideoFileInfo>() {

            @Override
            protected VideoFileInfo doInBackground(String... params) {
                String path = params[0];
                Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
                try {
                    dao.queryForAll();
                    // Matches both the local path and the current user id; if several rows match,
                    // only the first is used.
                    List<VideoFileInfo> vifs = dao.queryBuilder().where().eq("localpath", path).and()
                            .eq("uid", GlobalUserInfo.getUserInfo().getUserid()).query();
                    if (vifs.size() > 0) {
                        return vifs.get(0);
                    }

                } catch (SQLException e) {
                    // On a database error the task returns null, so nothing is shown and the
                    // finish menu does nothing, since mVideoInfo stays null.
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(VideoFileInfo result) {
                if (result != null) {
                    // Called before refreshView, which chooses between local and remote playback
                    // by the record's status.
                    FileDownloadUtils.getInstance(mContext).setVideoFileStatus(result);
                    refreshView(result);
                }
            }
        }.execute(getIntent().getStringExtra("file"));

    }

    private void initView(Bundle savedInstanceState) {

        initSize();

        mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setHomeButtonEnabled(true);
        mCustomActionBar.setTitle(getResources().getString(R.string.video_cut));
        mCustomActionBar.addCustomActionBarTextMenu(R.id.finish, getResources().getString(R.string.finish));

        mVideoView = (IjkVideoViewOldFullScreen) findViewById(R.id.custom_videoplayer_standard);
        mVideoView.setFullScreenListener(this);

        mOptions = ImageUtils.getOptionsForVideo();

        mFFmpegcore = new FFmpegcore();

        //**************************************视频剪切相关**********************************/
        mCutPointContain = (LinearLayout) findViewById(R.id.ll_cut_selector_contain);
        mHorizontalScrollView = (MGHorizontalScrollView) findViewById(R.id.hs_cut_selector);
        mHorizontalScrollView.setOnMGHorizontalScrollViewTouchEventListener(mOnMGHorizontalScrollViewTouchEventListener);
        mTvStartCutTime = (TextView) findViewById(R.id.tv_cut_starttime);
        mTvEndCutTime = (TextView) findViewById(R.id.tv_cut_endtime);

        // The dialog cannot be dismissed by the user, so the screen stays blocked until the cut
        // task closes it.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
    }

    private void initSize() {

        screenwidth = Tools.getScreenWidth(mContext);
        cutpointwidth = getResources().getDimensionPixelOffset(R.dimen.videocut_selector_width);
        cutpointheight = getResources().getDimensionPixelOffset(R.dimen.videocut_pic_height);
        // E.g. a 200 px selector gives 50 px frames.
        imagewidht = cutpointwidth/4;
        // E.g. a 1080 px screen and a 200 px selector give 440 px of blank space on each side.
        blankwidth = (screenwidth - cutpointwidth)/2;

        mVideoViewHeight = getResources().getDimensionPixelOffset(R.dimen.fragment_event_video_height);
    }

    @Override
    public void onMenuClick(int viewId) {
        switch (viewId) {
            case R.id.iv_customactionbar_back:
                finish();
                break;
            case R.id.finish:
                // mVideoInfo is null until loadData has found a record, so finish is ignored until
                // then.
                if (mVideoInfo!=null) {
                    cutvideo();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 视频剪切
     */
    private void cutvideo() {
        // Runs on the thread pool executor, not the default serial one, so other queued AsyncTasks
        // do not delay the cut.
        new AsyncTask<Void, Void, VideoFileInfo>() {

            @Override
            protected void onPreExecute() {
                mProgressDialog.show();
                mProgressDialog.setMessage(getResources().getString(R.string.cutting));
                super.onPreExecute();
                GlobalLog.V(TAG, "start:" + System.currentTimeMillis());
            }

            @Override
            protected VideoFileInfo doInBackground(Void... params) {
                //设置本地缓存视频关联文件名
                String outpath = VideoFileInfo.getCachFileName(mContext, System.currentTimeMillis() + "");
                // Any old file at the target path is deleted first, so the existence check after
                // FFmpeg reflects only this run.
                File file = new File(outpath);
                if (file.exists()) {
                    file.delete();
                }


                int timelength = 20;
                // Seeks starttime seconds into the source and writes 20 seconds at 15 fps and
                // 1024k video bitrate; both paths must contain no spaces, because the command is
                // split on single spaces into argv.
                String cmd = "ffmpeg -ss " + starttime + " -i " + mVideoInfo.getLocalpath() + " -t " + timelength + " -r 15 -b:v 1024k " + outpath;
                String[] argv = cmd.split(" ");
                Integer argc = argv.length;
                // The return value is ignored; success is judged only by whether a non-empty
                // output file now exists.
                mFFmpegcore.ffmpegcore(argc, argv);
                if (!file.exists() || file.length() == 0) {
                    return null;
                }

                VideoFileInfo cutvif = new VideoFileInfo();
                cutvif.setLocalpath(outpath);
                // The clip start is the source start plus the offset in ms; e.g. a source start of
                // 1,000,000 and starttime 12 give 1,012,000, and the end is 1,032,000.
                cutvif.setStarttime(mVideoInfo.getStarttime() + (starttime * 1000));
                cutvif.setEndtime(cutvif.getStarttime() + 20000);
                cutvif.setEventtype(mVideoInfo.getEventtype());
                cutvif.setFilename(System.currentTimeMillis() + "");
                cutvif.setUid(GlobalUserInfo.getUserInfo().getUserid());
                cutvif.setTimestamp(System.currentTimeMillis());
                // Status 3 is what refreshView treats as a local file, so the clip will be played
                // from outpath.
                cutvif.setStatus(3); //本地就有这个剪切后的视频了，所以设置为下载成功
                //设置文件大小
                file = new File(cutvif.getLocalpath());
                // The size is narrowed to int.
                cutvif.setSize((int) file.length());

                return cutvif;
            }

            @Override
            protected void onPostExecute(VideoFileInfo result) {
                mProgressDialog.dismiss();
                GlobalLog.V(TAG, "end  :" + System.currentTimeMillis());
                // On failure the dialog is closed and the user stays here, with no message shown.
                if (result == null) {
                    return;
                }
                Intent intent = new Intent(mContext, VideoCutShareActivity.class);
                intent.putExtra("info", result);
                startActivity(intent);
                // This screen is finished, so going back from the share screen does not return to
                // it.
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //刷新视频播放界面
    private void refreshView(VideoFileInfo vfi) {
        mVideoInfo = vfi;
        // Status 3 plays the local file; any other status streams from the server host plus the
        // record's remote path.
        if (vfi.getStatus() == 3) {
            mVideoView.setVideoPath(vfi.getLocalpath());
        } else {
            mVideoView.setVideoPath(NetworkUrls.CAR_HTTP_HOST_FILE + vfi.getOrgpath());
        }
        ImageLoader.getInstance().displayImage("file://" + mVideoInfo.getLocalthumbnail(), mVideoView.thumbImageView, mOptions);

        //获取缩略图，用于裁剪定位
        initThumbPic();
    }

    private void initThumbPic() {
        //被截取视频总时长/5 秒
        int size = getThumbSize();
        picsize = size;
        totalpicwidth = picsize*imagewidht;
        // The scroll limit is the content width minus one screen; e.g. 12 frames of 50 px plus
        // 2*440 blank px minus 1080 gives 400 px.
        mHorizontalScrollView.setMaxscrollx(totalpicwidth + blankwidth*2 - screenwidth);

        View blankview1 = new View(mContext);
        LinearLayout.LayoutParams blankparams = new LinearLayout.LayoutParams(blankwidth, cutpointheight);
        // Old children are cleared first, so calling this again does not stack up frames.
        mCutPointContain.removeAllViews();
        blankview1.setLayoutParams(blankparams);
        mCutPointContain.addView(blankview1);

        for (int i = 0; i < size; i++) {
            ImageView imageview = new ImageView(mContext);
            imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams imageviewparams = new LinearLayout.LayoutParams(imagewidht, cutpointheight);
            imageview.setLayoutParams(imageviewparams);
            // Frames are gray placeholders only; this method never puts an image into them.
            imageview.setBackgroundColor(getResources().getColor(R.color.gray));
            mCutPointContain.addView(imageview);
        }
        View blankview2 = new View(mContext);
        LinearLayout.LayoutParams blankparams2 = new LinearLayout.LayoutParams(blankwidth, cutpointheight);
        blankview2.setLayoutParams(blankparams2);
        mCutPointContain.addView(blankview2);
    }

    /**
     * 获取选择框下方列表显示的框数，根据原视频时长/5秒
     */
    private int getThumbSize() {
        //视频总长度
        long videolength = (mVideoInfo.getEndtime() - mVideoInfo.getStarttime() - TIME_ADD);
        return (int) (videolength / TIME_LIMIT);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(MessageEvent event) {

    }


    @Override
    protected void onPause() {
        super.onPause();
        // The player is stopped and released whenever the activity leaves the foreground, and
        // onResume does not restart it.
        closeMediaPlay();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onExpend() {
        // Only the orientation is requested here; the status bar, action bar and player height are
        // changed in onConfigurationChanged.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onShrik() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int mCurrentOrientation = getResources().getConfiguration().orientation;
        // Portrait restores the action bar, the status bar and the fixed player height from the
        // dimension resource.
        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            Tools.showStatusBar(this);//显示状态栏
            mCustomActionBar.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams videoparams = (LinearLayout.LayoutParams) mVideoView.getLayoutParams();
            videoparams.height = mVideoViewHeight;
            mVideoView.setFullScreen(false);
        } else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            Tools.hideStatusBar(this);//隐藏状态栏
            mCustomActionBar.setVisibility(View.GONE);
            LinearLayout.LayoutParams videoparams = (LinearLayout.LayoutParams) mVideoView.getLayoutParams();
            // The player height is set to screenwidth, measured once in initSize; this fills the
            // landscape screen only if that width was measured in portrait.
            videoparams.height = screenwidth;
            mVideoView.setFullScreen(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // In fullscreen, Back returns to portrait and is consumed, so it does not close the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mVideoView != null && mVideoView.isFullScreen()) {
            onShrik();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * 安全关闭视频播放
     */
    private void closeMediaPlay() {
        // The null check covers a pause before initView has bound the view; the player is stopped,
        // then released, then its background playback is stopped.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        }
    }
}
