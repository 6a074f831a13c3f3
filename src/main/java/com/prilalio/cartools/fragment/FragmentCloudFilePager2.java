/*
 * Shows a paged list of videos stored on the car's device, fetched from a server, under
 * collapsible sticky headers, and lets the user download or delete them. onCreate maps the pager
 * position to an event-type filter and a per-position request tag, then onCreateView builds the
 * list, footer and swipe refresh and calls firstRefresh, which requests only when connected to the
 * car. Every list request goes through executeRequest and lands in VideoInfoListener, which reads
 * mReqType to decide whether to replace or append to the shared mVideoInfos list, then sets it
 * back to idle. Selection, batch download and delete all work on that same list. Successful
 * deletes are posted over EventBus so pagers hosted in MainActivity or FileManagerActivity drop
 * the same files.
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
import com.prilalio.cartools.activity.VideoDetailActivity;
import com.prilalio.cartools.adapter.FragmentCloudFilePagerAdapter;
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
import com.prilalio.cartools.widget.CustomActionBarYinJi;
import com.prilalio.cartools.widget.EmptyView;
import com.prilalio.cartools.widget.FooterView;
import com.prilalio.cartools.widget.MGWarmDialog;
import com.prilalio.cartools.widget.PrilaLioSwipeRefreshLayout;
import com.prilalio.cartools.widget.UnConnectToCarCover;
import com.prilalio.cartools.util.Constant;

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

public class FragmentCloudFilePager2 extends BaseFragment implements CustomActionBarYinJi.BatchesInterfaceListener, SwipeRefreshLayout.OnRefreshListener, FooterView.OnFooterViewRefreshListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, FragmentCloudFilePagerAdapter.OnCloudFilePagerAdapterListener, FileBatchManagerActivity.AllSelectListener {
    private String TAG = FragmentCloudFilePager2.class.getSimpleName();

    private ExpandableStickyListHeadersListView mListView;
    private Context mContext;
    private PrilaLioSwipeRefreshLayout mSwipeRefreshLayout;
    private FooterView mFooterView;
    private UnConnectToCarCover mUnConnectToCarCover;
    private FragmentCloudFilePagerAdapter mAdapter;
    private FileDownloadUtils mFileDownloadUtils;
    private EmptyView mEmptyView;
    private View mConvertView;

    private LayoutInflater mInflater;
    private List<VideoInfo> mVideoInfos;
    private VideoInfoListener mVideoInfoListener;
    /**
     * Page size sent as the limit of every list request, so each request asks for at most 6
     * videos.
     */
    private static final int PAGE_LIMIT = 6;
    /**
     * Filter chosen from the position in onCreate; positions other than 1 and 2 keep
     * EVENT_TYPE_ALL.
     */
    private int mEventType = EventInfo.EVENT_TYPE_ALL;
    private int mPosition;
    /**
     * Gets the position appended in onCreate so each pager's requests can be cancelled on their
     * own, e.g. position 2 gives the simple class name followed by "2".
     */
    private String REQ_TAG = FragmentCloudFilePager2.class.getSimpleName();
    /**
     * 请求的类型，0表示刷新，1表示下拉刷新，2表示上拉加载更多
     */
    private int mReqType = BaseListener.REQ_IDLE;

    /**
     * The position goes into the arguments Bundle because onCreate reads it back from there; a
     * pager built with the plain constructor has no arguments.
     */
    public static FragmentCloudFilePager2 getInstance(int position) {
        FragmentCloudFilePager2 pager = new FragmentCloudFilePager2();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        pager.setArguments(bundle);
        return pager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        // Runs after the switch, so every position, including unmapped ones, gets its own tag.
        REQ_TAG = REQ_TAG + mPosition;
        // Paired with the unregister in onDestroy; without it onEvent never receives the delete
        // and wifi messages.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        mConvertView = inflater.inflate(R.layout.fragment_cloudfilepager, container, false);
        mContext = getActivity();
        // The adapter is given this same list instance in initView, so later changes to
        // mVideoInfos followed by notifyDataSetChanged are what the list shows.
        mVideoInfos = new ArrayList<>();
        // Must run before initView, because initView ends in firstRefresh, which hands
        // mVideoInfoListener to the request.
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
        mAdapter = new FragmentCloudFilePagerAdapter(getActivity(), mVideoInfos, mListView);
        mFooterView = (FooterView) mInflater.inflate(R.layout.footerview_layout,
                null);
        mFooterView.setOnFooterViewRefreshListener(this);
        // The footer is added before setAdapter, since older Android versions only accept footers
        // added before the adapter is set.
        mListView.addFooterView(mFooterView);
        mListView.setAdapter(mAdapter);
        // Tapping a group header toggles that group between collapsed and expanded.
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
        mEmptyView = (EmptyView) mConvertView.findViewById(R.id.empty);
        mListView.setEmptyView(mEmptyView);
        mSwipeRefreshLayout = (PrilaLioSwipeRefreshLayout) mConvertView.findViewById(R.id.swiprefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        // EmptyView gets the inner list and the refresh layout so it can control refresh behaviour
        // while the list is empty.
        mEmptyView.setListViewAndSwipeRefreshLayout(mListView.getWrappedList(), mSwipeRefreshLayout);
        mAdapter.setOnCloudFilePagerAdapterListener(this);
        mFileDownloadUtils = FileDownloadUtils.getInstance(mContext);
        // Download progress is reported to the adapter; the listener is released again in
        // onDestroy.
        mFileDownloadUtils.setListener(mAdapter);
        // Inside MainActivity or FileManagerActivity the batch bar is hidden and its two buttons
        // get no click listener, so onClick only fires in other hosts such as the batch manager.
        if ((getActivity() instanceof MainActivity) || (getActivity() instanceof FileManagerActivity)) {
            mConvertView.findViewById(R.id.fl_batch).setVisibility(View.GONE);
        } else {
            mConvertView.findViewById(R.id.tv_delete).setOnClickListener(this);
            mConvertView.findViewById(R.id.tv_download).setOnClickListener(this);
        }
        mUnConnectToCarCover = (UnConnectToCarCover) mConvertView.findViewById(R.id.unconnecttocar);
        firstRefresh();
    }

    /**
     * Requests the first page only when WifiUtils reports a connection to the car; otherwise the
     * cover is shown, no request is sent and mReqType is left as it was.
     */
    private void firstRefresh() {
        if (WifiUtils.isConnectToCar(mContext)) {
            // REQ_FIRST is set before onRefresh so that onRefresh sends the request even if
            // another request had left mReqType non-idle.
            mReqType = BaseListener.REQ_FIRST;
            mSwipeRefreshLayout.autoRefresh();
            mUnConnectToCarCover.setVisibility(View.GONE);
            onRefresh();
        } else {
            mUnConnectToCarCover.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void batches() {
        // Downloads are paused while the batch manager is open. They restart in onActivityResult,
        // so the request code must match there.
        mFileDownloadUtils.stopTask();
        Intent intent = new Intent(getActivity(), FileBatchManagerActivity.class);
        intent.putExtra("type", 1);//云存储
        startActivityForResult(intent, Constant.STARTACTIVITY_REQUESTCODE_FRAGMENTCLOUDFILEPAGER2_TO_BATCH);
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
     * The size is the paging offset: 0 restarts from the top, while loading more passes the
     * current count, e.g. with 12 videos shown the next request asks for 6 starting at offset 12.
     */
    protected void executeRequest(int size) {
        ApiClient.getVideoList(REQ_TAG, PAGE_LIMIT, size, mEventType, mVideoInfoListener);
    }

    @Override
    public void onFooterViewRefresh() {
        // Marks the request as a load-more so VideoInfoListener appends rather than replaces.
        mReqType = BaseListener.REQ_SCROLL;
        executeRequest(mVideoInfos.size());
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                GlobalLog.V(TAG, "view.getLastVisiblePosition():" + view.getLastVisiblePosition() + ":view.getCount():" + view.getCount());
                // True when the last row of the list, counting the footer, is on screen after
                // scrolling stops; the idle check keeps it from starting a load while another
                // request runs.
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    if (mReqType == BaseListener.REQ_IDLE) {
                        mFooterView.refresh();
                    }
                }
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions beyond the data, such as the footer row, are ignored.
        if (position >= 0 && position < mVideoInfos.size()) {
            Intent intent = new Intent(mContext, VideoDetailActivity.class);
            intent.putExtra("file", mVideoInfos.get(position).getSrcPath());
            startActivity(intent);
        }
    }

    /**
     * Called from the adapter's download button. Status 0 means the file has no local task yet, so
     * a new one is created; any other status hands the filename to FileDownloadUtils to start or
     * pause the existing task.
     */
    @Override
    public void download(int position) {
        VideoInfo eventinfo = mVideoInfos.get(position);
        if (eventinfo.getStatus() == 0) {
            //没有下载，执行下载
            downloadFile(eventinfo);
        } else {
            //下载了或者正在下载列表中，执行点击下载或者暂停
            mFileDownloadUtils.onDownLoad(eventinfo.getFilename());
        }
    }

    /**
     * 下载文件
     */
    private void downloadFile(VideoInfo eventinfo) {
        // The record keeps the remote path, a local cache path derived from it, the current user
        // id and a full thumbnail URL built by prefixing the file host.
        final VideoFileInfo info = new VideoFileInfo();
        info.setOrgpath(eventinfo.getSrcPath());
        info.setFilename(eventinfo.getFilename());
        info.setLocalpath(VideoFileInfo.getCachFileName(mContext, eventinfo.getSrcPath()));
        info.setUid(GlobalUserInfo.getUserInfo().getUserid());
        info.setThumbnail(NetworkUrls.CAR_HTTP_HOST_FILE + eventinfo.getThumbnail());
        info.setEventtype(eventinfo.getEventType());//事件类型
        info.setStatus(1);
        // The adapter shows the pending status right away, before the database write finishes.
        mAdapter.setDownloadStatus(eventinfo.getFilename(), 1);
        AsyncTask<VideoFileInfo, Void, VideoFileInfo> task = new AsyncTask<VideoFileInfo, Void, VideoFileInfo>() {
            @Override
            protected VideoFileInfo doInBackground(VideoFileInfo... params) {
                VideoFileInfo info = null;
                try {
                    Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
                    // ORMLite's createIfNotExists runs off the main thread and returns the stored
                    // row, or the existing one when a row with the same id is already present.
                    info = dao.createIfNotExists(params[0]);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return info;
            }

            @Override
            protected void onPostExecute(VideoFileInfo videoFileInfo) {
                // Runs on the main thread once the row is stored, queuing the download with that
                // row.
                FileDownloadUtils.getInstance(mContext).addTask(videoFileInfo);
            }
        };
        task.execute(info);
    }

    /**
     * Toggles selection for the whole list: if every item is selected, all are cleared; otherwise
     * all are selected. Example: 3 items with 2 selected become all selected, and a second call
     * clears all three.
     */
    @Override
    public void allselect() {
        // On an empty list this stays true and flips to false, and the second loop has nothing to
        // change.
        boolean isAllSelected = true;
        for (int i = 0; i < mVideoInfos.size(); i++) {
            if (!mVideoInfos.get(i).isselected()) {
                isAllSelected = false;
                break;
            }
        }
        if (isAllSelected) {
            isAllSelected = false;
        } else {
            isAllSelected = true;
        }
        for (int i = 0; i < mVideoInfos.size(); i++) {
            mVideoInfos.get(i).setIsselected(isAllSelected);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Adapter views and the empty view are released before the fragment is torn down; the
        // download listener and EventBus registration are dropped afterwards.
        mAdapter.clearViewMap();
        mEmptyView.release();
        super.onDestroy();
        mFileDownloadUtils.releseListener(mAdapter);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        // The delete message carries the deleted filenames as a List of String, posted by
        // ServiceFileDeleteListener. Only pagers in MainActivity or FileManagerActivity act on it,
        // removing every video whose filename matches.
        if (event.message.equals("event_message_delete_service_file")) {
            //删除了后视镜上的文件，清除列表数据
            if ((getActivity() instanceof MainActivity) || (getActivity() instanceof FileManagerActivity)) {
                List<String> files = (List<String>) event.obj;
                List<VideoInfo> lists = new ArrayList<>();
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
            //wifi连接成功
            MyVolley.getRequestQueue().cancelAll(REQ_TAG);
            firstRefresh();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_delete:
                deleteServiceFile();
                break;
            case R.id.tv_download:
                downloadFile();
                break;
        }
    }

    /**
     * Counts the selected videos (selectsum) and those among them with no local task (sum), and
     * offers to download only the latter. Example: 5 selected with 2 already queued or finished
     * gives sum 3, a message naming 5, 2 and 3, and 3 downloads on confirm. If none are new, a
     * toast is shown and nothing is downloaded.
     */
    private void downloadFile() {
        List<VideoInfo> lists = new ArrayList<>();
        int sum = 0;
        int selectsum = 0;
        for (int i = 0; i < mVideoInfos.size(); i++) {
            if (mVideoInfos.get(i).isselected()) {
                VideoInfo info = mVideoInfos.get(i);
                selectsum++;
                if (info.getStatus() == 0) {
                    sum++;
                    lists.add(info);
                }
            }
        }
        if (selectsum > 0) {
            String content;
            if (sum == selectsum) {
                content = String.format("确定要下载选定的%d个后视镜上的文件吗？", sum);
            } else if (sum > 0) {
                content = String.format("您选中的%d个文件,已经有%d个在下载列表中或者已经下载完成，点击下载将为您下载其它的%d个文件", selectsum, selectsum - sum, sum);
            } else {
                ToastUtils.showMsg(mContext, "您选中的文件已经全部在下载列表中或者已经下载完成");
                return;
            }
            new MGWarmDialog(getActivity())
                    .setTitle("下载选中文件")
                    .setContent(content)
                    .setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {
                        @Override
                        public void onConfirmClickListener() {
                            onConfirmDownload(lists);
                        }

                        @Override
                        public void onCancelClickListener() {

                        }
                    })
                    .setConfirmText(getResources().getString(R.string.download))
                    .show();
        } else {
            // Reached when nothing is selected.
            ToastUtils.showMsg(mContext, "请先选择要下载的文件");
        }
    }

    /**
     * Created in initListener; carries the videos being deleted from confirmation to the server
     * response.
     */
    private ServiceFileDeleteListener mServiceFileDeleteListener;

    /**
     * Every selected video is deleted. Those with status 1 or 2 also have a local download task,
     * and their count is added to the dialog. Example: 4 selected with 1 downloading gives a
     * message naming 4 files and 1 local task.
     */
    private void deleteServiceFile() {
        List<VideoInfo> lists = new ArrayList<>();
        int sum = 0;
        for (int i = 0; i < mVideoInfos.size(); i++) {
            if (mVideoInfos.get(i).isselected()) {
                VideoInfo info = mVideoInfos.get(i);
                lists.add(info);
                if (info.getStatus() == 1 || info.getStatus() == 2) {
                    sum++;
                }
            }
        }
        if (lists.size() > 0) {
            String content;
            if (sum == 0) {
                content = String.format("确定要删除选定的%d个后视镜上的文件吗？", lists.size());
            } else {
                content = String.format("确定要删除选定的%d个后视镜上的文件吗？确定删除则会同时删除本地的%d个下载任务", lists.size(), sum);
            }
            new MGWarmDialog(getActivity())
                    .setTitle("删除后视镜上的文件")
                    .setContent(content)
                    .setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {
                        @Override
                        public void onConfirmClickListener() {
                            onConfirmDelete(lists);
                        }

                        @Override
                        public void onCancelClickListener() {

                        }
                    })
                    .show();
        } else {
            ToastUtils.showMsg(mContext, "请先选择要删除的文件");
        }
    }

    /**
     * Sends the ids as a JSON array of objects each holding one "videoId". The list is stored in
     * the listener before the request so onResponse knows which items to remove.
     */
    public void onConfirmDelete(List<VideoInfo> lists) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < lists.size(); i++) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("videoId", lists.get(i).getVideoId());
                array.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mServiceFileDeleteListener.addInfos(lists);
        ApiClient.deleteServiceVideo(array, mServiceFileDeleteListener);
    }

    /**
     * Each video gets its own record and its own background database write through downloadFile.
     */
    public void onConfirmDownload(List<VideoInfo> lists) {
        for (int i = 0; i < lists.size(); i++) {
            downloadFile(lists.get(i));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Restarts the downloads paused in batches for this request code, whatever result code the
        // batch manager returned.
        if (requestCode == Constant.STARTACTIVITY_REQUESTCODE_FRAGMENTCLOUDFILEPAGER2_TO_BATCH) {
            mFileDownloadUtils.startTask();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 文件批量管理删除文件监听
     */
    private class ServiceFileDeleteListener extends BaseListener {
        private List<VideoInfo> mLists;

        public void addInfos(List<VideoInfo> lists) {
            this.mLists = lists;
        }

        @Override
        public void onNoNetWork() {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
            ((BaseActivity) getActivity()).mProgressDialog.dismiss();
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            ((BaseActivity) getActivity()).mProgressDialog.dismiss();
            ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                int error = response.getInt("error");
                String reason = response.getString("reason");

                switch (error) {
                    case 0:
                        //0:成功
                        List<String> files = new ArrayList<>();
                        for (int i = 0; i < mLists.size(); i++) {
                            files.add(mLists.get(i).getFilename());
                        }
                        // mLists holds the same objects that were taken from mVideoInfos when the
                        // selection was made.
                        mVideoInfos.removeAll(mLists);
                        mAdapter.notifyDataSetChanged();
                        mEmptyView.setSwipeRefreshAbility();
                        ((BaseActivity) getActivity()).mProgressDialog.dismiss();
                        // Other pagers drop the same filenames through onEvent; then the local
                        // download tasks for those files are removed.
                        EventBus.getDefault().post(new MessageEvent("event_message_delete_service_file", files));
                        mFileDownloadUtils.deleteDownload(files);
                        break;
                    default:
                        ToastUtils.showMsg(mContext, reason);
                        ((BaseActivity) getActivity()).mProgressDialog.dismiss();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
                ((BaseActivity) getActivity()).mProgressDialog.dismiss();
            }
        }

        @Override
        public void onReqStart() {
            ((BaseActivity) getActivity()).mProgressDialog.setMessage("删除中...");
            ((BaseActivity) getActivity()).mProgressDialog.show();
        }
    }

    /**
     * Handles every list response. Each failure path closes the spinner and resets mReqType to
     * idle, so later refreshes and loads aren't blocked.
     */
    private class VideoInfoListener extends BaseListener {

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

        @Override
        public void onResponse(JSONObject response) {
            try {
                int error = response.getInt("error");
                String reason = response.getString("reason");
                switch (error) {
                    case 0:
                        //0:成功
                        JSONObject result = response.getJSONObject("result");
                        // The total number of videos on the server, compared with the list size to
                        // decide whether more pages remain.
                        int count = result.getInt("count");
                        JSONArray infos = result.getJSONArray("videoList");
                        List<VideoInfo> videoInfos = JSON.parseArray(infos.toString(), VideoInfo.class);
                        boolean batch = false;
                        // Items are marked as shown inside the batch manager when that activity
                        // hosts this pager.
                        if (getActivity() instanceof FileBatchManagerActivity) {
                            batch = true;
                        }
                        //判断文件的下载状态
                        for (int i = 0; i < videoInfos.size(); i++) {
                            VideoInfo info = videoInfos.get(i);
                            info.setBatch(batch);
                            // The filename is taken from the source path because download status
                            // and deletes match videos by filename.
                            info.setFilename(FileUtils.getFileName(info.getSrcPath()));
                            // Fills in the local download status used by the status checks in
                            // download, downloadFile and deleteServiceFile.
                            mFileDownloadUtils.setVideoFileStatus(info);
                        }
                        mSwipeRefreshLayout.refreshClose();
                        // A first load and a pull both replace the list. Example: count 14 after a
                        // first page of 6 means more remain, so the footer is reset for loading
                        // more.
                        if (mReqType == BaseListener.REQ_FIRST) {
                            mVideoInfos.clear();
                            mVideoInfos.addAll(videoInfos);
                            mAdapter.notifyDataSetChanged();
                            if (count > mVideoInfos.size()) {
                                mFooterView.reSet();
                            } else {
                                mFooterView.refreshSuccess(false);
                            }
                            mReqType = BaseListener.REQ_IDLE;
                        } else if (mReqType == BaseListener.REQ_PULL) {
                            mVideoInfos.clear();
                            mVideoInfos.addAll(videoInfos);
                            mAdapter.notifyDataSetChanged();
                            if (count > mVideoInfos.size()) {
                                mFooterView.reSet();
                            } else {
                                mFooterView.refreshSuccess(false);
                            }
                            mReqType = BaseListener.REQ_IDLE;
                        } else if (mReqType == BaseListener.REQ_SCROLL) {
                            mVideoInfos.addAll(videoInfos);
                            mAdapter.notifyDataSetChanged();
                            if (count > mVideoInfos.size()) {
                                mFooterView.refreshSuccess(true);
                            } else {
                                mFooterView.refreshSuccess(false);
                            }
                            mReqType = BaseListener.REQ_IDLE;
                        }
                        // Updates refresh behaviour after the list content has changed, including
                        // when it is now empty.
                        mEmptyView.setSwipeRefreshAbility();
                        break;
                    default:
                        mSwipeRefreshLayout.refreshClose();
                        ToastUtils.showMsg(mContext, reason);
                        mReqType = BaseListener.REQ_IDLE;
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mSwipeRefreshLayout.refreshClose();
                mReqType = BaseListener.REQ_IDLE;
            }
        }

    }
}
