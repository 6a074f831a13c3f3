/*
 * Pages recorded events from the server into an expandable sticky-header list, with the event kind
 * fixed by the pager position given to getInstance. mReqType works as a small state machine: first
 * load, pull-to-refresh and footer load-more each set it before executeRequest, and
 * EventListGetListener reads it to decide whether to replace or append the results, then sets it
 * back to REQ_IDLE. A pull only starts a request from the idle state, and the footer is only
 * triggered at the end of the list while idle. Download taps from the adapter store a
 * VideoFileInfo row and queue it with FileDownloadUtils, whose listener is the adapter. An
 * EventBus message sent after a car Wi-Fi connection cancels pending requests and reloads from the
 * start.
 */
package com.prilalio.cartools.fragment;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.j256.ormlite.dao.Dao;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.activity.VideoDetailActivity;
import com.prilalio.cartools.adapter.FragmentVideoAdapter2;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.MyVolley;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.EventInfo;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.download.FileDownloadUtils;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.FileUtils;
import com.prilalio.cartools.util.GlobalLog;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.util.WifiUtils;
import com.prilalio.cartools.widget.FooterView;
import com.prilalio.cartools.widget.PrilaLioSwipeRefreshLayout;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 事件录像列表页面
 * 按position区分获取的事件类型
 */
public class FragmentVideoPager extends BaseFragment implements FragmentPagerChangedListener, SwipeRefreshLayout.OnRefreshListener, FooterView.OnFooterViewRefreshListener, AbsListView.OnScrollListener {
    /**
     * Number of events asked for per request; load-more passes the current list size as the start
     * index, so each page follows the previous one.
     */
    private static final int PAGE_LIMIT = 6;
    private ExpandableStickyListHeadersListView mListView;
    private PrilaLioSwipeRefreshLayout mSwipeRefreshLayout;
    private FragmentVideoAdapter2 mAdapter;
    private List<EventInfo> mEventInfos;
    private FooterView mFooterView;
    private Context mContext;
    private View mConvertView;
    private MediaPlayer mMediaPlayer;
    private int mPosition;
    /**
     * Positions other than 0, 1 and 2 leave this at EVENT_TYPE_ALL.
     */
    private int mEventType = EventInfo.EVENT_TYPE_ALL;
    private EventListGetListener mEventListGetListener;
    private String TAG = FragmentVideoPager.class.getSimpleName();
    /**
     * onCreate appends the position, so each pager page cancels only its own Volley requests.
     */
    private String REQ_TAG = FragmentVideoPager.class.getSimpleName();

    /**
     * 已经下载过的文件列表
     */
    private List<String> aryFileDownloaded;

    /**
     * 第一个可见item的位置
     */
    private int firstVisiblePosition;

    WeakHashMap<View, Integer> mOriginalViewHeightPool = new WeakHashMap<View, Integer>();

    private String currentTempFilePath = "";

    /**
     * -1，空闲
     * 0，首次刷新
     * 1，下拉刷新
     * 2，footer加载更多
     */
    private int mReqType = BaseListener.REQ_IDLE;

    /**
     * 创建fragment实例
     * 外部调用的接口
     */
    public static FragmentVideoPager getInstance(int position) {
        // The position is kept in the arguments Bundle rather than a field, so it is still there
        // when the framework recreates the fragment; onCreate reads it back.
        FragmentVideoPager fragment = new FragmentVideoPager();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * fragment初始化函数
     * 1、注册EventBus
     * 2、获取参数，确定事件类型
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
        mPosition = getArguments().getInt("position");

        switch (mPosition) {
            case 0:
                mEventType = EventInfo.EVENT_TYPE_ALL;
                break;
            case 1:
                mEventType = EventInfo.EVENT_TYPE_LOCK;
                break;
            case 2:
                mEventType = EventInfo.EVENT_TYPE_BRAKE;
                break;
        }
        // For example, position 2 gives the tag "FragmentVideoPager2".
        REQ_TAG += mPosition;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mConvertView = inflater.inflate(R.layout.fragment_videopager, container, false);
        mContext = this.getActivity();
        // The lists are created before initView because the adapter is built around this same
        // mEventInfos instance, and the listener later fills that instance in place.
        aryFileDownloaded = new ArrayList<>();
        mEventInfos = new ArrayList<>();
        initView();
        initListener();
        firstRefresh();
        return mConvertView;
    }

