/*
 * Shows the videos stored on the car device as a paged, collapsible list, and lets the user
 * refresh, load more, play, and batch download or delete them. onCreateView builds the views and
 * calls firstRefresh, which requests the first page only when WifiUtils reports a car connection.
 * Every list request goes through executeRequest to VideoInfoListener, and mReqType records which
 * kind of request is in flight so the response is applied correctly and overlapping requests are
 * held back. Batch actions work on the selected items in mVideoInfos and then confirm through a
 * dialog. Downloads store a record through ORMLite before they are queued in FileDownloadUtils,
 * and deletes are sent to the server through ServiceFileDeleteListener. EventBus messages,
 * registered between onCreate and onDestroy, remove deleted files and reload after a reconnect.
 */
package com.prilalio.cartools.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.j256.ormlite.dao.Dao;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.activity.BaseActivity;
import com.prilalio.cartools.activity.FileBatchManagerActivity;
import com.prilalio.cartools.activity.FileManagerActivity;
import com.prilalio.cartools.activity.MainActivity;
import com.prilalio.cartools.activity.VideoPlayerActivity;
import com.prilalio.cartools.adapter.FragmentCloudVideoManagerAdapter;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.MyVolley;
import com.prilalio.cartools.api.NetworkUrls;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.EventInfo;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.bean.VideoInfo;
import com.prilalio.cartools.download.FileDownloadUtils;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.FileUtils;
import com.prilalio.cartools.util.GlobalLog;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.util.WifiUtils;
import com.prilalio.cartools.widget.CustomActionBarFileManager;
import com.prilalio.cartools.widget.EmptyView;
import com.prilalio.cartools.widget.FileManagerBatchBottom;
import com.prilalio.cartools.widget.FooterView;
import com.prilalio.cartools.widget.MGWarmDialog;
import com.prilalio.cartools.widget.PrilaLioSwipeRefreshLayout;
import com.prilalio.cartools.widget.UnConnectToCarCover;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FragmentCloudVideoManager extends BaseFragment implements
	SwipeRefreshLayout.OnRefreshListener, FooterView.OnFooterViewRefreshListener, AbsListView.OnScrollListener,
	AdapterView.OnItemClickListener, FragmentCloudVideoManagerAdapter.OnCloudFilePagerAdapterListener,
	FileBatchManagerActivity.AllSelectListener,
	CustomActionBarFileManager.EditClickListener, FileManagerBatchBottom.FileManagerBatchBottomListener {

    /**
     * Log tag passed to GlobalLog in the scroll handler.
     */
    private String TAG = FragmentCloudVideoManager.class.getSimpleName();
    
    private Context mContext;
    
    private LayoutInflater mInflater;
    private View mConvertView;
    
    private ExpandableStickyListHeadersListView mListView;
    
    private PrilaLioSwipeRefreshLayout mSwipeRefreshLayout;
    
    private FooterView mFooterView;
    
    private FragmentCloudVideoManagerAdapter mAdapter;
    
    /**
     * The list handed to the adapter at construction. Every change made here is followed by
     * notifyDataSetChanged. It may hold entries marked isBlank, which the load-more offset leaves
     * out.
     */
    private List<VideoInfo> mVideoInfos;
    
    /**
     * Page size sent with every getVideoList call.
     */
    private static final int PAGE_LIMIT = 10;
    
    private EmptyView mEmptyView;
    
    /**
     * Event-type filter for the list request. No code in this file sets it to anything other than
     * EVENT_TYPE_ALL.
     */
    private int mEventType = EventInfo.EVENT_TYPE_ALL;
    
    private FileDownloadUtils mFileDownloadUtils;
    
    
    /**
     * Tag attached to list requests, so that onDestroy and a Wi-Fi reconnect can cancel any that
     * are still pending.
     */
    private String REQ_TAG = FragmentCloudVideoManager.class.getSimpleName();
    
    // -1: idle, 0: first load, 1: pull refresh, 2: load more
    private int mReqType = BaseListener.REQ_IDLE;
    
    private FileManagerBatchBottom mFileManagerBatchBottom;
    
    /**
     * Current edit mode. It is copied onto each newly fetched VideoInfo, so pages loaded during
     * batch mode also show selection boxes.
     */
    private boolean isBatch;
    
    private UnConnectToCarCover mUnConnectToCarCover;
    
    private VideoInfoListener mVideoInfoListener;
    
    private ServiceFileDeleteListener mServiceFileDeleteListener;

    /**
     * Stores the position in the arguments. Nothing in this class reads it back.
     */
    public static FragmentCloudVideoManager getInstance(int position) {
	FragmentCloudVideoManager pager = new FragmentCloudVideoManager();
	Bundle bundle = new Bundle();
	bundle.putInt("position", position);
	pager.setArguments(bundle);
	return pager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	mEventType = EventInfo.EVENT_TYPE_ALL;
	// Registered here and unregistered in onDestroy, so events keep arriving while the view is
	// rebuilt.
	EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	mInflater = inflater;
	mConvertView = inflater.inflate(
		R.layout.fragment_cloudvideomanager, container, false);
	mContext = getActivity();
	// Must exist before initView, because the adapter is built on this list.
	mVideoInfos = new ArrayList<>();
	// Must run before initView, because initView ends in firstRefresh, which can send a request
	// through mVideoInfoListener right away.
	initListener();
	initView();
	return mConvertView;
    }
    
    private void initListener() {
	mVideoInfoListener = new VideoInfoListener();
	mServiceFileDeleteListener = new ServiceFileDeleteListener();
    }

    private void initView() {
	
	mListView = (ExpandableStickyListHeadersListView) mConvertView.findViewById(R.id.expendlist);
	mAdapter = new FragmentCloudVideoManagerAdapter(getActivity(), mVideoInfos, mListView);
	mFooterView = (FooterView) mInflater.inflate(R.layout.footerview_layout,
			null);
	mFooterView.setOnFooterViewRefreshListener(this);
	mListView.addFooterView(mFooterView);
	mListView.setAdapter(mAdapter);
	
	mListView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
	    
	    @Override
	    public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId,
		    boolean currentlySticky) {
		// Clicking a section header toggles that section between collapsed and expanded.
		if(mListView.isHeaderCollapsed(headerId)){
		    mListView.expand(headerId);
		}else{
		    mListView.collapse(headerId);
		}
	    }
	});
	
	mEmptyView = (EmptyView) mConvertView.findViewById(R.id.empty);
	mListView.setEmptyView(mEmptyView);
	mSwipeRefreshLayout = (PrilaLioSwipeRefreshLayout) mConvertView
		.findViewById(R.id.swiprefresh);
	mSwipeRefreshLayout.setOnRefreshListener(this);
	mListView.setOnScrollListener(this);
	mListView.setOnItemClickListener(this);
	mEmptyView.setListViewAndSwipeRefreshLayout(mListView.getWrappedList(),
		mSwipeRefreshLayout);
	mAdapter.setOnCloudFilePagerAdapterListener(this);
	mFileDownloadUtils = FileDownloadUtils
		.getInstance(mContext);
	// The adapter receives download progress. onDestroy releases this listener.
	mFileDownloadUtils.setListener(mAdapter);

	mFileManagerBatchBottom = (FileManagerBatchBottom) mConvertView
		.findViewById(R.id.fl_batch_bottom);
	// Restores the bottom bar to the retained isBatch value when the view is recreated.
	mFileManagerBatchBottom.switchBatch(isBatch);
	mFileManagerBatchBottom.setFileManagerBatchBottomListener(this);
	mUnConnectToCarCover = (UnConnectToCarCover) mConvertView.findViewById(R.id.unconnecttocar);
	
	firstRefresh();
    }
    
    /**
     * Sets REQ_FIRST before calling onRefresh, so onRefresh takes its first-load branch whatever
     * state was there before. When not connected, it only shows the cover and sends no request.
     */
    private void firstRefresh() {
	if (WifiUtils.isConnectToCar(mContext)) {
	    mReqType = BaseListener.REQ_FIRST;
	    mSwipeRefreshLayout.autoRefresh();
	    mUnConnectToCarCover.setVisibility(View.GONE);
	    onRefresh();
	} else {
	    mUnConnectToCarCover.setVisibility(View.VISIBLE);
	}
    }

    @Override
    public void onRefresh() {
	if (mReqType == BaseListener.REQ_FIRST) {
	    executeRequest(0);
	} else if (mReqType == BaseListener.REQ_IDLE) {
	    mReqType = BaseListener.REQ_PULL;
	    executeRequest(0);
	} else {
	    mSwipeRefreshLayout.refreshClose();
	}
    }

    /**
     * size is the offset into the server's list. 0 fetches the first page.
     */
    protected void executeRequest(int size) {
	ApiClient.getVideoList(REQ_TAG, PAGE_LIMIT, size, mEventType, mVideoInfoListener);
    }
    
    /**
     * The offset counts only real entries. For example, 23 entries of which 3 are blank give an
     * offset of 20, which asks for items 20 to 29.
     */
    @Override
    public void onFooterViewRefresh() {
	mReqType = BaseListener.REQ_SCROLL;
	int blankcount = 0;
	for (int i = 0; i < mVideoInfos.size(); i++) {
	    if (mVideoInfos.get(i).isBlank()) {
		blankcount++;
	    }
	}
	executeRequest(mVideoInfos.size() - blankcount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
	if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
	    GlobalLog.V(TAG, "view.getLastVisiblePosition():"
		    + view.getLastVisiblePosition() + ":view.getCount():"
		    + view.getCount());
	    // Reaching the end of the list triggers the footer, but only when no request is running.
	    if (view.getLastVisiblePosition() == view.getCount() - 1) {
		if (mReqType == BaseListener.REQ_IDLE) {
		    mFooterView.refresh();
		}
	    }
	}
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
	    int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
	    long id) {
	if (position >= 0 && position >= mVideoInfos.size()) {
	}
    }

    @Override
    public void download(int position) {
    }

    @Override
    public void checkItem() {
	// Counts the selected items so the bottom bar can show the total.
	int totalnum = 0;
	for(int i = 0; i < mVideoInfos.size(); i++){
	    if(mVideoInfos.get(i).isselected()){
		totalnum += 1;
	    }
	}
	mFileManagerBatchBottom.setCheckTotalNum(totalnum);
    }

    @Override
    public void clickItem(int position) {
	Intent intent = new Intent(mContext, VideoPlayerActivity.class);
	// position indexes mVideoInfos directly.
	intent.putExtra("info", mVideoInfos.get(position));
	startActivity(intent);
    }

    /**
     * Builds a local download record from a server entry and marks it as status 1 both in the
     * record and in the adapter. The DAO insert runs off the main thread, and the stored record is
     * queued for download in onPostExecute.
     */
    private void downloadFile(VideoInfo eventinfo) {
	final VideoFileInfo info = new VideoFileInfo();
	info.setOrgpath(eventinfo.getSrcPath());
	info.setFilename(eventinfo.getFilename());
	info.setLocalpath(VideoFileInfo.getCachFileName(mContext,
		eventinfo.getSrcPath()));
	info.setUid(GlobalUserInfo.getUserInfo().getUserid());
	// The server returns a relative thumbnail path, so the car's file host is prefixed to it.
	info.setThumbnail(NetworkUrls.CAR_HTTP_HOST_FILE
		+ eventinfo.getThumbnail());
	info.setEventtype(eventinfo.getEventType());
	info.setStatus(1);
	info.setStarttime(eventinfo.getStartTime());
	info.setEndtime(eventinfo.getEndTime());
	info.setLat(eventinfo.getStartLat());
	info.setLng(eventinfo.getStartLng());
	mAdapter.setDownloadStatus(eventinfo.getFilename(),
		1);
	AsyncTask<VideoFileInfo, Void, VideoFileInfo> task = new AsyncTask<VideoFileInfo, Void, VideoFileInfo>() {

	    @Override
	    protected VideoFileInfo doInBackground(VideoFileInfo... params) {
		Dao<VideoFileInfo, Integer> dao;
		VideoFileInfo info = null;
		try {
		    dao = VideoFileInfo.getDao();
		    info = dao.createIfNotExists(params[0]);
		} catch (SQLException e) {
		    e.printStackTrace();
		}
		return info;
	    }

	    @Override
	    protected void onPostExecute(VideoFileInfo info) {
		FileDownloadUtils.getInstance(mContext).addTask(info);
	    }
	};
	task.execute(info);
    }

    @Override
    public void allselect() {
	// Toggles selection for the whole list: if every item is selected, all are cleared, otherwise
	// all are selected. An empty list ends with isall false and nothing changes.
	boolean isall = true;
	for(int i = 0; i < mVideoInfos.size(); i++){
	    if(!mVideoInfos.get(i).isselected()){
		isall = false;
		break;
	    }
	}
	
	if(!isall){
	    isall = true;
	}else{
	    isall = false;
	}
	
	for(int i = 0; i < mVideoInfos.size(); i++){
	    mVideoInfos.get(i).setIsselected(isall);
	}
	
	mAdapter.notifyDataSetChanged();
	
    }

    @Override
    public void onEdit() {
	// The new mode is the opposite of the first item's flag, not of the field. With an empty list,
	// isBatch keeps its old value.
	if(mVideoInfos.size() > 0){
	  isBatch = !mVideoInfos.get(0).isBatch();
	}
	for (int i = 0; i < mVideoInfos.size(); i++) {
	    mVideoInfos.get(i).setBatch(isBatch);
	    // Leaving batch mode clears every selection, so no stale choice survives into the next
	    // edit.
	    if (!isBatch) {
		mVideoInfos.get(i).setIsselected(false);
	    }
	}
	mFileManagerBatchBottom.switchBatch(isBatch);
	mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBatchDelete() {
	deleteServiceFile();
    }

    @Override
    public void onBatchDownload() {
	downloadFile();
    }
    
    private void addInfos(List<VideoInfo> infos) {
	mVideoInfos.addAll(infos);
	mAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onDestroy() {
	// Cancels pending list requests so that VideoInfoListener does not touch views after they are
	// released.
	MyVolley.getRequestQueue().cancelAll(REQ_TAG);
	mAdapter.clearViewMap();
	mEmptyView.release();
	super.onDestroy();
	mFileDownloadUtils.releseListener(mAdapter);
	EventBus.getDefault().unregister(this);
    }
    
    @Subscribe
    public void onEvent(MessageEvent event) {
	// Removes every entry whose filename appears in event.obj, which is cast to a list of
	// filenames. This happens only when the host is MainActivity or FileManagerActivity. Entries
	// that share a filename are all removed.
	if (event.message.equals("event_message_delete_service_file")) {
	    if (getActivity() instanceof MainActivity || 
		    getActivity() instanceof FileManagerActivity) {
		List<String> files = (List<String>) event.obj;
		List<VideoInfo> lists = new ArrayList<VideoInfo>();
		for (int i = 0; i < files.size(); i++) {
		    String filename = files.get(i);
		    for (int j = 0; j < mVideoInfos.size(); j++) {
			if (mVideoInfos.get(j).getFilename().equals(filename)) {
			    lists.add(mVideoInfos.get(j));
			}
		    }
		}
		mVideoInfos.removeAll(lists);
		mAdapter.notifyDataSetChanged();
	    }
	} else if (event.message.equals("event_message_connect_wifi_success")) {
	    // Drops any request still in flight before firstRefresh forces REQ_FIRST and reloads from
	    // offset 0.
	    MyVolley.getRequestQueue().cancelAll(REQ_TAG);
	    firstRefresh();
	    
	}
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.iv_download:
	    downloadFile();
	    break;
	case R.id.iv_delete:
	    deleteServiceFile();
	    break;
	default:
	    break;
	}
    }
    
    /**
     * Queues only the selected entries whose status is 0. For example, with 5 selected of which 2
     * are already queued, sum is 3 and the dialog reports 5, 2 and 3. If every selected entry is
     * already queued, a toast is shown and no dialog opens.
     */
    private void downloadFile() {
	List<VideoInfo> lists = new ArrayList<VideoInfo>();
	int sum = 0;
	int selectsum = 0;
	for (int i = 0; i < mVideoInfos.size(); i++) {
	    if (mVideoInfos.get(i).isselected()) {
		VideoInfo info = mVideoInfos.get(i);
		selectsum = selectsum + 1;
		// status 0: not yet in the download list
		if (info.getStatus() == 0) {
		    lists.add(info);
		    sum = sum + 1;
		}
	    }
	}

	if (selectsum > 0) {
	    String content = null;
	    if (sum == selectsum) {
		content = String.format("确定要下载选定的%d个后视镜上的文件吗？", sum);
	    } else {
		if (sum <= 0) {
		    ToastUtils.showMsg(mContext, "您选中的文件已经全部在下载列表中或者已经下载完成");
		    return;
		} else {
		    content = String.format(
			    "您选中的%d个文件,已经有%d个在下载列表中或者已经下载，点击下载将为您下载其它的%d个文件",
			    selectsum, selectsum - sum, sum);
		}
	    }
	    MGWarmDialog dialog = new MGWarmDialog(getActivity());
	    dialog.setTitle("下载选中文件")
		    .setContent(content)
		    .setWarmDialogListener(
			    new MGWarmDialog.WarmDialogListener() {

				@Override
				public void onConfirmClickListener() {
				    onConfirmDownload(lists);
				}

				@Override
				public void onCancelClickListener() {
				    
				}
			    })
		    .setConfirmText(
			    getResources().getString(
				    R.string.download)).show();
	} else {
	    ToastUtils.showMsg(mContext, "请先选择要下载的文件");
	}
    }
    
    /**
     * Deletes every selected entry. sum counts those that also have a local download task, so the
     * dialog can warn that those tasks will be removed as well.
     */
    private void deleteServiceFile() {
	List<VideoInfo> lists = new ArrayList<VideoInfo>();
	int sum = 0;
	for (int i = 0; i < mVideoInfos.size(); i++) {
	    if (mVideoInfos.get(i).isselected()) {
		VideoInfo info = mVideoInfos.get(i);
		lists.add(info);
		// status 1 or 2: a local download task exists
		if (info.getStatus() == 1 ||
			info.getStatus() == 2) {
		    sum = sum + 1;
		}
	    }
	}
	if (lists.size() > 0) {
	    String content = null;
	    if(sum == 0){
		content = String.format("确定要删除选定的%d个后视镜上的文件吗？", lists.size());
	    }else{
		content = String.format("确定要删除选定的%d个后视镜上的文件吗？确定删除则会同时删除本地的%d个下载任务", lists.size(), sum);
	    }
	    MGWarmDialog dialog = new MGWarmDialog(getActivity());
	    dialog.setTitle("删除后视镜上的文件").setContent(content).setWarmDialogListener(
		    new MGWarmDialog.WarmDialogListener() {

			@Override
			public void onConfirmClickListener() {
			    onConfirmDelete(lists);
			}

			@Override
			public void onCancelClickListener() {
			    
			}
		    }).show();
	} else {
	    ToastUtils.showMsg(mContext, "请先选择要删除的文件");
	}
    }
    
    public void onConfirmDelete(List<VideoInfo> lists) {
	// The request body has the form [{"videoId": ...}, ...], with one object per entry.
	JSONArray array = new JSONArray();
	for(int i = 0; i < lists.size(); i++){
	    JSONObject obj = new JSONObject();
	    try {
		obj.put("videoId", lists.get(i).getVideoId());
		array.put(obj);
	    } catch (JSONException e) {
		e.printStackTrace();
	    }
	}
	// The list has to be handed over before the request, because the success handler removes
	// exactly these entries.
	mServiceFileDeleteListener.addInfos(lists);
	ApiClient.deleteServiceVideo(array, mServiceFileDeleteListener);
    }
    
    public void onConfirmDownload(List<VideoInfo> lists) {
	// Each entry gets its own background insert and is queued separately.
	for (int i = 0; i < lists.size(); i++) {
	    downloadFile(lists.get(i));
	}
    }
    
    /**
     * Applies a page of results according to mReqType. Every outcome closes the spinner and
     * returns mReqType to IDLE, which lets the next refresh or load-more through.
     */
    private class VideoInfoListener extends BaseListener {
	
	@Override
	public void onResponse(JSONObject response) {
	    try {
		// The error and reason keys are both read, so if either is missing a JSONException is
		// thrown and handled by the catch block.
		int error = response.getInt("error");
		response.getString("reason");
		switch (error) {
		case 0:
		    // 获取数据成功
		    JSONObject result = response.getJSONObject("result");
		    // count must be present for the same reason, even though its value is not used.
		    result.getInt("count");
		    List<VideoInfo> infos = JSON.parseArray(
			    result.getJSONArray("videoList").toString(),
			    VideoInfo.class);
		    // Fills in the filename from srcPath and the local download status from
		    // FileDownloadUtils, which the download and delete dialogs rely on.
		    for (int i = 0; i < infos.size(); i++) {
			VideoInfo info = infos.get(i);
			info.setBatch(isBatch);
			info.setFilename(FileUtils.getFileName(info.getSrcPath()));
			mFileDownloadUtils.setVideoFileStatus(info);
		    }
		    
		    mSwipeRefreshLayout.refreshClose();
		    // First load and pull refresh both replace the list. Load-more appends, and an empty
		    // page tells the footer there is nothing further.
		    if (mReqType == BaseListener.REQ_FIRST) {
			// 刷新
			mVideoInfos.clear();
			addInfos(infos);
			mFooterView.refreshSuccess(true);
			mReqType = BaseListener.REQ_IDLE;
		    } else if (mReqType == BaseListener.REQ_PULL) {
			// 首次获取数据
			mVideoInfos.clear();
			addInfos(infos);
			mFooterView.refreshSuccess(true);
			mReqType = BaseListener.REQ_IDLE;
		    } else if (mReqType == BaseListener.REQ_SCROLL) {
			// 加载更多
			addInfos(infos);
			if (infos.size() > 0) {
			    mFooterView.refreshSuccess(true);
			} else {
			    mFooterView.refreshSuccess(false);
			}
			mReqType = BaseListener.REQ_IDLE;
		    }
		    mEmptyView.setSwipeRefreshAbility();
		    break;
		// A non-zero error leaves the list as it was.
		default:
		    mSwipeRefreshLayout.refreshClose();
		    mReqType = BaseListener.REQ_IDLE;
		    break;
		}
	    } catch (JSONException e) {
		e.printStackTrace();
		mSwipeRefreshLayout.refreshClose();
		mReqType = BaseListener.REQ_IDLE;
	    }
	}

	@Override
	public void onNoNetWork() {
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
	public void onReqStart() {
	    
	}
    }
    
    /**
     * Sends a server-side delete for the list given to addInfos. The host BaseActivity's progress
     * dialog is shown in onReqStart, and every outcome dismisses it.
     */
    private class ServiceFileDeleteListener extends BaseListener {
	
	private List<VideoInfo> mLists;
	
	public void addInfos(List<VideoInfo> lists) {
	    mLists = lists;
	}

	@Override
	public void onResponse(JSONObject response) {
	    try {
		int error = response.getInt("error");
		String reason = response.getString("reason");
		switch (error) {
		case 0:
		    // 删除成功
		    List<String> files = new ArrayList<String>();
		    for (int i = 0; i < mLists.size(); i++) {
			files.add(mLists.get(i).getFilename());
		    }
		    // Removes the same entries that were sent, and updates the empty view.
		    mVideoInfos.removeAll(mLists);
		    mAdapter.notifyDataSetChanged();
		    mEmptyView.setSwipeRefreshAbility();
		    ((BaseActivity)getActivity()).mProgressDialog.dismiss();
		    mFileDownloadUtils.deleteDownload(files);
		    break;
		default:
		    // Shows the server's reason text and leaves the list unchanged.
		    ToastUtils.showMsg(mContext, reason);
		    ((BaseActivity)getActivity()).mProgressDialog.dismiss();
		    break;
		}
	    } catch (JSONException e) {
		e.printStackTrace();
		ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
		((BaseActivity)getActivity()).mProgressDialog.dismiss();
	    }
	}

	@Override
	public void onNoNetWork() {
	    ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
	    ((BaseActivity)getActivity()).mProgressDialog.dismiss();
	}

	@Override
	public void onErrorResponse(VolleyError volleyError) {
	    ((BaseActivity)getActivity()).mProgressDialog.dismiss();
	    ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
	}

	@Override
	public void onReqStart() {
	    ((BaseActivity)getActivity()).mProgressDialog.setMessage("删除中...");
	    ((BaseActivity)getActivity()).mProgressDialog.show();
	}
    }
}
