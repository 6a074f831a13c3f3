/*
 * Shows the cloud-stored recordings for one event type in a sticky-header list whose groups can be
 * collapsed, loaded six at a time, with pull-to-refresh and a footer that loads more. The field
 * mReqType acts as a small state machine: onRefresh and onFooterViewRefresh set it before calling
 * executeRequest, and VideoInfoListener reads it to choose between replacing and appending, then
 * resets it to idle. When the host is a batch screen, selected rows can be downloaded or deleted
 * on the server. A delete is broadcast over EventBus so other instances drop the same files. The
 * adapter is registered with the shared FileDownloadUtils instance and removed again in onDestroy.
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
import com.prilalio.cartools.widget.CustomActionBarYinJi;
import com.prilalio.cartools.widget.FooterView;
import com.prilalio.cartools.widget.MGWarmDialog;
import com.prilalio.cartools.widget.PrilaLioSwipeRefreshLayout;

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

public class FragmentCloudFilePager extends BaseFragment implements
        CustomActionBarYinJi.BatchesInterfaceListener,
        SwipeRefreshLayout.OnRefreshListener,
        FooterView.OnFooterViewRefreshListener,
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        FragmentCloudFilePagerAdapter.OnCloudFilePagerAdapterListener,
        FileBatchManagerActivity.AllSelectListener {

    /**
     * Set from getActivity() in onCreateView and used for toasts, intents and the download helper.
     */
    private Context mContext;
    private String TAG = FragmentCloudFilePager.class.getSimpleName();
    private View mConvertView;
    private LayoutInflater mInflater;
    /**
     * Page index read from the arguments in onCreate; it selects mEventType, suffixes REQ_TAG and
     * is passed on to the batch screen.
     */
    private int mPosition;
    private VideoInfoListener mVideoInfoListener;
    /**
     * Backing list handed to the adapter by reference, so every change here must be followed by
     * notifyDataSetChanged.
     */
    private List<VideoInfo> mVideoInfos;
    private FragmentCloudFilePagerAdapter mAdapter;
    private ExpandableStickyListHeadersListView mListView;
    private FooterView mFooterView;
    /**
     * Page size sent with each list request; the offset of the next page is the number of items
     * already held.
     */
    private static final int PAGE_LIMIT = 6;
    private PrilaLioSwipeRefreshLayout mSwipeRefreshLayout;
    private FileDownloadUtils mFileDownloadUtils;
    private ServiceFileDeleteListener mServiceFileDeleteListener;

    /**
     * Creates instances with the page index in the arguments bundle; onCreate reads "position"
     * from getArguments(), so the fragment must be built through this factory.
     */
    public static FragmentCloudFilePager getInstance(int position){
        FragmentCloudFilePager fragment = new FragmentCloudFilePager();
        Bundle bundle = new Bundle();
        bundle.putInt("position",position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Positions 0, 1 and 2 map to the all, lock and brake event types; any other value keeps
        // the field default EVENT_TYPE_ALL.
        mPosition = getArguments().getInt("position");
        switch (mPosition){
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
        // Appends the position to the tag, so position 2 sends its requests under the class name
        // followed by "2" and sibling pages do not share a tag.
        REQ_TAG = REQ_TAG + mPosition;
        // Registration is paired with the unregister in onDestroy so that onEvent receives
        // deletion broadcasts while the fragment exists.
        EventBus.getDefault().register(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        mConvertView = inflater.inflate(R.layout.fragment_cloudfilepager,container,false);
        mContext = getActivity();
        // A new list is created on each view creation, so the adapter built in initView always
        // wraps the current list instance.
        mVideoInfos = new ArrayList<>();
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
        // The adapter takes the list view as well as the data, which lets it work with header
        // state and cached row views; onDestroy clears those views through clearViewMap.
        mAdapter = new FragmentCloudFilePagerAdapter(getActivity(),mVideoInfos,mListView);
        mFooterView = (FooterView) mInflater.inflate(R.layout.footerview_layout,null);
        mFooterView.setOnFooterViewRefreshListener(this);
        // The footer is added before setAdapter, and onItemClick relies on the footer's position
        // falling outside mVideoInfos.
        mListView.addFooterView(mFooterView);
        mListView.setAdapter(mAdapter);
        mListView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
                // Tapping a group header toggles that group between collapsed and expanded.
                if (mListView.isHeaderCollapsed(headerId)) {
                    mListView.expand(headerId);
                } else {
                    mListView.collapse(headerId);
                }
            }
        });
        mSwipeRefreshLayout = (PrilaLioSwipeRefreshLayout) mConvertView.findViewById(R.id.swiprefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        mAdapter.setOnCloudFilePagerAdapterListener(this);
        mFileDownloadUtils = FileDownloadUtils.getInstance(mContext);
        // The download helper is obtained through getInstance and reports progress to this
        // adapter; the adapter stays registered until onDestroy calls releseListener.
        mFileDownloadUtils.setListener(mAdapter);
        // In the main and file-manager screens the batch action bar is hidden, so its delete and
        // download buttons are wired to onClick only on other hosts.
        if(getActivity() instanceof MainActivity || getActivity() instanceof FileManagerActivity){
            mConvertView.findViewById(R.id.fl_batch).setVisibility(View.GONE);
        } else {
            mConvertView.findViewById(R.id.tv_delete).setOnClickListener(this);
            mConvertView.findViewById(R.id.tv_download).setOnClickListener(this);
        }

    }

    /**
     * Setting REQ_FIRST before calling onRefresh makes onRefresh take its first branch, which
     * loads from offset 0 while the spinner shown by autoRefresh is visible.
     */
    private void firstRefresh() {
        mReqType = BaseListener.REQ_FIRST;
        mSwipeRefreshLayout.autoRefresh();
        onRefresh();
    }

    /**
     * Opens the batch manager on the same page, passing "page" as this fragment's position and a
     * "type" of 1.
     */
    @Override
    public void batches() {
        Intent intent = new Intent(getActivity(), FileBatchManagerActivity.class);
        intent.putExtra("type",1);
        intent.putExtra("page",mPosition);
        startActivity(intent);
    }
    /**
     * Holds the current request state; any value other than idle means a list request is in
     * progress, which stops a second request from starting.
     */
    private int mReqType = BaseListener.REQ_IDLE;

    /**
     * An initial load requests from offset 0, and an idle pull becomes REQ_PULL and also requests
     * from 0; if a request is already running, the swipe spinner is closed and nothing is sent.
     */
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
    private String REQ_TAG = FragmentCloudFilePager.class.getSimpleName();
    private int mEventType = EventInfo.EVENT_TYPE_ALL;
    /**
     * Every list request shares REQ_TAG, the page size, the event type and one listener, so only
     * the start offset differs between a refresh and a load-more.
     */
    protected void executeRequest(int start) {
        ApiClient.getVideoList(REQ_TAG,PAGE_LIMIT,start,mEventType,mVideoInfoListener);
    }

    /**
     * Loads the next page from the current item count as offset; for example, with 12 items held,
     * the request asks for 6 items starting at 12.
     */
    @Override
    public void onFooterViewRefresh() {
        mReqType = BaseListener.REQ_SCROLL;
        executeRequest(mVideoInfos.size());
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Once scrolling stops with the last row (the footer) visible and no request running, the
        // footer refresh is started to load the next page.
        if (scrollState == SCROLL_STATE_IDLE) {
            GlobalLog.V(TAG,"view.getLastVisiblePosition():"+view.getLastVisiblePosition() + ":view.getCount():"+view.getCount());
            if (view.getLastVisiblePosition() == view.getCount() - 1) {
                if (mReqType == BaseListener.REQ_IDLE) {
                    mFooterView.refresh();
                }
            }
        }
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The range check ignores the footer and any position past the data, so only real items
        // open the detail screen, which receives the source path as "file".
        if(position >= 0 && position < mVideoInfos.size() ){
            Intent intent = new Intent(mContext,VideoDetailActivity.class);
            intent.putExtra("file",mVideoInfos.get(position).getSrcPath());
            startActivity(intent);
        }
    }

    /**
     * An item with status 0 gets a new download record through downloadFile; for any other status
     * the filename is handed to onDownLoad of the download helper.
     */
    @Override
    public void download(int position) {
        VideoInfo eventinfo = mVideoInfos.get(position);
        if (eventinfo.getStatus() == 0) {
            downloadFile(eventinfo);
        } else {
            mFileDownloadUtils.onDownLoad(eventinfo.getFilename());
        }
    }

    /**
     * Builds the local download record from the list item: a cache path derived from the source
     * path, the current user id, and a thumbnail URL made from the file host plus the item's
     * thumbnail path.
     */
    private void downloadFile(VideoInfo eventinfo) {
        final VideoFileInfo info = new VideoFileInfo();
        info.setOrgpath(eventinfo.getSrcPath());
        info.setFilename(eventinfo.getFilename());
        info.setLocalpath(VideoFileInfo.getCachFileName(mContext,eventinfo.getSrcPath()));
        info.setUid(GlobalUserInfo.getUserInfo().getUserid());
        info.setThumbnail(NetworkUrls.CAR_HTTP_HOST_FILE + eventinfo.getThumbnail());
        info.setEventtype(eventinfo.getEventType());
        info.setStatus(1);
        // The adapter row is set to status 1 at once, before the database write finishes, so the
        // list shows the new state right away.
        mAdapter.setDownloadStatus(eventinfo.getFilename(),1);
        AsyncTask<VideoFileInfo, Void, VideoFileInfo> task = new AsyncTask<VideoFileInfo, Void, VideoFileInfo>() {

            @Override
            protected VideoFileInfo doInBackground(VideoFileInfo... params) {
                VideoFileInfo info = null;
                try {
                    Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
                    // createIfNotExists runs on the background thread so the database write stays
                    // off the UI thread; if a SQLException is thrown, null is returned.
                    info = dao.createIfNotExists(params[0]);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return info;
            }

            @Override
            protected void onPostExecute(VideoFileInfo o) {
                // Runs on the UI thread after the write and passes the stored record to the shared
                // download helper's queue.
                FileDownloadUtils.getInstance(mContext).addTask(o);
            }
        };

        task.execute(info);
    }

    /**
     * Works as a toggle: if every item is already selected, all are cleared, and otherwise all are
     * selected. An empty list counts as fully selected, so the second loop just has nothing to
     * change.
     */
    @Override
    public void allselect() {
        boolean isAllSelected = true;
        for (int i = 0; i < mVideoInfos.size(); i++) {
            if(!mVideoInfos.get(i).isselected()){
                isAllSelected = false;
                break;
            }
        }

        if(isAllSelected){
            isAllSelected = false;
        } else {
            isAllSelected = true;
        }
        for (int i = 0; i < mVideoInfos.size(); i++) {
            mVideoInfos.get(i).setIsselected(isAllSelected);
        }
        mAdapter.notifyDataSetChanged();
    }


    /**
     * The adapter's view map is cleared first, and then the adapter is detached from the download
     * helper, which would otherwise keep a reference to it after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        mAdapter.clearViewMap();
        super.onDestroy();
        mFileDownloadUtils.releseListener(mAdapter);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles the broadcast posted after a server delete succeeds. Only instances hosted in the
     * main or file-manager screens act on it, by removing every item whose filename is in the
     * posted list.
     */
    @Subscribe
    public void onEvent(MessageEvent event){
        switch (event.message){
            case "event_message_delete_service_file":
                if(getActivity() instanceof MainActivity || getActivity() instanceof FileManagerActivity){

                    // The event payload is the list of filenames built in
                    // ServiceFileDeleteListener.onResponse. The nested loop collects every
                    // matching item, including repeats of the same filename, before a single
                    // removeAll.
                    List<String> files = (List<String>) event.obj;
                    List<VideoInfo> lists = new ArrayList<>();
                    for (int i = 0; i < files.size(); i++) {
                        String filename = files.get(i);
                        for (int j = 0; j < mVideoInfos.size(); j++) {
                            if(mVideoInfos.get(j).getFilename().equals(filename)){
                                lists.add(mVideoInfos.get(j));
                            }
                        }
                    }
                    mVideoInfos.removeAll(lists);
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_delete:
                deleteServiceFile();
                break;
            case R.id.tv_download:
                downloadFile();
                break;
        }
    }

    /**
     * Counts selected items (selectsum) and, among them, those with status 0 (sum), which are the
     * only ones queued. For example, if 5 are selected and 3 have status 0, the dialog uses 5, 2
     * and 3 and confirming downloads those 3.
     */
    private void downloadFile() {
        List<VideoInfo> lists = new ArrayList<>();
        int sum = 0 ;
        int selectsum = 0;
        for (int i = 0; i < mVideoInfos.size(); i++) {
            if(mVideoInfos.get(i).isselected()){
                VideoInfo info = mVideoInfos.get(i);
                selectsum ++;
                if(info.getStatus() == 0 ){
                    lists.add(info);
                    sum ++;
                }
            }
        }
        // The first check is for no selection at all. Next, if every selected item is
        // downloadable, a plain confirmation is shown. If none is downloadable, a toast is shown
        // and no dialog appears. Otherwise, the mixed-count message is used.
        if( selectsum > 0){
            String content;
            if(sum == selectsum){
                content = String.format("确定要下载选定的%d个后视镜上的文件吗？",sum);
            } else if (sum <= 0){
                ToastUtils.showMsg(mContext,"您选中的文件已经全部在下载列表中或者已经下载完成");
                return;
            } else {
                content = String.format("您选中的%d个文件,已经有%d个在下载列表中或者已经下载，点击下载将为您下载其它的%d个文件",selectsum,(selectsum - sum),sum);
            }

            // The final copy is what the anonymous listener captures, and confirming passes it to
            // onConfirmDownload.
            final List<VideoInfo> finalLists = lists;
            new MGWarmDialog(getActivity())
                    .setTitle("下载选中文件")
                    .setContent(content)
                    .setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {
                        @Override
                        public void onConfirmClickListener() {
                            onConfirmDownload(finalLists);
                        }

                        @Override
                        public void onCancelClickListener() {

                        }
                    })
                    .setConfirmText(getResources().getString(R.string.download)).show();
        } else {
            ToastUtils.showMsg(mContext,"请先选择要下载的文件");
        }
    }

    /**
     * Every selected item is deleted, whatever its status. sum counts selected items with status 0
     * or 1, and a non-zero sum switches the dialog to the longer text that includes that count.
     */
    private void deleteServiceFile() {
        List<VideoInfo> lists = new ArrayList<>();
        int sum = 0;
        for (int i = 0; i < mVideoInfos.size(); i++) {
            if(mVideoInfos.get(i).isselected()){
                VideoInfo info = mVideoInfos.get(i);
                lists.add(info);
                if(info.getStatus() == 0 || info.getStatus() == 1 ){
                    sum ++;
                }
            }
        }
        if(lists.size() > 0){
            String content;
            if(sum == 0){
                content = String.format("确定要删除选定的%d个后视镜上的文件吗？",lists.size());
            } else {
                content = String.format("确定要删除选定的%d个后视镜上的文件吗？确定删除则会同时删除本地的%d个下载任务",lists.size(),sum);
            }
            final List<VideoInfo> finalLists = lists;
            new MGWarmDialog(getActivity())
                    .setTitle("删除后视镜上的文件")
                    .setContent(content)
                    .setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {
                        @Override
                        public void onConfirmClickListener() {
                            onConfirmDelete(finalLists);
                        }

                        @Override
                        public void onCancelClickListener() {

                        }
                    }).show();
        } else {
            ToastUtils.showMsg(mContext,"请先选择要删除的文件");
        }
    }

    /**
     * Sends one object per item, each carrying only "videoId". The same list is stored in the
     * listener first so that, on success, the listener knows which rows to remove and which
     * filenames to broadcast.
     */
    public void onConfirmDelete(List<VideoInfo> lists){
        JSONArray array = new JSONArray();
        for (int i = 0; i < lists.size(); i++) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("videoId",lists.get(i).getVideoId());
                array.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mServiceFileDeleteListener.addInfos(lists);
        ApiClient.deleteServiceVideo(array,mServiceFileDeleteListener);
    }

    /**
     * Queues each item separately through downloadFile, so each one gets its own background
     * database write and task.
     */
    public void onConfirmDownload(List<VideoInfo> lists){
        for (int i = 0; i < lists.size(); i++) {
            downloadFile(lists.get(i));
        }
    }

    /**
     * Receives list-page results, and every outcome closes the swipe spinner and returns mReqType
     * to idle. Replace or append depends on the state set before the request.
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
        public void onResponse(JSONObject response) {
            try {
                int error = response.getInt("error");
                // The value is not used, but getString throws if "reason" is missing, so that
                // response ends in the catch block, which also closes the spinner and resets the
                // state.
                response.getString("reason");
                switch (error) {
                    case 0:
                        JSONObject result = response.getJSONObject("result");
                        int count = result.getInt("count");
                        // count is the server total for this event type and is compared with the
                        // number of items held to decide whether more pages exist.
                        List<VideoInfo> infos = JSON.parseArray(result.getJSONArray("videoList").toString(), VideoInfo.class);
                        boolean batch = false;
                        // Marks each item with whether the host is the batch manager, so the
                        // adapter can show it in batch form.
                        if(getActivity() instanceof FileBatchManagerActivity){
                            batch = true;
                        } else {
                            batch = false;
                        }
                        for (int i = 0; i < infos.size(); i++) {
                            VideoInfo info = infos.get(i);
                            info.setBatch(batch);
                            // Filenames come from the last part of the source path.
                            // setVideoFileStatus then syncs the item with the download helper, and
                            // download() and the batch actions later read that status.
                            info.setFilename(FileUtils.getFileName(info.getSrcPath()));
                            mFileDownloadUtils.setVideoFileStatus(info);
                        }
                        mSwipeRefreshLayout.refreshClose();
                        // The first-load and pull branches both replace the list, while the scroll
                        // branch appends. With a total of 14: the first page gives 6 < 14, so the
                        // footer is reset; one more page gives 12 < 14, so refreshSuccess(true);
                        // the next gives 14, so refreshSuccess(false) marks the end.
                        if (mReqType == BaseListener.REQ_FIRST) {
                            mVideoInfos.clear();
                            mVideoInfos.addAll(infos);
                            mAdapter.notifyDataSetChanged();
                            if (count > mVideoInfos.size()) {
                                mFooterView.reSet();
                            } else {
                                mFooterView.refreshSuccess(false);
                            }
                            mReqType = BaseListener.REQ_IDLE;
                        } else if (mReqType == BaseListener.REQ_PULL) {
                            mVideoInfos.clear();
                            mVideoInfos.addAll(infos);
                            mAdapter.notifyDataSetChanged();
                            if (count > mVideoInfos.size()) {
                                mFooterView.reSet();
                            } else {
                                mFooterView.refreshSuccess(false);
                            }
                            mReqType = BaseListener.REQ_IDLE;
                        } else if (mReqType == BaseListener.REQ_SCROLL) {
                            mVideoInfos.addAll(infos);
                            mAdapter.notifyDataSetChanged();
                            if (count > mVideoInfos.size()) {
                                mFooterView.refreshSuccess(true);
                            } else {
                                mFooterView.refreshSuccess(false);
                            }
                            mReqType = BaseListener.REQ_IDLE;
                        }
                        break;
                    // A non-zero error code leaves the current list unchanged and only ends the
                    // request state.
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
        public void onReqStart() {

        }
    }
    /**
     * Handles the batch delete request. It shows the host's progress dialog at start and dismisses
     * it on every outcome, which requires the host activity to be a BaseActivity.
     */
    private class ServiceFileDeleteListener extends BaseListener {

        /**
         * Only one batch is tracked: each addInfos call replaces the list from the previous
         * confirm.
         */
        private List<VideoInfo> mLists;

        /**
         * Must be called before the request is sent, because onResponse reads mLists to update the
         * data.
         */
        public void addInfos(List<VideoInfo> lists){
            mLists = lists;
        }

        @Override
        public void onNoNetWork() {
            ToastUtils.showMsg(mContext,getResources().getString(R.string.no_network));
            ((BaseActivity)getActivity()).mProgressDialog.dismiss();
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            ((BaseActivity)getActivity()).mProgressDialog.dismiss();
            ToastUtils.showMsg(mContext,getResources().getString(R.string.req_error));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                int error = response.getInt("error");
                // On error, the server's reason text is shown to the user as-is.
                String reason = response.getString("reason");
                switch (error){
                    case 0:
                        // On success the rows are removed here, and the filenames are broadcast so
                        // other instances can drop the same items; then deleteDownload is asked to
                        // remove the matching local downloads.
                        List<String> files = new ArrayList<>();
                        for (int i = 0; i < mLists.size(); i++) {
                            files.add(mLists.get(i).getFilename());
                        }
                        mVideoInfos.removeAll(mLists);
                        mAdapter.notifyDataSetChanged();
                        ((BaseActivity)getActivity()).mProgressDialog.dismiss();
                        EventBus.getDefault().post(new MessageEvent("event_message_delete_service_file",files));
                        mFileDownloadUtils.deleteDownload(files);
                        break;
                    default:
                        ToastUtils.showMsg(mContext,reason);
                        ((BaseActivity)getActivity()).mProgressDialog.dismiss();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showMsg(mContext,getResources().getString(R.string.req_error));
                ((BaseActivity)getActivity()).mProgressDialog.dismiss();
            }
        }

        /**
         * Called when the request begins, setting the message on the host's shared progress dialog
         * before showing it.
         */
        @Override
        public void onReqStart() {
            ((BaseActivity)getActivity()).mProgressDialog.setMessage("删除中...");
            ((BaseActivity)getActivity()).mProgressDialog.show();
        }
    }
}
