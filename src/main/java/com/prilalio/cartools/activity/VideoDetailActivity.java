/*
 * Shows the details of one recorded video: its player, its thumbnail, its start and end times, its
 * reverse-geocoded start and end addresses, and its download state. loadData looks up the
 * VideoInfo for the "file" intent extra and current user in the local ORMLite database. When no
 * record is found and the phone is on the car's Wi‑Fi, executeRequest asks the server through
 * ApiClient instead. Either source hands the record to refreshView, which stores it in mVideoInfo,
 * the state every later callback reads and updates. FileDownloadUtils listener callbacks update
 * that record only when the filename matches, and an EventBus Wi‑Fi event retries loading or
 * geocoding.
 */
package com.prilalio.cartools.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.android.volley.VolleyError;
import com.j256.ormlite.dao.Dao;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.adapter.DownloadProgressListener;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.NetworkUrls;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.bean.VideoInfo;
import com.prilalio.cartools.download.FileDownloadUtils;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.FileUtils;
import com.prilalio.cartools.util.TimeUtils;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.util.Tools;
import com.prilalio.cartools.util.WifiUtils;
import com.prilalio.cartools.widget.CustomActionBar;
import com.prilalio.cartools.widget.LoadingCover;
import com.prilalio.cartools.widget.RoundProgressBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the menu, loading-cover, download-progress and geocode listener; the
 * ViewPager callbacks are left empty.
 */