    private void firstRefresh() {
        mReqType = BaseListener.REQ_FIRST;
        // The spinner is shown and onRefresh is then called directly; since mReqType is already
        // REQ_FIRST, it requests index 0 and is not treated as a pull.
        mSwipeRefreshLayout.autoRefresh();
        onRefresh();
    }

    private void initListener() {
        mEventListGetListener = new EventListGetListener();
    }


    /**
     * 初始化页面，包括了swiperefreshlayout
     * 1、listview和adapter初始化
     * 2、设置监听器，包括了header的点击动作和视频播放、下载等实现的回调
     * 3、设置滚动监听
     * 4、下载管理类设置adapter为监听器
     */
    private void initView() {
        mSwipeRefreshLayout = (PrilaLioSwipeRefreshLayout) mConvertView.findViewById(R.id.swiprefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mListView = (ExpandableStickyListHeadersListView) mConvertView.findViewById(R.id.expendlist);

        mFooterView = (FooterView) LayoutInflater.from(getActivity()).inflate(R.layout.footerview_layout, null);
        mFooterView.setOnFooterViewRefreshListener(this);
        mListView.addFooterView(mFooterView);
        // The adapter shares mEventInfos with this fragment, so every change to the list must be
        // followed by notifyDataSetChanged.
        mAdapter = new FragmentVideoAdapter2(getActivity(), mEventInfos, mListView);
        mListView.setAdapter(mAdapter);
        mListView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
                if (mListView.isHeaderCollapsed(headerId)) {
                    mListView.expand(headerId);
                } else {
                    mListView.collapse(headerId);
                }
            }
        });
        mAdapter.setVideoActionListener(videoactionlistener);
        mListView.setOnScrollListener(this);
        // Download progress is reported to the adapter; this is undone by releseListener in
        // onDestroy.
        FileDownloadUtils.getInstance(mContext).setListener(mAdapter);
    }

    @Override
    public void onFragmentPagerChangedListener(int mainposition, int yinjiposition, int eventposition) {
        // Playback is released unless this page is the one on screen: main page 1, sub-page 0 and
        // an event page equal to mPosition. For example, with mPosition 1 and eventposition 2, the
        // video is closed.
        if (mainposition != 1) {
            closeMediaPlay();
        } else {
            if (yinjiposition != 0) {
                closeMediaPlay();
            } else {
                if (eventposition != mPosition) {//不是当前的类型
                    closeMediaPlay();
                }
            }
        }
    }

    private void closeMediaPlay() {
        JCVideoPlayer.releaseAllVideos();
    }

    @Override
    public void onRefresh() {
        // An idle pull becomes REQ_PULL. A pull during load-more only closes the spinner without a
        // request. A pull while another pull is pending falls through every branch, and the
        // pending reply closes the spinner.
        if (mReqType == BaseListener.REQ_IDLE) {
            mReqType = BaseListener.REQ_PULL;
            executeRequest(0);
        } else if (mReqType == BaseListener.REQ_FIRST) {
            executeRequest(0);
        } else if (mReqType == BaseListener.REQ_SCROLL) {
            mSwipeRefreshLayout.refreshClose();
        }
    }

    private void downloadFile(EventInfo eventinfo) {
        VideoFileInfo.getDao();
        VideoFileInfo vr = new VideoFileInfo();
        vr.setOrgpath(eventinfo.getOri_video_path());
        vr.setFilename(eventinfo.getFilename());
        // The local cache path is derived from the original video path, so the same event always
        // maps to the same local file.
        vr.setLocalpath(VideoFileInfo.getCachFileName(mContext, eventinfo.getOri_video_path()));
        vr.setUid(GlobalUserInfo.getUserInfo().getUserid());
        vr.setThumbnail(eventinfo.getKey_thum_url());
        vr.setEventtype(eventinfo.getEvent_type());
        // The status is set before the background insert, so a second tap takes the onDownLoad
        // branch instead of creating another record.
        eventinfo.setStatus(1);

        AsyncTask<VideoFileInfo, Void, VideoFileInfo> task = new AsyncTask<VideoFileInfo, Void, VideoFileInfo>() {
            @Override
            protected VideoFileInfo doInBackground(VideoFileInfo... params) {
                VideoFileInfo tempvr = null;
                Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
                try {
                    // This runs on a background thread; onPostExecute then runs on the main thread
                    // and hands the returned row to the download queue.
                    tempvr = dao.createIfNotExists(params[0]);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return tempvr;
            }

            @Override
            protected void onPostExecute(VideoFileInfo videoFileInfo) {
                FileDownloadUtils.getInstance(mContext).addTask(videoFileInfo);
            }
        };
        task.execute(vr);
    }

    /**
     * 用作按钮点击事件处理
     * 1、点击后，进入到视频播放界面
     * 2、下载文件
     */
    private FragmentVideoAdapter2.VideoActionListener videoactionlistener = new FragmentVideoAdapter2.VideoActionListener() {
        @Override
        public void detailOfVideo(int postion) {//按钮点击事件处理，点击后，进入到视频播放界面
            Intent intent = new Intent(mContext, VideoDetailActivity.class);
            // The adapter position is used directly as an index into mEventInfos, so the adapter
            // must report positions in list order.
            intent.putExtra("file", mEventInfos.get(postion).getOri_video_path());
            startActivity(intent);
        }

        @Override
        public void downVideo(int position) {//点击下载，下载文件
            EventInfo eventinfo = mEventInfos.get(position);
            // Status 0 starts a new download; any other status hands the file name to
            // FileDownloadUtils.onDownLoad instead of creating a record.
            if (eventinfo.getStatus() == 0) {
                downloadFile(eventinfo);
            } else {
                FileDownloadUtils.getInstance(mContext).onDownLoad(eventinfo.getFilename());
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onFooterViewRefresh() {
        // The start index is the number already loaded; for example, after 12 events the next
        // request starts at 12.
        mReqType = BaseListener.REQ_SCROLL;
        executeRequest(mEventInfos.size());
    }

    /**
     * 执行请求，获取事件列表
     */
    protected void executeRequest(int index) {
        // The original-video flag is 1 only while WifiUtils reports a connection to the car.
        boolean isCanGetOriVideo = WifiUtils.isConnectToCar(mContext);
        ApiClient.getEventList(REQ_TAG, PAGE_LIMIT, index, mEventType, isCanGetOriVideo ? 1 : 0, 0, mEventListGetListener);
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //该方法每次AbsListView状态改变的时候都会被调用
        GlobalLog.V(TAG, "scrollState:" + scrollState);
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {// 停止滚动且已到底部时，加载更多
            GlobalLog.V(TAG, "view.getLastVisiblePosition():" + view.getLastVisiblePosition() + ":view.getCount():" + view.getCount());
            // getCount includes the footer view, so this matches only when the footer row is
            // visible. The idle check keeps a load-more from starting while another request is in
            // flight.
            if (view.getLastVisiblePosition() == view.getCount() - 1 && mReqType == BaseListener.REQ_IDLE) {
                mFooterView.refresh();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        GlobalLog.V(TAG, "firstVisibleItem:" + firstVisibleItem + " visibleItemCount:" + visibleItemCount + " totalItemCount:" + totalItemCount);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Pending requests are cancelled so that no late reply touches the views of a destroyed
        // fragment.
        MyVolley.cancelPendingRequests(REQ_TAG);
        mAdapter.clearViewMap();
        FileDownloadUtils.getInstance(mContext).releseListener(mAdapter);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        // event.message must not be null, because equals is called on it.
        if (event.message.equals("event_message_connect_wifi_success")) {
            // The in-flight request is cancelled first. Otherwise a late reply to an older pull or
            // load-more would be read under the new REQ_FIRST state and replace the list.
            MyVolley.cancelPendingRequests(REQ_TAG);
            mReqType = BaseListener.REQ_FIRST;
            mSwipeRefreshLayout.autoRefresh();
            onRefresh();
        }
    }

    private class EventListGetListener extends BaseListener {

        @Override
        public void onResponse(JSONObject response) {
            try {
                // The reply is expected to carry error and reason, and on success a result object
                // holding the server total count and the eventlist array; a missing key throws
                // JSONException and goes to the catch below.
                int errcode = response.getInt("error");
                String reason = response.getString("reason");
                switch (errcode) {
                    case 0:
                        JSONObject object = response.getJSONObject("result");
                        int count = object.getInt("count");
                        String videoarr = object.getJSONArray("eventlist").toString();
                        List<EventInfo> videoList = JSON.parseArray(videoarr, EventInfo.class);

                        if (videoList != null) {
                            for (int i = 0; i < videoList.size(); i++) {
                                EventInfo eventInfo = videoList.get(i);
                                // The file name is taken from the original video path, and
                                // FileDownloadUtils fills in the download state for each event
                                // before the events reach the list.
                                eventInfo.setFilename(FileUtils.getFileName(eventInfo.getOri_video_path()));
                                FileDownloadUtils.getInstance(mContext).setEventFileStatus(eventInfo);
                            }
                        }
                        mSwipeRefreshLayout.refreshClose();
                        if (mReqType == BaseListener.REQ_FIRST) {
                            mEventInfos.clear();
                            mEventInfos.addAll(videoList);
                            mAdapter.notifyDataSetChanged();
                            // count is the server total; for example, count 20 with 6 loaded
                            // resets the footer for more, while count 4 with 4 loaded marks the
                            // end.
                            if (count > mEventInfos.size()) {
                                mFooterView.reSet();
                            } else {
                                mFooterView.refreshSuccess(false);
                            }
                            // A first load, including the one after a Wi-Fi reconnect, also
                            // scrolls back to the top.
                            mListView.setSelection(0);
                            mReqType = BaseListener.REQ_IDLE;
                        } else if (mReqType == BaseListener.REQ_PULL) {
                            mEventInfos.clear();
                            mEventInfos.addAll(videoList);
                            mAdapter.notifyDataSetChanged();
                            if (count > mEventInfos.size()) {
                                mFooterView.reSet();
                            } else {
                                mFooterView.refreshSuccess(false);
                            }
                            mReqType = BaseListener.REQ_IDLE;
                        } else if (mReqType == BaseListener.REQ_SCROLL) {
                            // Load-more appends to the existing list instead of replacing it.
                            mEventInfos.addAll(videoList);
                            mAdapter.notifyDataSetChanged();
                            if (count > mEventInfos.size()) {
                                mFooterView.refreshSuccess(true);
                            } else {
                                mFooterView.refreshSuccess(false);
                            }
                            mReqType = BaseListener.REQ_IDLE;
                        }
                        break;
                    default:
                        // A non-zero error code closes the spinner, shows the server's reason and
                        // frees the state for the next request.
                        mSwipeRefreshLayout.refreshClose();
                        ToastUtils.showMsg(mContext, reason);
                        mReqType = BaseListener.REQ_IDLE;
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mSwipeRefreshLayout.refreshClose();
                ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
                mReqType = BaseListener.REQ_IDLE;
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mSwipeRefreshLayout.refreshClose();
            ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
            mReqType = BaseListener.REQ_IDLE;
        }

        @Override
        public void onNoNetWork() {
            // Each failure path closes the spinner and returns to REQ_IDLE, so a later pull or
            // scroll can request again.
            mSwipeRefreshLayout.refreshClose();
            ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
            mReqType = BaseListener.REQ_IDLE;
        }

        @Override
        public void onReqStart() {

        }
    }
}
