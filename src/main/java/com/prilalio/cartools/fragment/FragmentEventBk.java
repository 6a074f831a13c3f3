/*
 * Shows the user's driving events in a paged pull-to-refresh ListView, or only the collected
 * events when the host is CollectionActivity, with video playback, sharing, collecting and address
 * display per item. loadData first fills the coordinate-to-address cache from the ORMLite table,
 * then firstRefresh starts a list request. EventListGetListener parses the response and hands it
 * to refreshOnSuccess, which replaces or appends according to mReqType. setAddress then fills
 * addresses from the cache or starts AMap reverse geocoding, whose callback writes addresses into
 * items and stores new pairs. mReqType must return to REQ_IDLE after each request, because pull
 * and footer loads only start from that state.
 */
package com.prilalio.cartools.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.prilalio.cartools.adapter.FragmentEventAdapterBk;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.MyVolley;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.EventInfo;
import com.prilalio.cartools.bean.PositionMapInfo;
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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoViewOldFullScreen;

public class FragmentEventBk extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener, FooterView.OnFooterViewRefreshListener, AbsListView.OnScrollListener,
		FragmentPagerChangedListener, GeocodeSearch.OnGeocodeSearchListener,
		FragmentEventAdapterBk.OnEventAdapterClickListener, SharePopupWindow.SharePopupClickListener,
		EventTypeChangePopupWindow.OnClickListener, CustomActionBarFragmentEvent.ActionbarClickListener,
		IjkVideoViewOldFullScreen.FullScreenListener {

	private static final String TAG = FragmentEventBk.class.getSimpleName();

	/**
	 * 获取事件列表接口一次获取的数据量
	 */
	private static final int PAGE_LIMIT = 10;

	private Context mContext;

	/**
	 * Created in initMap with this fragment as listener, so every reverse-geocode result arrives
	 * in onRegeocodeSearched.
	 */
	private GeocodeSearch geocoderSearch;

	private PrilaLioSwipeRefreshLayout mSwipeRefreshLayout;
	private ListView mListView;
	private FragmentEventAdapterBk mAdapter;
	private FooterView mFooterView;
	private CustomActionBarFragmentEvent mCustomActionBarFragmentEvent;
	private EventTypeChangePopupWindow mEventTypeChangePopupWindow;
	private SharePopupWindow mSharePopupWindow;

	private List<EventInfo> mEventInfos; // 事件列表
	private List<EventInfo> mTempInfos; // 临时的事件列表
	/**
	 * Matched by PositionMapInfo.contains/equals on raw GPS coordinates, both in setAddress and in
	 * the geocode callback.
	 */
	private List<PositionMapInfo> mPositionMapInfos; // 已经请求过地址的坐标点保存

	private EmptyView mEmptyView;

	/**
	 * 服务器端事件总数
	 */
	private int mRequestCount = 0;
	private int mTempInfosGeoCodeNums = 0;

	/**
	 * 请求类型 -1:无请求 0：进入界面或者切换类型请求 1：下拉刷新请求 2：footerview请求
	 */
	private int mReqType = BaseListener.REQ_IDLE;

	private EventListGetListener mEventListGetListener;

	/**
	 * Sent with each list request so refresh can cancel pending ones through
	 * MyVolley.cancelPendingRequests.
	 */
	private String REQ_TAG = FragmentEventBk.class.getSimpleName();

	/**
	 * 事件类型
	 */
	private int mEventType = EventInfo.EVENT_TYPE_ALL;
	private TextView mTvEventType;
	
	/**
	 * 点击分享的事件索引
	 * -1：非分享操作，不需要执行分享成功之后的操作
	 * 其余:分享操作，需要执行分享成功之后的操作
	 */
	private int mSharePosition = -1;
	
	/**
	 * The position stored here is read back in onCreate into mPosition, which
	 * onFragmentPagerChangedListener compares with the main pager's page.
	 */
	public static FragmentEventBk getInstance(int position) {
		FragmentEventBk fragmentEvent = new FragmentEventBk();
		Bundle args = new Bundle();
		args.putInt("position", position);
		fragmentEvent.setArguments(args);
		return fragmentEvent;
	}

	/**
	 * 页面初始化对应的fragment
	 */
	private int mPosition;

	private View mConvertView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Without arguments getArguments() returns null, the exception is swallowed and
			// mPosition stays 0.
			mPosition = getArguments().getInt("position");
		} catch (Exception e) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mConvertView = inflater.inflate(R.layout.fragment_event, container,
				false);
		mContext = getActivity();
		// Paired with the unregister in onDestroy; while registered, onEvent receives MessageEvent
		// posts.
		EventBus.getDefault().register(this);
		// Order matters: initView creates the lists that loadData reads, iniListener creates the
		// listener executeRequest passes, and initMap creates geocoderSearch before any response
		// can reach setAddress.
		initView();
		iniListener();
		initMap();
		loadData();
		return mConvertView;
	}

	/**
	 * 加载对应的数据
	 */
	private void loadData() {
		// initView has just created a new empty list, so on this path the database is read.
		if (mPositionMapInfos.size() == 0) {
			new AsyncTask<Void, Void, List<PositionMapInfo>>() {
				@Override
				protected List<PositionMapInfo> doInBackground(Void... params) {
					Dao<PositionMapInfo, Integer> dao = PositionMapInfo.getDao();
					List<PositionMapInfo> datas = null;
					try {
						// On SQLException datas stays null, and onPostExecute treats that as an
						// empty cache.
						datas = dao.queryForAll();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					return datas;
				}
				
				@Override
				protected void onPostExecute(List<PositionMapInfo> result) {
					mPositionMapInfos.clear();
					if(result != null){
						mPositionMapInfos.addAll(result);
					}
					// The first request starts only after the cache is loaded, so setAddress can
					// reuse stored addresses for the first page.
					firstRefresh();
				}
			}.execute();
		} else {
			firstRefresh();
		}
	}

	/**
	 * 初始化地图
	 */
	private void initMap() {
		geocoderSearch = new GeocodeSearch(getActivity());
		geocoderSearch.setOnGeocodeSearchListener(this);
	}

	private void iniListener() {
		mEventListGetListener = new EventListGetListener();
	}

	private void initView() {
		mEventInfos = new ArrayList<EventInfo>();
		mTempInfos = new ArrayList<EventInfo>();
		mPositionMapInfos = new ArrayList<PositionMapInfo>();

		mSwipeRefreshLayout = (PrilaLioSwipeRefreshLayout) mConvertView
				.findViewById(R.id.swiprefresh);
		mListView = (ListView) mConvertView.findViewById(R.id.listview);

		mSwipeRefreshLayout.setOnRefreshListener(this);

		mFooterView = (FooterView) LayoutInflater.from(getActivity()).inflate(
				R.layout.footerview_layout, null);
		mFooterView.setOnFooterViewRefreshListener(this);
		mFooterView.setBackgroundColor(getResources().getColor(R.color.white));
		mListView.addFooterView(mFooterView);
		mListView.addFooterView(LayoutInflater.from(mContext).inflate(
				R.layout.blank_layout2, null));
		// Pauses image loading while scrolling and flinging, and forwards the scroll events to
		// this fragment's onScrollStateChanged and onScroll.
		mListView
				.setOnScrollListener(new PauseOnScrollListener(ImageLoader
						.getInstance(), true, true, this));

		mEmptyView = (EmptyView) mConvertView
				.findViewById(R.id.empty);
		setEmptyViewImage();

		mListView.setEmptyView(mEmptyView);

		// The adapter holds the same mEventInfos instance, so every change to that list must be
		// followed by notifyDataSetChanged, updateView or refreshCollection.
		mAdapter = new FragmentEventAdapterBk(getActivity(), mEventInfos,
				mListView);
		mListView.setAdapter(mAdapter);
		mAdapter.setOnEventAdapterClickListener(this);

		mEmptyView.setListViewAndSwipeRefreshLayout(mListView,
				mSwipeRefreshLayout);

		mCustomActionBarFragmentEvent = (CustomActionBarFragmentEvent) mConvertView
				.findViewById(R.id.customactionbarfragmentevent);
		mCustomActionBarFragmentEvent.setActionbarClickListener(this);

		mEventTypeChangePopupWindow = new EventTypeChangePopupWindow(mContext);
		mEventTypeChangePopupWindow.setOnClickListener(this);
		
		// In the collection screen the action bar is hidden, so the type filter and the navigation
		// buttons can't be reached there.
		if(isCollectionActivity()){
			mCustomActionBarFragmentEvent.setVisibility(View.GONE);
		}
		
		//分享窗口
		mSharePopupWindow = new SharePopupWindow(mContext);
		mSharePopupWindow.setSharePopupClickListener(this);
	}
	

	/**
	 * The collection screen always gets its own image and no click listener; otherwise the image
	 * follows unlogged, then unbound, then empty. Clicks go to onClick, which opens login or
	 * binding.
	 */
	private void setEmptyViewImage() {
		if (isCollectionActivity()) {
			mEmptyView.setImageResource(R.drawable.ic_collection_empty);
		} else {
			if (!GlobalUserInfo.islogin()) {
				mEmptyView.setImageResource(R.drawable.ic_event_unlogin);
			} else if (!GlobalUserInfo.isBindDevice()) {
				mEmptyView.setImageResource(R.drawable.ic_event_unbinddevice);
			} else {
				mEmptyView.setImageResource(R.drawable.ic_event_emptyview);
			}
			mEmptyView.setOnClickListener(this);
		}
	}

	/**
	 * 第一次请求
	 */
	private void firstRefresh() {
		// Only users who are logged in and have a bound device fetch; everyone else keeps the
		// empty view with pull-to-refresh disabled.
		if (GlobalUserInfo.isLoginAndBindDevice()) {
			mSwipeRefreshLayout.forbiddenSlide(false);
			// Setting REQ_FIRST before onRefresh makes it request offset 0 without switching to
			// REQ_PULL, so refreshOnSuccess later also scrolls the list back to the top.
			mReqType = BaseListener.REQ_FIRST;
			mSwipeRefreshLayout.autoRefresh();
			onRefresh();
		} else {
			// 未登录或未绑定设备时禁止下拉刷新
			mSwipeRefreshLayout.forbiddenSlide(true);
		}
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// IDLE becomes PULL and requests offset 0. FIRST requests offset 0 and keeps its state.
		// SCROLL means a footer load is running, so the pull is just closed. PULL matches no
		// branch, so a second pull during a pull sends nothing.
		if (mReqType == BaseListener.REQ_IDLE) {
			mReqType = BaseListener.REQ_PULL;
			executeRequest(0);
		} else if (mReqType == BaseListener.REQ_FIRST) {
			executeRequest(0);
		} else if (mReqType == BaseListener.REQ_SCROLL) {
			mSwipeRefreshLayout.refreshClose();
		}
	}

	/**
	 * 请求接口获取事件列表
	 * 
	 * @param limit 已加载的事件数量
	 */
	protected void executeRequest(int limit) {
		// The limit parameter is really the offset, the number of items already loaded. For
		// example, with 20 loaded this sends page size 10 from offset 20. The last two arguments
		// are a literal 0 and a flag that is 1 only in the collection screen.
		ApiClient
				.getEventList(REQ_TAG, PAGE_LIMIT, limit, mEventType, 0,
						isCollectionActivity() ? 1 : 0, mEventListGetListener);
	}

	/**
	 * footerview刷新
	 */
	@Override
	public void onFooterViewRefresh() {
		mReqType = BaseListener.REQ_SCROLL;
		// The next page appends after the items already shown; with 10 loaded the request starts
		// at 10.
		executeRequest(mEventInfos.size());
	}

	/**
	 * 滑动监听
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			// getCount includes the two footer views, so this fires when the blank footer at the
			// bottom is visible at rest and no request is running.
			if (view.getLastVisiblePosition() == view.getCount() - 1
					&& mReqType == BaseListener.REQ_IDLE) {
				mFooterView.refresh();
			}
			
			// 滑动停止后判断停止播放的视频是否在屏幕上显示，如果隐藏则设置停止该视频的播放
			adjustVideoViewStatus();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		adjustVideoViewStatus();
	}
	
	/**
	 * 判断停止播放的视频是否在屏幕上显示，如果隐藏则设置停止该视频的播放
	 */
	private void adjustVideoViewStatus(){
		// Stops playback only when the adapter's current item is outside the visible range; a
		// visible playing item is left alone. onScroll calls this on every scroll callback.
		if(mAdapter != null){
			int firstvisibleposition = mListView.getFirstVisiblePosition();
			int lastvisibaleposition = mListView.getLastVisiblePosition();
			if (mAdapter.getCurrentPosition() >= firstvisibleposition
					&& mAdapter.getCurrentPosition() <= lastvisibaleposition) {
			}else{
				mAdapter.stopVideoView();
			}
		}
	}

	/**
	 * 首页变换监听
	 */
	@Override
	public void onFragmentPagerChangedListener(int mainposition,
			int yinjiposition, int eventposition) {

		// 关闭播放界面
		if (mainposition != mPosition) {
			// Any main pager page other than this fragment's own position stops playback.
			closeMediaPlay();
		}
	}

	/**
	 * 关闭音视频播放
	 */
	private void closeMediaPlay() {
		if (mAdapter != null) {
			mAdapter.stopVideoView();
		}
	}

	/**
	 * 地址解析结果回调
	 */
	@Override
	public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
		// 1000 is the AMap search success code; any other code leaves the addresses unchanged.
		if (rCode == 1000) {
			if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
					&& regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
				for (int i = 0; i < mEventInfos.size(); i++) {
					EventInfo eventInfo = mEventInfos.get(i);
					// The query point is in AMap coordinates, so each event's GPS position is
					// converted before the exact double comparison. Every event at that point gets
					// the address, not just the first.
					LatLonPoint point = regeocodeResult.getRegeocodeQuery().getPoint();
					
					LatLonPoint postion = Tools.fromGpsToAmap(eventInfo.getPos().getLat(), eventInfo.getPos().getLng(),mContext);
					if (point.getLatitude() == postion.getLatitude()
							&& point.getLongitude() == postion.getLongitude()) {
						String address = regeocodeResult.getRegeocodeAddress().getFormatAddress();
						eventInfo.setAddress(address);
						mAdapter.updateView(i);
						
						// The cache stores the raw GPS coordinates, not the converted ones, so
						// setAddress can match it against event positions directly.
						final PositionMapInfo positionmapinfo = new PositionMapInfo(eventInfo.getPos().getLat(),
								eventInfo.getPos().getLng(), address);
						// Several events at one point call this loop once each, and this guard
						// keeps the list free of duplicates; createIfNotExists also guards the
						// table.
						if (!mPositionMapInfos.contains(positionmapinfo)) {
							mPositionMapInfos.add(positionmapinfo);
							
							//数据存入数据库
							new AsyncTask<PositionMapInfo, Void, Void>() {
								@Override
								protected Void doInBackground(PositionMapInfo... params) {
									PositionMapInfo positionmapinfo = params[0];
									positionmapinfo.setTimestamp(System.currentTimeMillis());
									Dao<PositionMapInfo, Integer> dao = PositionMapInfo.getDao();
									try {
										// 将数据插入数据库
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
		// Remembered for onShareClick and for the later share-result message, which resets it to
		// -1.
		mSharePosition = position;
		mSharePopupWindow.showAtLocation(mConvertView);
	}
	
	/**
	 * 视频详情回调
	 */
	@Override
	public void onDetail(int position) {
		MobclickAgent.onEvent(mContext, "event_detail_look");
		Intent intent = new Intent(mContext, VideoDetailActivity3.class);
		// The detail screen gets the video path, the raw GPS latitude and longitude, and the
		// thumbnail URL of the tapped event.
		intent.putExtra("file", mEventInfos.get(position).getOri_video_path());
		intent.putExtra("lat", mEventInfos.get(position).getPos().getLat());
		intent.putExtra("lng", mEventInfos.get(position).getPos().getLng());
		intent.putExtra("thumb", mEventInfos.get(position).getKey_thum_url());
		startActivity(intent);
	}
	
	@Override
	public void onCollection(final int position) {
		final EventInfo info = mEventInfos.get(position);
		// The requested value is the inverse of isLoved: 1 sends 0, anything else sends 1. Only
		// removing a collected item in the collection screen asks for confirmation. The local flag
		// flips only when CollectionListener sees success.
		if(isCollectionActivity()){
			if (info.getIsLoved() == 1) {
				new MGWarmDialog(getActivity())
						.setTitle("取消收藏")
						.setContent(
								getResources().getString(
										R.string.cancel_collection_event_confirm))
						.setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {

							@Override
							public void onConfirmClickListener() {
								ApiClient
										.collectionEvent(
												info.getEventid(),
												info.getIsLoved() == 1 ? 0
														: 1,
												new CollectionListener(info,
														position));
							}

							@Override
							public void onCancelClickListener() {

							}
						})
						.setConfirmText(
								getResources().getString(R.string.confirm))
						.show();
			} else {
				ApiClient.collectionEvent(info.getEventid(),
						info.getIsLoved() == 1 ? 0 : 1,
						new CollectionListener(info, position));
			}
		}else{
			
			ApiClient.collectionEvent(info.getEventid(),
					info.getIsLoved() == 1 ? 0 : 1, new CollectionListener(
							info, position));
			
		}
	}
	
	private boolean isCollectionActivity(){
		if(getActivity() instanceof CollectionActivity){
			return true;
		}
		return false;
	}
	
	@Override
	public void onShareClick(int type,int scene) {
		// Uses the position stored by onShare. The share result arrives later as
		// event_message_share_event.
		EventShareVideoTools.shareVideo(mEventInfos.get(mSharePosition), getActivity(),type,scene);
		MobclickAgent.onEvent(mContext, "event_share");
	}

	@Override
	public void onEventTypeChangeClickListener(int eventtype) {
		// Choosing the current type does nothing; a new type updates the action bar label, cancels
		// pending list requests and reloads from offset 0.
		if (mEventType != eventtype) {
			mEventType = eventtype;
			mCustomActionBarFragmentEvent.setEventType(mEventType);
			refresh();
		}
	}

	/**
	 * 接收事件消息
	 * 
	 * @param event
	 */
	@Subscribe
	public void onEvent(MessageEvent event) {
		// Messages are told apart by string equality on event.message.
		if (event.message.equals("event_message_connect_wifi_success")) {
			if (mEventInfos.size() == 0) {
			}
		} else if (event.message.equals("event_message_refresh_eventlist")) {
			// obj must be an Integer event type; the same guard applies, so an unchanged type does
			// nothing.
			int eventtype = (Integer) event.obj;
			onEventTypeChangeClickListener(eventtype);
		} else if (event.message.equals("event_message_uncollection_event")) {
			// Marks the matching event as not collected and redraws its collection state. The
			// collection screen posts this after removing the item from its own list, so the main
			// list stays in step.
			int eventid = (Integer) event.obj;
			for (int i = 0; i < mEventInfos.size(); i++) {
				if (mEventInfos.get(i).getEventid() == eventid) {
					mEventInfos.get(i).setIsLoved(0);
					mAdapter.refreshCollection(i);
					break;
				}
			}
		} else if (event.message.equals("event_message_refresh_main_pagers")) {
			//重新设置EmptyView的图片
			setEmptyViewImage();
			// After a login or device-binding change the empty image is chosen again and the list
			// reloads if the user is now eligible.
			firstRefresh();
		} else if (event.message.equals("event_message_share_event")) {// 分享
			int shareResultCode = (Integer) event.obj;
			if(shareResultCode == 0){//分享成功
				// The server is told only after a successful share with a pending position; -1 is
				// restored either way so a later message can't reuse it.
				if(mSharePosition != -1){
					ApiClient.shareEventToSquare(mEventInfos.get(mSharePosition).getEventid());
				}
				mSharePosition = -1;
			}else{//分享失败
				mSharePosition = -1;
			}
		} 
	}

	/**
	 * 刷新数据
	 */
	private void refresh() {
		// Cancelling first keeps a response for the old filter from landing in the list after the
		// type change.
		MyVolley.cancelPendingRequests(REQ_TAG);
		firstRefresh();
	}

	@Override
	public void onActionBarEventTypeChange() {
		// All three action bar handlers check the same conditions: unlogged shows the unlogin
		// toast, unbound shows the unbind toast, and only then does the action run.
		if (!GlobalUserInfo.islogin()) {
			ToastUtils.showMsg(mContext, getResources().getString(R.string.unlogin));
		} else if (!GlobalUserInfo.isBindDevice()) {
			ToastUtils.showMsg(mContext, getResources().getString(R.string.unbind_device));
		} else {
			if (mEventTypeChangePopupWindow.isShowing()) {
				mEventTypeChangePopupWindow.dismiss();
			} else {
				mEventTypeChangePopupWindow.showAsDropDown(mCustomActionBarFragmentEvent);
			}
		}
	}

	@Override
	public void onActionBarCollectionNav() {
		if (!GlobalUserInfo.islogin()) {
			ToastUtils.showMsg(mContext, getResources().getString(R.string.unlogin));
		} else if (!GlobalUserInfo.isBindDevice()) {
			ToastUtils.showMsg(mContext, getResources().getString(R.string.unbind_device));
		} else {
			Intent intent = new Intent(mContext, CollectionActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onActionBarFileManagerNav() {
		if (!GlobalUserInfo.islogin()) {
			ToastUtils.showMsg(mContext, getResources().getString(R.string.unlogin));
		} else if (!GlobalUserInfo.isBindDevice()) {
			ToastUtils.showMsg(mContext, getResources().getString(R.string.unbind_device));
		} else {
			Intent intent = new Intent(mContext, FileManagerActivity2.class);
			startActivity(intent);
		}
	}

	@Override
	public void onExpend() {
		// onShrik hides the action bar and switches the adapter to its horizontal layout, and
		// onExpend reverses both. The action bar visibility changes only under MainActivity.
		if(getActivity() instanceof MainActivity){
			mCustomActionBarFragmentEvent.setVisibility(View.VISIBLE);
		}
		mAdapter.adjustForVerticalScreen();
	}

	@Override
	public void onShrik() {
		if(getActivity() instanceof MainActivity){
			mCustomActionBarFragmentEvent.setVisibility(View.GONE);
		}
		mAdapter.adjustForHorizontalScreen();
	}

	/**
	 * 请求成功刷新处理
	 * 
	 * @param count
	 * @param data
	 */
	private void refreshOnSuccess(int count, List<EventInfo> data) {

		// FIRST and PULL replace the list and SCROLL appends to it; only FIRST jumps back to the
		// top. Any other state drops the data. setAddress runs before notify so cached addresses
		// show on the first draw, and geocoded ones arrive later through updateView.
		mSwipeRefreshLayout.refreshClose();
		if (mReqType == BaseListener.REQ_FIRST) {
			mEventInfos.clear();
			mEventInfos.addAll(data);
			setAddress();
			mAdapter.notifyDataSetChanged();
			refreshFooterView(count);
			mListView.setSelection(0);

			mReqType = BaseListener.REQ_IDLE;
		} else if (mReqType == BaseListener.REQ_PULL) {
			mEventInfos.clear();
			mEventInfos.addAll(data);
			setAddress();
			mAdapter.notifyDataSetChanged();
			refreshFooterView(count);

			mReqType = BaseListener.REQ_IDLE;
		} else if (mReqType == BaseListener.REQ_SCROLL) {
			mEventInfos.addAll(data);
			setAddress();
			mAdapter.notifyDataSetChanged();
			refreshFooterView(count);
			mReqType = BaseListener.REQ_IDLE;
		}
		
		mEmptyView.setSwipeRefreshAbility();
	}

	/**
	 * 刷新footerview
	 * 
	 * @param count
	 */
	private void refreshFooterView(int count) {
		// count is the server-side total, compared with the number loaded: a total above the
		// loaded count marks the footer as having more, otherwise it is marked as finished.
		if (count > mEventInfos.size()) {
			// For example, a total of 25 with 20 loaded leaves more to fetch; after the next page
			// brings 5, 25 is not above 25, so the footer finishes.
			mFooterView.refreshSuccess(true);
		} else {
			mFooterView.refreshSuccess(false);
		}
	}

	/**
	 * 解析地址
	 */
	private void setAddress() {
		// Events that already have an address are skipped. Cached positions copy their address,
		// and uncached ones are collected without duplicates, so there is one geocode request per
		// distinct point. For example, 10 events where 3 share an uncached point and 7 are cached
		// give one request.
		List<PositionMapInfo> tempPositions = new ArrayList<PositionMapInfo>();
		//从本地缓存读取数据
		for (int i = 0; i < mEventInfos.size(); i++) {
			EventInfo eventInfo = mEventInfos.get(i);
			if (TextUtils.isEmpty(eventInfo.getAddress())) {
				PositionMapInfo positioninfo = new PositionMapInfo(eventInfo.getPos().getLat(),
						eventInfo.getPos().getLng());
				if (mPositionMapInfos.contains(positioninfo)) {
					for (int j = 0; j < mPositionMapInfos.size(); j++) {
						PositionMapInfo tempPosition = mPositionMapInfos.get(j);
						if (tempPosition.equals(positioninfo)) {
							eventInfo.setAddress(tempPosition.getAddress());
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
		
		//本地缓存无数据时，请求逆地理编码解析地址
		for (int i = 0; i < tempPositions.size(); i++) {
			PositionMapInfo position = tempPositions.get(i);
			// Each query converts the GPS point to AMap coordinates and uses a 200-metre radius
			// with the AMap coordinate type.
			RegeocodeQuery query = new RegeocodeQuery(Tools.fromGpsToAmap(position
					.getLat(), position.getLng(),mContext), 200,
					GeocodeSearch.AMAP);
			geocoderSearch.getFromLocationAsyn(query);
		}

	}

	@Override
	public void onClick(View v) {
		// Only the empty view icon is handled; a logged-in user with a bound device gets no
		// action.
		switch (v.getId()) {
		case R.id.iv_emptyview_icon:
			if (!GlobalUserInfo.islogin()) {
				Intent loginIntent = new Intent(mContext, LoginActivity.class);
				startActivity(loginIntent);
			} else if (!GlobalUserInfo.isBindDevice()) {
				Intent bindDeviceIntent = new Intent(mContext,
						DeviceBindActivity.class);
				startActivity(bindDeviceIntent);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Called from outside on back press. While the adapter's video is full screen it leaves full
	 * screen and returns true to consume the key.
	 */
	public boolean onKeyDown() {
		// 判断当前视频是否全屏
		if (mAdapter.mVideoView != null && mAdapter.mVideoView.isFullScreen()) {
			mAdapter.onShrik();
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public void onPause() {
		// Stops playback whenever the fragment pauses.
		closeMediaPlay();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		mEmptyView.release();
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	/**
	 * 收藏事件请求监听、改变列表中收藏事件的状态
	 * 
	 */
	private class CollectionListener extends BaseListener{
		
		/**
		 * Keeps the item reference and its list position from click time; the position is used for
		 * refreshCollection.
		 */
		private EventInfo mInfo;
		private int position;

		public CollectionListener(EventInfo info,int position) {
			this.mInfo = info;
			this.position = position;
		}
		
		@Override
		public void onReqStart() {
		}
		
		@Override
		public void onNoNetWork() {
			ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
		}
		
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
		}
		
		@Override
		public void onResponse(JSONObject jsonObject) {
			try {
				int error = jsonObject.getInt("error");
				String reason = jsonObject.getString("reason");

				if (error == 0) {
					// The local flag flips only on error 0; a nonzero error shows the server's
					// reason instead.
					mInfo.setIsLoved(mInfo.getIsLoved() == 1 ? 0 : 1);
					if(mInfo.getIsLoved() == 0){
						MobclickAgent.onEvent(mContext, "event_uncollection");
					}else{
						MobclickAgent.onEvent(mContext, "event_collection");
					}
					if (isCollectionActivity()) {
						if (mInfo.getIsLoved() == 0) {
							// Removal is by item identity, and other screens learn of it through
							// EventBus.
							mEventInfos.remove(mInfo);
							EventBus.getDefault().post(
									new MessageEvent(
											"event_message_uncollection_event",
											mInfo.getEventid()));
							mAdapter.notifyDataSetChanged();
							if(mEventInfos.size() == 0){//取消最后一个收藏的时候，需要更新EmptyView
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
	}
	
	private class EventListGetListener extends BaseListener{

		@Override
		public void onReqStart() {
		}

		@Override
		public void onNoNetWork() {
			// Every failure path closes the refresh animation, shows a toast and returns to
			// REQ_IDLE so later pull and footer loads can start.
			mSwipeRefreshLayout.refreshClose();
			ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
			mReqType = BaseListener.REQ_IDLE;
		}

		@Override
		public void onErrorResponse(VolleyError volleyError) {
			mSwipeRefreshLayout.refreshClose();
			ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
			mReqType = BaseListener.REQ_IDLE;
		}

		@Override
		public void onResponse(JSONObject response) {
			try {
				int error = response.getInt("error");
				String reason = response.getString("reason");

				switch (error) {
				case 0:
					// count is the server total used by refreshFooterView; eventlist is parsed
					// with fastjson into a new list that replaces mTempInfos.
					JSONObject result = response.getJSONObject("result");
					mRequestCount = result.getInt("count");

					mTempInfos.clear();
					mTempInfosGeoCodeNums = 0;

					mTempInfos = JSON.parseArray(result.getJSONArray(
							"eventlist").toString(), EventInfo.class);
					
					// Before display, each event gets a file name taken from its video path and a
					// download status from FileDownloadUtils.
					if(mTempInfos != null){
						for(int i = 0 ; i < mTempInfos.size();i++){
							EventInfo info = mTempInfos.get(i);
							info.setFilename(FileUtils.getFileName(info.getOri_video_path()));
							FileDownloadUtils.getInstance(mContext).setEventFileStatus(info);
						}
					}
					
					refreshOnSuccess(mRequestCount, mTempInfos);
					break;
				case 2:
					refreshOnSuccess(mRequestCount, new ArrayList<EventInfo>());
				// 接口返回错误，进行提示错误
				default:
					// Closes refresh, shows the server's reason and returns to idle.
					mSwipeRefreshLayout.refreshClose();
					ToastUtils.showMsg(mContext, reason);
					mReqType = BaseListener.REQ_IDLE;
					break;
				}
			} catch (JSONException e) {
				// A malformed response is handled like a request error.
				e.printStackTrace();
				mSwipeRefreshLayout.refreshClose();
				ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
				mReqType = BaseListener.REQ_IDLE;
			}
		}
	}
}
