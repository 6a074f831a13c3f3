/*
 * Looks up the stored record for the video path passed in the "file" extra and the current user,
 * then plays it and lets the user grab a still frame or open the clip editor. loadData runs the
 * database query off the main thread and hands the record to refreshView, which stores it in
 * mVideoInfo. Both the frame grab and the editor button depend on that field, so they do nothing
 * useful until the lookup has returned a record. A grabbed frame is written by FFmpegcore, opened
 * in PictureBrowserActivity, saved as a PhotoInfo row and announced on EventBus. Full-screen
 * requests from the player switch the screen orientation, and onConfigurationChanged resizes the
 * layouts for each orientation.
 */
package com.prilalio.cartools.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.j256.ormlite.dao.Dao;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.api.NetworkUrls;
import com.prilalio.cartools.bean.PhotoInfo;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.cut.FFmpegcore;
import com.prilalio.cartools.download.FileDownloadUtils;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.GlobalLog;
import com.prilalio.cartools.util.ImageUtils;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.util.Tools;
import com.prilalio.cartools.widget.CustomActionBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoViewOldFullScreen;

/**
 * 视频截取菜单：播放视频，截图或进入视频剪辑
 */
public class VideoCutMenuActivity extends BaseActivity implements
        CustomActionBar.OnMenuClickListener, IjkVideoViewOldFullScreen.FullScreenListener {

    private static final String TAG = VideoCutMenuActivity.class.getSimpleName();
    private static final int SEARCH_START = 0;
    private static final int TIME_ADD = 100;
    private static final int TIME_LIMIT = 1000 * 5;    //5秒

    private IjkVideoViewOldFullScreen mVideoView;
    private VideoFileInfo mVideoInfo;
    private RelativeLayout mRlVideoViewLayout;
    private RelativeLayout mRlCutModel;
    private int mVideoViewLayoutHeight;
    private int mVideoViewHeight;
    private DisplayImageOptions mOptions;
    private FFmpegcore mFFmpegcore;


    /**
     * Sets up the views and sizes before loadData, because the query's result callback writes into
     * mVideoView through refreshView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_cut_menu);
        initView(savedInstanceState);
        loadData();
    }

    /**
     * Finds the VideoFileInfo whose localpath equals the "file" extra and whose uid is the current
     * user id. If nothing matches or the query throws, the result is null and the screen keeps its
     * empty player.
     */
    private void loadData() {

        new AsyncTask<String, Void, VideoFileInfo>() {

            @Override
            protected VideoFileInfo doInBackground(String... params) {

                String path = params[0];
                Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
                try {
                    List<VideoFileInfo> infos = dao.queryBuilder()
                            .where()
                            .eq("localpath", path)
                            .and()
                            .eq("uid", GlobalUserInfo.getUserInfo().getUserid())
                            .query();
                    // When several rows match, the first one returned wins.
                    if (infos.size() > 0) {
                        return infos.get(0);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(VideoFileInfo videoInfo) {
                if (videoInfo != null) {
                    // This runs before refreshView, which branches on the record's status.
                    FileDownloadUtils.getInstance(mContext).setVideoFileStatus(videoInfo);
                    refreshView(videoInfo);
                }
            }
        }.execute(getIntent().getStringExtra("file"));
    }


    /**
     * 初始化布局
     *
     * @param savedInstanceState
     */
    private void initView(Bundle savedInstanceState) {
        mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setHomeButtonEnabled(true);
        mCustomActionBar.setTitle(getResources().getString(R.string.eventdetail));

        mVideoView = (IjkVideoViewOldFullScreen) findViewById(R.id.custom_videoplayer_standard);
        mVideoView.setFullScreenListener(this);
        mOptions = ImageUtils.getOptionsForVideo();//图片显示配置
        mFFmpegcore = new FFmpegcore();

        findViewById(R.id.iv_cut_pic).setOnClickListener(this);
        findViewById(R.id.iv_cut_video).setOnClickListener(this);
        mRlVideoViewLayout = (RelativeLayout) findViewById(R.id.rl_videoview_layout);
        mRlCutModel = (RelativeLayout) findViewById(R.id.rl_cut_model);

        initSize();
    }

    private int mScreenWidth;

    /**
     * Reads the screen width once at creation and pulls the portrait heights from dimension
     * resources. onConfigurationChanged reuses all three values on every rotation.
     */
    private void initSize() {
        mScreenWidth = Tools.getScreenWidth(mContext);
        mVideoViewLayoutHeight = getResources().getDimensionPixelOffset(R.dimen.videocut_video_layout_height);
        mVideoViewHeight = getResources().getDimensionPixelOffset(R.dimen.fragment_event_video_height);
    }

    @Override
    public void onMenuClick(int menuId) {
        switch (menuId) {
            case R.id.iv_customactionbar_back://返回键
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Picks the playback source by status. For example, a record with status 3 plays from
     * getLocalpath(), and any other status streams NetworkUrls.CAR_HTTP_HOST_FILE followed by
     * getOrgpath(). The thumbnail always comes from the local thumbnail file.
     */
    private void refreshView(VideoFileInfo info) {
        mVideoInfo = info;
        if (info.getStatus() == 3) {
            mVideoView.setVideoPath(info.getLocalpath());
        } else {
            mVideoView
                    .setVideoPath(NetworkUrls.CAR_HTTP_HOST_FILE +
                            info.getOrgpath());
        }

        ImageLoader.getInstance().displayImage("file://" + mVideoInfo.getLocalthumbnail(),
                mVideoView.thumbImageView, mOptions);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The player is paused before the frame is grabbed.
            case R.id.iv_cut_pic:

                GlobalLog.V("currentPosition",mVideoView.getCurrentPositionWhenPlaying() + "");
                pauseMediaPlay();
                getThumbPic(mVideoView.getCurrentPositionWhenPlaying());
                break;
            case R.id.iv_cut_video:
                // Until loadData has returned a record there is nothing to pass to the editor, so
                // the tap is ignored.
                if (mVideoInfo == null) {
                    break;
                }
                // Playback stops before VideoCutActivity opens, so two players never run at once.
                stopPlay();
                Intent intent = new Intent(mContext,VideoCutActivity.class);
                intent.putExtra("info",mVideoInfo);
                startActivity(intent);
                break;
            default:
                break;
        }
    }


    private void stopPlay() {
        mVideoView.stopPlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPlay();
    }

    /**
     * Runs the ffmpeg command in the background and shows a progress dialog while it works.
     * onPostExecute either opens the picture and saves it, or shows the failure toast.
     */
    public void getThumbPic(final int time) {
        new AsyncTask<Integer, Void, PhotoInfo>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressDialog.show();
                mProgressDialog.setMessage(getResources().getString(R.string.cutting_for_menu));
            }

            @Override
            protected PhotoInfo doInBackground(Integer... params) {
                // If the video record has not loaded yet, the task returns null, which leads to
                // the failure toast.
                if (mVideoInfo == null) {
                    return null;
                }
                // The file name includes the current milliseconds, so each grab writes to a new
                // file.
                String path = PhotoInfo.getLocalPath(mContext) + File.separator + "cut" + System.currentTimeMillis() + ".jpg";
                // The same time value is used for the -ss seek and for the photo's timestamp
                // below.
                String cmd = "ffmpeg -ss " + time + " -i " +
                        mVideoInfo.getLocalpath() + " -y -f image2 -vframes 1 " + path;
                // The command string is split on single spaces into an argument array and passed
                // to the native ffmpeg entry point together with its length.
                String[] cmds = cmd.split(" ");
                mFFmpegcore.ffmpegcore(cmds.length, cmds);

                PhotoInfo info = new PhotoInfo();
                info.setLocalpath(path);
                // The timestamp is the video's start time plus time times 1000. For example, time
                // 12 gives getStarttime() + 12000.
                info.setTime(mVideoInfo.getStarttime() + time * 1000);
                info.setUid(GlobalUserInfo.getUserInfo().getUserid());
                info.setStatus(2);
                // The srcPath field is filled with a second currentTimeMillis reading taken as a
                // string.
                info.setSrcPath(System.currentTimeMillis() + "");
                File file = new File(path);
                // The size is set only when ffmpeg actually produced the file; otherwise no photo
                // is returned.
                if(!file.exists())
                    return null;
                info.setFileSize(file.length());

                return info;
            }

            @Override
            protected void onPostExecute(PhotoInfo path) {
                // The dialog is dismissed before either branch, so it closes on success and on
                // failure.
                mProgressDialog.dismiss();
                if (path != null && !TextUtils.isEmpty(path.getLocalpath())) {
                    Intent intent = new Intent(mContext, PictureBrowserActivity.class);
                    intent.putExtra("path", path.getLocalpath());
                    intent.putExtra("type",1);
                    startActivity(intent);
                    // The picture is opened first and saved to the database after that, in its own
                    // task.
                    addPicToLocalPhoto(path);
                } else {
                    ToastUtils.showMsg(mContext, getResources().getString(R.string.cut_thumb_failed));
                }
            }
        }.execute(time);
    }

    /**
     * Inserts the photo through ORMLite's createIfNotExists, which returns the row that is stored.
     * If an SQLException is thrown, the result stays null.
     */
    private void addPicToLocalPhoto(PhotoInfo path) {
        new AsyncTask<PhotoInfo, Void, PhotoInfo>() {
            @Override
            protected PhotoInfo doInBackground(PhotoInfo... params) {
                PhotoInfo info = params[0];
                Dao<PhotoInfo, Integer> dao = PhotoInfo.getDao();
                PhotoInfo info1 = null;
                try {
                    info1 = dao.createIfNotExists(info);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return info1;
            }

            @Override
            protected void onPostExecute(PhotoInfo photoInfo) {
                // The event is posted even when the insert failed, and in that case it carries a
                // null photo.
                EventBus.getDefault().post(new MessageEvent("event_message_cut_video_photo_success",photoInfo));
            }
        }.execute(path);
    }

    /**
     * This only requests landscape; the layout change happens in onConfigurationChanged.
     */
    @Override
    public void onExpend() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onShrik() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Portrait shows the status bar, action bar and cut buttons again and restores the two heights
     * from initSize. Landscape hides them and sets both heights to mScreenWidth. Because that
     * width was read once in initSize, it is the short side when the activity was created in
     * portrait, which in landscape is the height of the screen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int mCurrentOrientation = getResources().getConfiguration().orientation;
        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            Tools.showStatusBar(this);
            mCustomActionBar.setVisibility(View.VISIBLE);
            mRlCutModel.setVisibility(View.VISIBLE);
            // The casts assume the video container sits in a LinearLayout and the player sits in a
            // RelativeLayout. The heights are changed in place on the existing layout params
            // objects.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mRlVideoViewLayout.getLayoutParams();
            params.height = mVideoViewLayoutHeight;
            RelativeLayout.LayoutParams videoparams = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
            videoparams.height = mVideoViewHeight;
            mVideoView.setFullScreen(false);
        } else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            Tools.hideStatusBar(this);
            mCustomActionBar.setVisibility(View.GONE);
            mRlCutModel.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mRlVideoViewLayout.getLayoutParams();
            params.height = mScreenWidth;
            RelativeLayout.LayoutParams videoparams = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
            videoparams.height = mScreenWidth;
            mVideoView.setFullScreen(true);
        }
    }


    /**
     * While the player is full screen, Back only requests portrait and consumes the key. Otherwise
     * Back and every other key go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mVideoView != null && mVideoView.isFullScreen()) {
                onShrik();
                b = true;
            } else {
                b = super.onKeyDown(keyCode, event);
            }
            return b;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The isPlaying check makes this do nothing when the player is already paused or stopped, or
     * when mVideoView is null.
     */
    private void pauseMediaPlay() {
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

}