public class VideoDetailActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener, CustomActionBar.OnMenuClickListener,
        LoadingCover.OnLoadingCoverRefreshListener, DownloadProgressListener, GeocodeSearch.OnGeocodeSearchListener {

    /**
     * Values of mSearchType: SEARCH_START routes the next geocode result to the start address,
     * SEARCH_END to the end address.
     */
    private static final int SEARCH_START = 0;
    private static final int SEARCH_END = 1;

    private JCVideoPlayerStandard mVideoPlayer;
    private TextView mTvStartTime;
    private TextView mTvStartAddress;
    private TextView mTvEndTime;
    private TextView mTvEndAddress;
    /**
     * Null until refreshView receives a record; the download callbacks, onClick and onEvent check
     * for null before using it.
     */
    private VideoInfo mVideoInfo;

    private DisplayImageOptions mOptions;

    private RoundProgressBar mProgressBar;

    private ImageView mIvStatus;

    private LinearLayout mLlFileDeleted;

    private GeocodeSearch geocoderSearch;

    private int mSearchType = SEARCH_START; //地址反编译类型
    private VideoDetailListener mVideoDetailListener;
    private FrameLayout mFlUnconnectToCar;
    private FrameLayout mFlFileDeleted;
    private int mReqType = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);

        // Views and the geocoder must exist before loadData, because its result path writes to the
        // views and refreshView starts a geocode query.
        initListener();
        initView();
        initMap();
        loadData();
        // Download callbacks reach this screen from here on; onDestroy releases this listener and
        // the EventBus registration.
        FileDownloadUtils.getInstance(mContext).setListener(this);
        EventBus.getDefault().register(this);
    }

    private void initMap() {
        // Every reverse-geocode result comes back to onRegeocodeSearched on this activity.
        geocoderSearch = new GeocodeSearch(mContext);
        geocoderSearch.setOnGeocodeSearchListener(this);
    }

    private void loadData() {
        new AsyncTask<String, Void, VideoInfo>() {
            @Override
            protected VideoInfo doInBackground(String... params) {
                String srcFileName = params[0];
                Dao<VideoInfo, Integer> dao = VideoInfo.getDao();
                try {
                    dao.queryForAll();
                    // Matches on both srcPath (the intent's "file" extra) and the current user id;
                    // if several rows match, the first one returned is used.
                    List<VideoInfo> list = dao.queryBuilder().where().eq("srcPath", srcFileName).and().eq("uid", GlobalUserInfo.getUserInfo().getUserid()).query();
                    if (list.size() > 0) {
                        return list.get(0);
                    }
                } catch (SQLException e) {
                    // A database error falls through to null and is treated the same as no saved
                    // record.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(VideoInfo info) {
                if (info != null) {
                    // Lets the download manager set the record's download state before it is
                    // displayed.
                    FileDownloadUtils.getInstance(mContext).setVideoFileStatus(info);
                    refreshView(info);
                } else {
                    // With no saved record, the server is asked only while connected to the car;
                    // otherwise the unconnected overlay shows and the time fields get the "unable
                    // to get address" text.
                    if (WifiUtils.isConnectToCar(mContext)){
                        onLoadingCoverRefresh();
                    }else {
                        mFlUnconnectToCar.setVisibility(View.VISIBLE);
                        mTvStartTime.setText(getResources().getString(R.string.unable_get_address_info));
                        mTvEndTime.setText(getResources().getString(R.string.unable_get_address_info));
                    }
                }
            }
        }.execute(new String[]{getIntent().getStringExtra("file")});
    }

    /**
     * 初始化监听器
     */
    private void initListener() {
        // One listener instance serves every details request.
        mVideoDetailListener = new VideoDetailListener();
    }

    private void initView() {

        // Assigned to the action-bar field inherited from BaseActivity.
        mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setHomeButtonEnabled(true);
        mCustomActionBar.setTitle(getResources().getString(R.string.eventdetail));

        // 播放器控制
        mVideoPlayer = (JCVideoPlayerStandard) findViewById(
                R.id.custom_videoplayer_standard);
        // 图片选项
        mOptions = createImageOptions();
        // Clicks on the download area are handled by this activity's onClick.
        findViewById(R.id.fl_download).setOnClickListener(this);

        mProgressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar);

        mIvStatus = (ImageView) findViewById(R.id.iv_download_status);

        mFlUnconnectToCar = (FrameLayout) findViewById(R.id.fl_unconnect_to_car);

        mFlFileDeleted = (FrameLayout) findViewById(R.id.fl_file_deleted);

        mLlFileDeleted = (LinearLayout) findViewById(R.id.ll_deleted);

        mTvStartTime = (TextView) findViewById(R.id.tv_start_time);
        mTvStartAddress = (TextView) findViewById(R.id.tv_start_location);

        mTvEndTime = (TextView) findViewById(R.id.tv_end_time);
        mTvEndAddress = (TextView) findViewById(R.id.tv_end_location);

    }


    private DisplayImageOptions createImageOptions() {
        // A gray color stands in while loading, for an empty URI and on failure; images are cached
        // in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.gray) // resource or drawable
                .showImageForEmptyUri(R.color.gray)
                .showImageOnFail(R.color.gray) //显示加载失败图片
                .cacheInMemory(true)//是否缓存到内存
                .cacheOnDisk(true)      //是否缓存到硬盘
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        return options;
    }

    @Override
    protected void executeRequest() {
        // Requests details for the same "file" extra; the reply reaches
        // VideoDetailListener.onResponse.
        ApiClient.getVideoDetails(getIntent().getStringExtra("file"), mVideoDetailListener);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onLoadingCoverRefresh() {
        // Also called directly from loadData and onEvent to retry fetching from the server.
        executeRequest();
    }


    private void closeVideo() {
    }


    @Override
    public void setFileSize(String filename, int size) {
        // Stores the total size that setProgress divides by, only for the displayed file.
        if (mVideoInfo != null && filename.equals(mVideoInfo.getFilename())) {
            mVideoInfo.setSize(size);
        }
    }

    @Override
    public void onDownloadProgress(String filename, int progress) {
        if (mVideoInfo != null) {
            if (filename.equals(mVideoInfo.getFilename())) {
                // The reported progress is stored as the current size, not a percentage;
                // setProgress converts it.
                mVideoInfo.setCurrentsize(progress);
                mProgressBar.setVisibility(View.VISIBLE);
                setProgress();
            }
        }
    }

    @Override
    public void setDownloadStatus(String filename, int status) {
        if (mVideoInfo != null && filename.equals(mVideoInfo.getFilename())) {
            mVideoInfo.setStatus(status);
            // The status value becomes the level of the status icon's drawable, which selects its
            // appearance.
            mIvStatus.getDrawable().setLevel(mVideoInfo.getStatus());
        }
    }

    @Override
    public void onDeleteDownload(List<String> filenames) {

    }

    @Override
    public void onMenuClick(int menuId) {
        // Only the back button is handled; it closes the screen.
        switch (menuId) {
            case R.id.iv_customactionbar_back:
                finish();
                break;
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        // Only result code 1000 with a non-null formatted address is handled; anything else leaves
        // the address fields as they were.
        if (rCode == 1000) {
            if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                    && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                // Start and end lookups are chained: the start result stores its address, switches
                // mSearchType and only then issues the end query, so a failed start lookup means
                // no end lookup.
                if (mSearchType == SEARCH_START) { //起始点反编译结束
                    String address = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                    mTvStartAddress.setText(address);
                    mVideoInfo.setStartaddress(address);
                    mSearchType = SEARCH_END;
                    // The end coordinates go through Tools.fromGpsToAmap before querying, as the
                    // start coordinates do in reGeoAddress.
                    LatLonPoint endPoint = Tools.fromGpsToAmap(mVideoInfo.getEndLat(), mVideoInfo.getEndLng(), mContext);
                    RegeocodeQuery endQuery = new RegeocodeQuery(endPoint, 200, "autonavi");// 第一个参数表示一个Latlng，第二个参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
                    geocoderSearch.getFromLocationAsyn(endQuery);// 设置异步逆地理编码请求
                } else { //结束点反编译结束
                    String address = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                    mTvEndAddress.setText(address);
                    mVideoInfo.setEndaddress(address);
                    // The addresses are saved back to the database only when the record has a
                    // local path; otherwise they stay only in memory.
                    if (!TextUtils.isEmpty(mVideoInfo.getLocalpath())) {
                        new AsyncTask<VideoInfo, Void, Void>() {
                            @Override
                            protected Void doInBackground(VideoInfo... params) {
                                VideoInfo info = params[0];
                                Dao<VideoInfo, Integer> dao = VideoInfo.getDao();
                                dao.updateBuilder();
                                try {
                                    // Updates the existing row by its id on a background thread;
                                    // an SQLException is only logged.
                                    dao.update(info);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }
                        }.execute(new VideoInfo[]{mVideoInfo});
                    }
                }

            }
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

    }

    private void refreshView(VideoInfo info) {
        // Stored first because reGeoAddress and setProgress read the field rather than the
        // parameter.
        mVideoInfo = info;
        // 状态 3 表示已下载到本地
        if (info.getStatus() == 3) {
            // A downloaded file plays from its local path; otherwise it streams from the car host
            // URL joined with srcPath.
            mVideoPlayer.setUp(info.getLocalpath(), JCVideoPlayerStandard.SCREEN_LAYOUT_NORMAL, "");
        } else {
            mVideoPlayer.setUp(NetworkUrls.CAR_HTTP_HOST_FILE + info.getSrcPath(), JCVideoPlayerStandard.SCREEN_LAYOUT_NORMAL, "");
        }
        // The thumbnail is always loaded from the car host, even when the video itself is local.
        ImageLoader.getInstance().displayImage(NetworkUrls.CAR_HTTP_HOST_FILE + info.getThumbnail(), mVideoPlayer.thumbImageView, mOptions);
        reGeoAddress();
        mTvStartTime.setText(TimeUtils.longToStr(mVideoInfo.getStartTime(), "yyyy-MM-dd HH:mm:ss"));
        mTvEndTime.setText(TimeUtils.longToStr(mVideoInfo.getEndTime(), "yyyy-MM-dd HH:mm:ss"));
        mIvStatus.getDrawable().setLevel(mVideoInfo.getStatus());
        // Applies any size and progress already on the record, for example from
        // setVideoFileStatus.
        setProgress();
    }

    private void reGeoAddress() {
        // Geocoding runs only when both addresses are empty; if either is stored, both stored
        // values are shown, even if one is empty.
        if (TextUtils.isEmpty(mVideoInfo.getStartaddress()) && TextUtils.isEmpty(mVideoInfo.getEndaddress())) {
            // Only the start query is sent here; onRegeocodeSearched sends the end query after the
            // start result arrives.
            LatLonPoint startPoint = Tools.fromGpsToAmap(mVideoInfo.getStartLat(), mVideoInfo.getStartLng(), mContext);
            RegeocodeQuery startQuery = new RegeocodeQuery(startPoint, 200, "autonavi");// 第一个参数表示一个Latlng，第二个参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
            geocoderSearch.getFromLocationAsyn(startQuery);// 设置异步逆地理编码请求
        } else {
            mTvStartAddress.setText(mVideoInfo.getStartaddress());
            mTvEndAddress.setText(mVideoInfo.getEndaddress());
        }
    }

    private void setProgress() {
        // Checking the size first avoids dividing by zero when the total is unknown.
        if (mVideoInfo.getSize() > 0) {
            // Truncated percentage: 333 of 1000 gives 33.3, shown as 33.
            int progress = (int) ((mVideoInfo.getCurrentsize() * 1.0 / mVideoInfo.getSize()) * 100);
            // A zero result neither shows the bar nor changes it.
            if (progress > 0) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(progress);
            }
        } else {
            mProgressBar.setProgress(0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_download:
                if (mVideoInfo != null) {
                    // 状态 0 表示尚未下载
                    if (mVideoInfo.getStatus() == 0) {
                        downloadFile(mVideoInfo);
                    } else {
                        FileDownloadUtils.getInstance(mContext).onDownLoad(mVideoInfo.getFilename());
                    }
                }
                break;

            default:
                break;
        }
    }

    private void downloadFile(final VideoInfo eventinfo) {
        VideoFileInfo info = new VideoFileInfo();
        info.setOrgpath(eventinfo.getSrcPath());
        info.setFilename(eventinfo.getFilename());
        // The local target path is derived from the source path by VideoFileInfo.getCachFileName.
        info.setLocalpath(VideoFileInfo.getCachFileName(mContext, eventinfo.getSrcPath()));
        info.setUid(GlobalUserInfo.getUserInfo().getUserid());
        info.setThumbnail(NetworkUrls.CAR_HTTP_HOST_FILE + eventinfo.getThumbnail());
        info.setEventtype(eventinfo.getEventType());
        // 状态 1 表示等待下载
        info.setStatus(1);
        // Marks the displayed record as waiting right away, so the icon changes before the
        // database insert finishes.
        setDownloadStatus(info.getFilename(), 1);
        AsyncTask<VideoFileInfo, Void, VideoFileInfo> task = new AsyncTask<VideoFileInfo, Void, VideoFileInfo>() {
            @Override
            protected VideoFileInfo doInBackground(VideoFileInfo... params) {
                VideoFileInfo info = null;
                try {
                    Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
                    // createIfNotExists inserts the row unless one with the same id exists, and
                    // returns the stored row.
                    info = dao.createIfNotExists(params[0]);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return info;
            }

            @Override
            protected void onPostExecute(VideoFileInfo videoFileInfo) {
                // Runs on the main thread after the insert, so the download queue receives the
                // stored row.
                FileDownloadUtils.getInstance(mContext).addTask(videoFileInfo);
            }
        };
        task.execute(info);

    }


    @Override
    protected void onDestroy() {
        // Listeners are released before super.onDestroy so no callbacks reach the closing
        // activity.
        FileDownloadUtils.getInstance(mContext).releseListener(this);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        closeVideo();
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        // After Wi‑Fi connects: with no record yet and a confirmed car connection, the overlay
        // hides and the server request is retried; with a record, geocoding is rerun.
        if (event.message.equals("event_message_connect_wifi_success")) {
            if (mVideoInfo==null) {
                if (WifiUtils.isConnectToCar(mContext)){
                    mFlUnconnectToCar.setVisibility(View.GONE);
                    onLoadingCoverRefresh();
                }
            } else {
                reGeoAddress();
            }
        }
    }

    /**
     * Handles ApiClient callbacks for the details request; network and request errors show a
     * toast.
     */
    private class VideoDetailListener extends BaseListener {
        @Override
        public void onNoNetWork() {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
            mReqType = -1;
        }


        @Override
        public void onErrorResponse(VolleyError volleyError) {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
            mReqType = -1;
        }

        @Override
        public void onResponse(JSONObject object) {
            try {
                int errorCode = object.getInt("error");
                // The value is discarded, but a reply without "reason" throws JSONException and
                // goes to the catch block.
                object.getString("reason");
                mReqType = -1;
                switch (errorCode) {
                    // Error code 0 means the reply holds a "result" object.
                    case 0:
                        JSONObject jsonObject = object.getJSONObject("result");
                        VideoInfo videoInfo = JSON.parseObject(jsonObject.toString(), VideoInfo.class);
                        // The filename is derived from srcPath because the download callbacks
                        // match records by filename.
                        videoInfo.setFilename(FileUtils.getFileName(videoInfo.getSrcPath()));
                        FileDownloadUtils.getInstance(mContext).setVideoFileStatus(videoInfo);
                        refreshView(videoInfo);
                        break;
                    default:
                        // Any nonzero error code shows the file-deleted overlay.
                        mFlFileDeleted.setVisibility(View.VISIBLE);
                        mLlFileDeleted.setVisibility(View.VISIBLE);
                        break;
                }

            } catch (JSONException e) {
                // Malformed JSON is logged and shows the request-error toast.
                e.printStackTrace();
                ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
            }
        }

        @Override
        public void onReqStart() {

        }
    }
}
