/*
 * Shows a server-side list of driving events in pages, with pull-to-refresh, load-more from a list
 * footer, sharing, favouriting and video playback in the rows. mReqType records which kind of
 * request is in flight and decides how OFFSET moves and how each response is merged into
 * mEventInfos. After each merge, setAddress fills addresses from a coordinate-to-address cache
 * loaded from the local database. It starts AMap reverse geocoding for coordinates not yet cached,
 * and onRegeocodeSearched writes the results into matching rows, the cache and the database. The
 * same fragment runs inside MainActivity and CollectionActivity; the collection screen hides the
 * action bar, asks the server for favourites only and removes rows that are unfavourited. EventBus
 * messages let other screens change the filter, clear favourite flags, reload after a login or
 * binding change, or finish a share.
 */
package com.prilalio.cartools.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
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
import com.prilalio.cartools.activity.CollectionActivity;
import com.prilalio.cartools.activity.DeviceBindActivity;
import com.prilalio.cartools.activity.FileManagerActivity2;
import com.prilalio.cartools.activity.LoginActivity;
import com.prilalio.cartools.activity.MainActivity;
import com.prilalio.cartools.activity.VideoDetailActivity3;
import com.prilalio.cartools.adapter.FragmentEventAdapter;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.MyVolley;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.EventInfo;
import com.prilalio.cartools.bean.PositionMapInfo;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.download.FileDownloadUtils;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.tools.EventShareVideoTools;
import com.prilalio.cartools.util.FileUtils;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.util.Tools;
import com.prilalio.cartools.widget.CustomActionBarFragmentEvent;
import com.prilalio.cartools.widget.EmptyView;
import com.prilalio.cartools.widget.EventTypeChangePopupWindow;
import com.prilalio.cartools.widget.FooterView;
import com.prilalio.cartools.widget.MGWarmDialog;
import com.prilalio.cartools.widget.PrilaLioSwipeRefreshLayout;
import com.prilalio.cartools.widget.SharePopupWindow;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：事件界面
 */
public class FragmentEvent extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, FooterView.OnFooterViewRefreshListener, AbsListView.OnScrollListener,
        FragmentPagerChangedListener, GeocodeSearch.OnGeocodeSearchListener, FragmentEventAdapter.OnEventAdapterClickListener, SharePopupWindow.SharePopupClickListener,
        EventTypeChangePopupWindow.OnClickListener, CustomActionBarFragmentEvent.ActionbarClickListener {
    /**
     * Root view inflated in onCreateView; the share popup is anchored to it.
     */
    private View mConvertView;
    private PrilaLioSwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private FooterView mFooterView;
    private EmptyView mEmptyView;
    private CustomActionBarFragmentEvent mCustomActionBarFragmentEvent;
    private EventTypeChangePopupWindow mEventTypeChangePopupWindow;
    private SharePopupWindow mSharePopupWindow;

    private FragmentEventAdapter mAdapter;
    /**
     * Handed to the adapter when it is built and afterwards changed only with clear, addAll and
     * remove, never reassigned.
     */
    private List<EventInfo> mEventInfos;  // 用来显示的事件列表
    /**
     * Reassigned to the freshly parsed page on every successful response, so the clear just before
     * parsing empties the previous page's list.
     */
    private List<EventInfo> mTempInfos;   // 存放网络获取的临时列表
    /**
     * In-memory cache of coordinate-to-address rows, filled from the database in loadData and
     * extended in onRegeocodeSearched; lookups depend on PositionMapInfo.equals through contains.
     */
    private List<PositionMapInfo> mPositionMapInfos;

    private static final String TAG = FragmentEvent.class.getSimpleName();
    // 请求参数
    private static final int PAGE_LIMIT = 10;
    private int mTempInfosGeoCodeNums = 0; // 当前获取位置信息的数目
    /**
     * Also serves as a busy flag: pull-to-refresh and the end-of-list load only start when it is
     * REQ_IDLE, and every response, error and no-network path sets it back to REQ_IDLE.
     */
    private int mReqType = BaseListener.REQ_IDLE; // -1表示未请求，0首次加载，1下拉刷新，2上拉加载
    /**
     * Tag attached to every list request so refresh() can cancel the ones still pending.
     */
    private String REQ_TAG = FragmentEvent.class.getSimpleName();
    /**
     * Event-type filter sent with each list request; changed only through
     * onEventTypeChangeClickListener.
     */
    private int mEventType = EventInfo.EVENT_TYPE_ALL;
    /**
     * Row index whose share popup was opened, or -1 when no share is pending; read by onShareClick
     * and the share-event message.
     */
    private int mSharePosition = -1;
    /**
     * Page number sent to the server, starting at 1. A load-more increments it before the request,
     * and a failed load-more or a "no more data" answer decrements it again so the same page is
     * asked for next time. For example, with pages 1 and 2 shown, OFFSET goes 2 → 3, and then back
     * to 2 if the server answers with error 2.
     */
    private int OFFSET = 1;

    /**
     * Created in initMap; the results of every query started in setAddress come back to
     * onRegeocodeSearched.
     */
    private GeocodeSearch geocoderSearch;
    private EventListGetListener mEventListGetListener; // 列表请求监听
    private Context mContext;
    /**
     * This page's index in the main pager; compared in onFragmentPagerChangedListener to stop
     * playback when another page is selected.
     */
    private int mPosition;

    private TextView mTvEventType;

    /**
     * Stores the page index under "position", the key onCreate reads back.
     */
    public static FragmentEvent getInstance(int position) {
        FragmentEvent fragment = new FragmentEvent();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If no arguments were set, the exception is swallowed and mPosition keeps its default of
        // 0.
        try {
            mPosition = getArguments().getInt("position");
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mConvertView = inflater.inflate(R.layout.fragment_event, container, false);
        mContext = getActivity();

        // Pairs with the unregister in onDestroy; messages are delivered to onEvent.
        EventBus.getDefault().register(this);

        // Order matters: initView creates the lists and views that the listeners and loadData use,
        // and initMap must run before any list response can reach setAddress.
        initView();
        iniListener();
        initMap(); // 初始化地图搜索工具类
        loadData();
        return mConvertView;
    }

    private void initMap() {
        geocoderSearch = new GeocodeSearch(getActivity());
        geocoderSearch.setOnGeocodeSearchListener(this);

    }

    private void iniListener() {
        mEventListGetListener = new EventListGetListener();
    }

    private void initView() {
        mEventInfos = new ArrayList<>();
        mTempInfos = new ArrayList<>();
        mPositionMapInfos = new ArrayList<>();
        mSwipeRefreshLayout = (PrilaLioSwipeRefreshLayout) mConvertView.findViewById(R.id.swiprefresh);
        mListView = (ListView) mConvertView.findViewById(R.id.listview);
        mSwipeRefreshLayout.setOnRefreshListener(this);

		mFooterView = (FooterView) LayoutInflater.from(getActivity()).inflate(R.layout.footerview_layout, null);
        mFooterView.setOnFooterViewRefreshListener(this);

        mFooterView.setBackgroundColor(getResources().getColor(R.color.white));
        // getCount() on the list includes footers, so the end-of-list check in
        // onScrollStateChanged fires only when the last footer row is visible.
        mListView.addFooterView(mFooterView);

        if (getActivity() instanceof MainActivity) {
            mListView.addFooterView(LayoutInflater.from(mContext).inflate(R.layout.blank_layout2, null));
        }

        // Pauses image loading while scrolling and flinging, and forwards the scroll callbacks to
        // this fragment's onScroll and onScrollStateChanged.
        mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, this));

        mEmptyView = (EmptyView) mConvertView.findViewById(R.id.empty);
        setEmptyViewImage();

        // The empty view replaces the list whenever the adapter has no rows, for example before
        // login or when the server reports no data.
        mListView.setEmptyView(mEmptyView);
        mAdapter = new FragmentEventAdapter(getActivity(), mEventInfos, mListView);
        mListView.setAdapter(mAdapter);
        mAdapter.setOnEventAdapterClickListener(this);
        mEmptyView.setListViewAndSwipeRefreshLayout(mListView, mSwipeRefreshLayout);

        mCustomActionBarFragmentEvent = (CustomActionBarFragmentEvent) mConvertView.findViewById(R.id.customactionbarfragmentevent);
        mCustomActionBarFragmentEvent.setActionbarClickListener(this);

        mEventTypeChangePopupWindow = new EventTypeChangePopupWindow(mContext);
        mEventTypeChangePopupWindow.setOnClickListener(this);
        // The collection screen has no filter or navigation bar; its requests always use the flag
        // value 1.
        if (isCollectionActivity()) {
            mCustomActionBarFragmentEvent.setVisibility(View.GONE);
        }

        mSharePopupWindow = new SharePopupWindow(mContext);
        mSharePopupWindow.setSharePopupClickListener(this);
    }

    /**
     * Chooses the empty-state picture from screen and account state: collection, logged out,
     * logged in without a bound device, or ready. Outside the collection screen it also routes
     * clicks to onClick, which opens login or device binding.
     */
    private void setEmptyViewImage() {
        if (isCollectionActivity()) {
            // 收藏界面
            mEmptyView.setImageResource(R.drawable.ic_collection_empty);
        } else {
            // 非收藏界面
            if (!GlobalUserInfo.islogin()) {
                // 未登录状态
                mEmptyView.setImageResource(R.drawable.ic_event_unlogin);
            } else {
                // 未绑定设备情况下
                if (!GlobalUserInfo.isBindDevice()) {
                    mEmptyView.setImageResource(R.drawable.ic_event_unbinddevice);
                } else {
                    // 初始化或者距绑定设备后
                    mEmptyView.setImageResource(R.drawable.ic_event_emptyview);
                }
            }

            mEmptyView.setOnClickListener(this);
        }
    }

    /**
     * The position cache is read from the database only while it is empty. The query runs on a
     * background thread, and firstRefresh then runs on the main thread so the first page can
     * already take addresses from the cache. A failed query leaves the cache empty and the list
     * still loads.
     */
    private void loadData() {
        if (mPositionMapInfos.size() == 0) {
            new AsyncTask<Void, Void, List<PositionMapInfo>>() {

                @Override
                protected List<PositionMapInfo> doInBackground(Void... params) {
                    Dao<PositionMapInfo, Integer> dao = PositionMapInfo.getDao();
                    List<PositionMapInfo> list = null;
                    try {
                        list = dao.queryForAll();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return list;
                }

                @Override
                protected void onPostExecute(List<PositionMapInfo> positionMapInfos) {
                    mPositionMapInfos.clear();
                    if (positionMapInfos != null) {
                        mPositionMapInfos.addAll(positionMapInfos);
                    }
                    firstRefresh();
                }
            }.execute();
        } else {
            firstRefresh();
        }
    }

    /**
     * 首次刷新页面，如果已登录并绑定设备则执行该操作
     */
    private void firstRefresh() {
        // Without both login and a bound device, nothing is requested and pull-to-refresh is
        // disabled, so the empty view stays in place.
        if (GlobalUserInfo.isLoginAndBindDevice()) {
            mSwipeRefreshLayout.forbiddenSlide(false);
            // mReqType is set before autoRefresh, so if the spinner start ends up calling
            // onRefresh, its idle check stops a second request.
            mReqType = BaseListener.REQ_FIRST;
            mSwipeRefreshLayout.autoRefresh();
            executeRequest();
        } else {
            mSwipeRefreshLayout.forbiddenSlide(true);
        }
    }

    @Override
    public void onRefresh() {
        // Ignores the pull gesture while another request is in flight.
        if (mReqType == BaseListener.REQ_IDLE) {
            mReqType = BaseListener.REQ_PULL;
            executeRequest();
        }
    }

    /**
     * 请求数据
     */
    @Override
    protected void executeRequest() {
        // First load and pull both restart from page 1; load-more moves one page forward.
        switch (mReqType) {
            case BaseListener.REQ_FIRST:
                OFFSET = 1;
                break;
            case BaseListener.REQ_PULL:
                OFFSET = 1;
                break;
            case BaseListener.REQ_SCROLL:
                OFFSET++;
                break;
            default:
                break;
        }
        // The collection flag is 1 on the collection screen and 0 elsewhere; PAGE_LIMIT rows per
        // page.
        ApiClient.getEventList(REQ_TAG, PAGE_LIMIT, OFFSET, mEventType, 0, isCollectionActivity() ? 1 : 0, mEventListGetListener);
    }

    @Override
    public void onFooterViewRefresh() {
        // Pull-to-refresh is disabled during a load-more, so both cannot run together; each
        // success and failure path for REQ_SCROLL enables it again.
        mReqType = BaseListener.REQ_SCROLL;
        executeRequest();
        mSwipeRefreshLayout.forbiddenSlide(true);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Starts the footer's load when the scroll stops with the last row visible and no
            // request is running.
            if (view.getLastVisiblePosition() == view.getCount() - 1 && mReqType == BaseListener.REQ_IDLE) {
                mFooterView.refresh();
            }
            adjustVideoViewStatus();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        adjustVideoViewStatus();
    }

    /**
     * 根据情况是否暂停正在播放的Video
     */
    private void adjustVideoViewStatus() {
        // Stops the playing video once its row leaves the screen; for example, a video in row 2 is
        // stopped when rows 5 to 9 are visible.
        if (mAdapter != null) {
            int firstvisibleposition = mListView.getFirstVisiblePosition();
            int lastvisibaleposition = mListView.getLastVisiblePosition();
            if (mAdapter.getCurrentPosition() < firstvisibleposition || mAdapter.getCurrentPosition() > lastvisibaleposition) {
                mAdapter.stopVideoView();
            }
        }

    }

    @Override
    public void onFragmentPagerChangedListener(int mainposition, int yinjiposition, int eventposition) {
        // Any pager selection other than this page's own index stops playback.
        if (mainposition != mPosition) {
            closeMediaPlay();
        }
    }

    private void closeMediaPlay() {
        if (mAdapter != null) {
            mAdapter.stopVideoView();
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // 1000 is the AMap success code; other codes and results without a formatted address are
        // ignored.
        if (rCode == 1000) {
            if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {
                // Each event's GPS position goes through the same conversion used to build the
                // query, and the result is compared exactly with the query point. The loop does
                // not stop at the first match, so every event at that spot gets the address.
                for (int i = 0; i < mEventInfos.size(); i++) {
                    EventInfo info = mEventInfos.get(i);
					LatLonPoint point = result.getRegeocodeQuery().getPoint();
					LatLonPoint postion = Tools.fromGpsToAmap(info.getPos().getLat(), info.getPos().getLng(), mContext);
					if (point.getLatitude() == postion.getLatitude() && point.getLongitude() == postion.getLongitude()) {
						String address = result.getRegeocodeAddress().getFormatAddress();
						info.setAddress(address);
						mAdapter.updateView(i);

						// 将获取到的信息保存到数据库
						PositionMapInfo positionmapinfo = new PositionMapInfo(info.getPos().getLat(), info.getPos().getLng(), address);
						// Only the first match for a coordinate is cached and saved; later events
						// at the same spot find it in the cache and skip the write.
						if (!mPositionMapInfos.contains(positionmapinfo)) {
							mPositionMapInfos.add(positionmapinfo);
							// The database insert runs off the main thread; createIfNotExists
							// keeps an existing row instead of adding a duplicate.
							new AsyncTask<PositionMapInfo, Void, Void>() {
								@Override
								protected Void doInBackground(PositionMapInfo... params) {
									PositionMapInfo positionmapinfo = params[0];
									positionmapinfo.setTimestamp(System.currentTimeMillis());
									Dao<PositionMapInfo, Integer> dao = PositionMapInfo.getDao();
									try {
										dao.createIfNotExists(positionmapinfo);
									} catch (SQLException e) {
										e.printStackTrace();
									}
									return null;
								}
							}.execute(positionmapinfo);
						}
					}
				}
            }
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

    }

    @Override
    public void onShare(int position) {
        // Remembers the row so onShareClick and the share-event message know which event to use.
        mSharePosition = position;
        mSharePopupWindow.showAtLocation(mConvertView);
    }

    @Override
    public void onDetail(int position) {
        MobclickAgent.onEvent(mContext,"event_detail_look");
        Intent intent = new Intent(mContext, VideoDetailActivity3.class);
        // The detail screen gets the original video path, the event's raw coordinates and the
        // thumbnail URL.
        intent.putExtra("file", mEventInfos.get(position).getOri_video_path());

        intent.putExtra("lat", mEventInfos.get(position).getPos().getLat());
        intent.putExtra("lng", mEventInfos.get(position).getPos().getLng());
        intent.putExtra("thumb", mEventInfos.get(position).getKey_thum_url());

        startActivity(intent);
    }

    @Override
    public void onCollection(int position) {
        // The request sends the flipped favourite value (1 → 0, 0 → 1); the local flag changes
        // only after the server confirms, in CollectionListener.
        final EventInfo info = mEventInfos.get(position);
        // 如果是收藏界面且已收藏，则弹出确认框，否则直接操作
        if (isCollectionActivity() && info.getIsLoved() == 1) {
            new MGWarmDialog(getActivity()).setTitle("取消收藏").setContent(getResources().getString(R.string.cancel_collection_event_confirm))
                    .setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {
                        @Override
                        public void onConfirmClickListener() {
                            ApiClient.collectionEvent(info.getEventid(), info.getIsLoved() == 1 ? 0 : 1, new CollectionListener(info, position));
                        }

                        @Override
                        public void onCancelClickListener() {

                        }
                    }).setConfirmText(getResources().getString(R.string.confirm)).show();
        } else {
            ApiClient.collectionEvent(info.getEventid(), info.getIsLoved() == 1 ? 0 : 1, new CollectionListener(info, position));
        }
    }

    /**
     * 判断是否是收藏界面
     */
    private boolean isCollectionActivity(){
        return getActivity() instanceof CollectionActivity;
    }

    @Override
    public void onShareClick(int type, int scene) {
        // Uses the row stored by onShare; the index refers to mEventInfos as it was when the popup
        // opened.
        EventShareVideoTools.shareVideo(mEventInfos.get(mSharePosition), getActivity(), type, scene);
        MobclickAgent.onEvent(mContext,"event_share");
    }

    /**
     * 修改事件类型后的刷新
     *
     * @param eventtype
     */
    @Override
    public void onEventTypeChangeClickListener(int eventtype) {
        // Selecting the current type does nothing; a new type updates the action bar label and
        // reloads from page 1.
        if (mEventType != eventtype) {
            mEventType = eventtype;
            mCustomActionBarFragmentEvent.setEventType(eventtype);
            refresh();
        }
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        // Messages are told apart by their text; obj holds an int for the filter, unfavourite and
        // share messages.
        if (event.message.equals("event_message_connect_wifi_success")) {
            if (mEventInfos.size() == 0) {

            }
        } else if (event.message.equals("event_message_refresh_eventlist")) {
            onEventTypeChangeClickListener((int) event.obj);
        } else if (event.message.equals("event_message_uncollection_event")) {
            // Clears the favourite mark on the first row with this event id; the id comes from
            // CollectionListener on the collection screen.
            int eventid = (int) event.obj;
            for (int i = 0; i < mEventInfos.size(); i++) {
                if (mEventInfos.get(i).getEventid() == eventid) {
                    mEventInfos.get(i).setIsLoved(0);
                    mAdapter.refreshCollection(i);
                    break;
                }
            }
        } else if (event.message.equals("event_message_refresh_main_pagers")) {
            // Sent when login or binding may have changed: the empty picture is re-chosen, the
            // list emptied, and a reload starts only if the user is logged in and bound.
            setEmptyViewImage();
            mEventInfos.clear();
            mAdapter.notifyDataSetChanged();
            firstRefresh();
        } else if (event.message.equals("event_message_share_event")) {
            int flag = (int) event.obj;
            // Flag 0 publishes the remembered event to the square; any other flag just drops the
            // pending share.
            if (flag == 0) {
                if (mSharePosition != -1)
                    ApiClient.shareEventToSquare(mEventInfos.get(mSharePosition).getEventid());
                mSharePosition = -1;
            } else {
                mSharePosition = -1;
            }
        }
    }

    private void refresh() {
        // Cancels requests still pending under REQ_TAG, for example one for the old filter, before
        // asking for page 1 again.
        MyVolley.cancelPendingRequests(REQ_TAG);
        firstRefresh();
    }

    @Override
    public void onActionBarEventTypeChange() {
        // The filter popup needs login and a bound device; otherwise a toast names the missing
        // step.
        if (!GlobalUserInfo.islogin()) {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.unlogin));
        } else {
            if (!GlobalUserInfo.isBindDevice()) {
                ToastUtils.showMsg(mContext, getResources().getString(R.string.unbind_device));
            } else {
                // The same action-bar tap toggles the popup open and closed.
                if (mEventTypeChangePopupWindow.isShowing()) {
                    mEventTypeChangePopupWindow.dismiss();
                } else {
                    mEventTypeChangePopupWindow.showAsDropDown(mCustomActionBarFragmentEvent);
                }
            }
        }
    }

    @Override
    public void onActionBarCollectionNav() {
        // Same login and binding check as the filter popup before opening the collection screen.
        if (!GlobalUserInfo.islogin()) {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.unlogin));
        } else {
            if (!GlobalUserInfo.isBindDevice()) {
                ToastUtils.showMsg(mContext, getResources().getString(R.string.unbind_device));
            } else {
                Intent intent = new Intent(mContext, CollectionActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onActionBarFileManagerNav() {
        // Same login and binding check before opening the file manager.
        if (!GlobalUserInfo.islogin()) {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.unlogin));
        } else {
            if (!GlobalUserInfo.isBindDevice()) {
                ToastUtils.showMsg(mContext, getResources().getString(R.string.unbind_device));
            } else {
                Intent intent = new Intent(mContext, FileManagerActivity2.class);
                startActivity(intent);
            }
        }
    }

    @SuppressWarnings("unused")
    private void addTestVideo() {
        String path = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            path = Environment.getExternalStorageDirectory() + "/prilalio/cartools/video";
        } else {
            path = mContext.getFilesDir().getAbsolutePath();
        }
        File file = new File(path);
        if (!file.exists())
            file.mkdirs();
        File localfile = new File(file, "111.mp4");

        VideoFileInfo info = new VideoFileInfo();
        info.setLocalpath(localfile.getAbsolutePath());
        info.setStarttime(System.currentTimeMillis());
        info.setEndtime(System.currentTimeMillis() + 60 * 1000);
        info.setEventtype(0);
        info.setFilename(System.currentTimeMillis() + "");
        info.setUid(GlobalUserInfo.getUserInfo().getUserid());
        info.setTimestamp(System.currentTimeMillis());
        info.setStatus(3);
        info.setLocalthumbnail("");
        info.setThumbnail("");

        if (file.exists()) {
            info.setSize((int) localfile.length());
        }
        Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
        try {
            dao.createIfNotExists(info);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void refreshOnSuccess(int count, List<EventInfo> infos) {
        mSwipeRefreshLayout.refreshClose();
        if (mReqType == BaseListener.REQ_FIRST) {
            mEventInfos.clear();
            mEventInfos.addAll(infos);
            setAddress();
            mAdapter.notifyDataSetChanged();
            refreshFooterView(count);
            mListView.setSelection(0);
            mReqType = BaseListener.REQ_IDLE;
        } else if (mReqType == BaseListener.REQ_PULL) {
            mEventInfos.clear();
            mEventInfos.addAll(infos);
            setAddress();
            mAdapter.notifyDataSetChanged();
            refreshFooterView(count);
            mReqType = BaseListener.REQ_IDLE;
        } else if (mReqType == BaseListener.REQ_SCROLL) {
            mEventInfos.addAll(infos);
            setAddress();
            mAdapter.notifyDataSetChanged();
            refreshFooterView(count);
            mReqType = BaseListener.REQ_IDLE;
        }
        mEmptyView.setSwipeRefreshAbility();
    }

    private void refreshFooterView(int count) {
        if (count > PAGE_LIMIT) {
            mFooterView.refreshSuccess(true);
        } else {
            mFooterView.refreshSuccess(false);
        }
    }

    /**
     * First pass: rows without an address take it from the cache, and each uncached coordinate is
     * collected once. Second pass: one asynchronous reverse-geocode query per collected
     * coordinate, converted to AMap coordinates with a 200 m radius. For example, three rows with
     * one cached spot and two rows sharing an uncached spot produce one query. The whole list is
     * scanned each time, so rows still without an address are queried again after every page.
     */
    private void setAddress() {
        List<PositionMapInfo> tempPositions = new ArrayList<>();
        for (int i = 0; i < mEventInfos.size(); i++) {
            EventInfo info = mEventInfos.get(i);
            if (TextUtils.isEmpty(info.getAddress())) {
                PositionMapInfo positioninfo = new PositionMapInfo(info.getPos().getLat(), info.getPos().getLng());
                if (mPositionMapInfos.contains(positioninfo)) {
                    // contains only says a match exists; this loop finds the matching cache entry
                    // to read its address.
                    for (int j = 0; j < mPositionMapInfos.size(); j++) {
                        PositionMapInfo tempPosition = mPositionMapInfos.get(j);
                        if (tempPosition.equals(positioninfo)) {
                            info.setAddress(tempPosition.getAddress());
                            break;
                        }
                    }
                } else {
                    if (!tempPositions.contains(positioninfo)) {
                        tempPositions.add(positioninfo);
                    }
                }
            }
        }

        for (int i = 0; i < tempPositions.size(); i++) {
            PositionMapInfo info = tempPositions.get(i);
            RegeocodeQuery query = new RegeocodeQuery(Tools.fromGpsToAmap(info.getLat(), info.getLng(), mContext), 200, GeocodeSearch.AMAP);
            geocoderSearch.getFromLocationAsyn(query);
        }

    }

    // 请求列表监听类
    private class EventListGetListener extends BaseListener {

        @Override
        public void onNoNetWork() {
            // Undoes the request's UI state before the toast; mReqType is still the failed type
            // here, so the reset has to come after.
            requestFailed();
            ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
            mReqType = BaseListener.REQ_IDLE;
        }

        /**
         * Reverts only what the failed request changed: first and pull close the spinner, and
         * load-more steps OFFSET back so the same page is retried, enables pull again and marks
         * the footer as failed.
         */
        public void requestFailed() {
            switch (mReqType) {
                case BaseListener.REQ_FIRST:
                    mSwipeRefreshLayout.refreshClose();
                    break;
                case BaseListener.REQ_PULL:
                    mSwipeRefreshLayout.refreshClose();
                    break;
                case BaseListener.REQ_SCROLL:
                    OFFSET--;
                    mSwipeRefreshLayout.forbiddenSlide(false);
                    mFooterView.refreshFailed();
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            requestFailed();
            ToastUtils.showMsg(mContext, volleyError.getMessage());
            mReqType = BaseListener.REQ_IDLE;
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // A missing "error" or "reason" field throws JSONException, which is reported as a
                // generic request error.
                int error = response.getInt("error");
                String reason = response.getString("reason");
                switch (error) {
                    case 0: // 获取数据成功
                        JSONObject result = response.getJSONObject("result");
                        mTempInfos.clear();
                        mTempInfosGeoCodeNums = 0;
                        mTempInfos = JSON.parseArray(result.getJSONArray("eventlist").toString(), EventInfo.class);
                        if (mTempInfos != null) {
                            for (int i = 0; i < mTempInfos.size(); i++) {
                                EventInfo info = mTempInfos.get(i);
                                // Each event gets a file name from its original video path and a
                                // download status from the download helper before it is shown.
                                info.setFilename(FileUtils.getFileName(info.getOri_video_path()));
                                FileDownloadUtils.getInstance(mContext).setEventFileStatus(info);
                            }
                        }
                        // First load and pull fall through into the load-more branch after
                        // clearing, so all three append the new page; only load-more keeps the
                        // rows already shown.
                        switch (mReqType) {
                            case BaseListener.REQ_FIRST:
                            case BaseListener.REQ_PULL:
                                mSwipeRefreshLayout.refreshClose();
                                mEventInfos.clear();
                                // 不用break
                            case BaseListener.REQ_SCROLL:
                                mEventInfos.addAll(mTempInfos);
                                setAddress();
                                mFooterView.refreshSuccess(true);
                                mAdapter.notifyDataSetChanged();
                                mSwipeRefreshLayout.forbiddenSlide(false);
                                break;

                            default:
                                break;
                        }
                        mReqType = BaseListener.REQ_IDLE;
                        break;
                    // Error 2 means no more data. First load and pull empty the list and the
                    // footer shows no data; load-more rolls OFFSET back and leaves the rows as
                    // they are.
                    case 2: // 没有更多数据数据
                        switch (mReqType) {
                            case BaseListener.REQ_FIRST:
                                mSwipeRefreshLayout.refreshClose();
                                mEventInfos.clear();
                                mFooterView.setNoData("");
                                mAdapter.notifyDataSetChanged();
                                break;
                            case BaseListener.REQ_PULL:
                                mSwipeRefreshLayout.refreshClose();
                                mEventInfos.clear();
                                mFooterView.setNoData("");
                                mAdapter.notifyDataSetChanged();
                                break;
                            case BaseListener.REQ_SCROLL:
                                OFFSET--;
                                mFooterView.refreshSuccess(false);
                                mSwipeRefreshLayout.forbiddenSlide(false);
                                break;

                            default:
                                break;
                        }
                        mReqType = BaseListener.REQ_IDLE;
                        break;
                    default:
                        // Any other code is handled as a network error carrying the server's
                        // reason, which also resets mReqType.
                        onErrorResponse(new VolleyError(reason));
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON takes the same failure path with the generic request-error text.
                onErrorResponse(new VolleyError(getResources().getString(R.string.req_error)));
            }
        }

        @Override
        public void onReqStart() {

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Logged out opens login; logged in without a device opens binding; when both are done
            // the click does nothing.
            case R.id.iv_emptyview_icon:
                if (!GlobalUserInfo.islogin()) {
                    startActivity(new Intent(mContext, LoginActivity.class));
                } else {
                    if (!GlobalUserInfo.isBindDevice()) {
                        startActivity(new Intent(mContext, DeviceBindActivity.class));
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Holds the event and its row index from the moment of the click, so the reply updates that
     * exact event even if the list changes meanwhile.
     */
    private class CollectionListener extends BaseListener {
        private EventInfo mInfo;
        private int position;

        public CollectionListener(EventInfo info, int position) {
            mInfo = info;
            this.position = position;
        }

        @Override
        public void onNoNetWork() {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            ToastUtils.showMsg(mContext, volleyError.getMessage());
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                int error = jsonObject.getInt("error");
                String reason = jsonObject.getString("reason");
                if (error == 0) {
                    // Flips the local flag only after the server confirms success, so the flag
                    // matches what the server stored.
                    mInfo.setIsLoved(mInfo.getIsLoved() == 1 ? 0 : 1);
                    if (mInfo.getIsLoved() == 0)
                        MobclickAgent.onEvent(mContext, "event_uncollection");
                    else
                        MobclickAgent.onEvent(mContext, "event_collection");
                    if (isCollectionActivity()) {
                        if (mInfo.getIsLoved() == 0) {
                            // Unfavouriting on the collection screen removes the row and posts the
                            // event id so other screens clear their marks. This fragment receives
                            // the post too, but the row is already gone, so its loop finds
                            // nothing.
                            mEventInfos.remove(mInfo);
                            EventBus.getDefault().post(new MessageEvent("event_message_uncollection_event", mInfo.getEventid()));
                            mAdapter.notifyDataSetChanged();
                            if (mEventInfos.size() == 0) {
                                // When the last favourite is removed, the list is reloaded, which
                                // shows the empty view if the server has nothing left.
                                firstRefresh();
                            }
                        } else {
                            mAdapter.refreshCollection(position);
                        }
                    } else {
                        mAdapter.refreshCollection(position);
                    }
                } else {
                    ToastUtils.showMsg(mContext, reason);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
            }
        }

        @Override
        public void onReqStart() {

        }
    }

    @Override
    public void onDestroy() {
        // Unregisters from EventBus to match the register call in onCreateView.
        mEmptyView.release();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops any playing video when the screen goes into the background.
        closeMediaPlay();
        super.onPause();
    }
}
