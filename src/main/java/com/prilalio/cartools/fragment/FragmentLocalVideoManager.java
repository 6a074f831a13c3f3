/*
 * Shows the current user's local video records from the database, grouped under collapsible sticky
 * headers, and keeps that list in step with the files on disk, the download helper and EventBus
 * messages. Every handler reads and changes one shared list, mVideoInfos, which the adapter also
 * holds. After each change the adapter is notified. Deletion always goes through deleteLocalFiles,
 * which updates the list, tells the download helper and posts an event so other screens can drop
 * the same files by name. A single batch flag decides whether rows show selection controls, and it
 * is copied onto each item as the item enters the list.
 */
package com.prilalio.cartools.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.j256.ormlite.dao.Dao;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.activity.FileBatchManagerActivity;
import com.prilalio.cartools.activity.FileManagerActivity;
import com.prilalio.cartools.activity.MainActivity;
import com.prilalio.cartools.activity.VideoCutMenuActivity;
import com.prilalio.cartools.activity.VideoDetailActivity3;
import com.prilalio.cartools.adapter.FragmentLocalVideoManagerAdapter;
import com.prilalio.cartools.bean.EventInfo;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.download.FileDownloadUtils;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.widget.CustomActionBarFileManager;
import com.prilalio.cartools.widget.CustomActionBarYinJi;
import com.prilalio.cartools.widget.EmptyView;
import com.prilalio.cartools.widget.FileManagerBatchBottom;
import com.prilalio.cartools.widget.MGWarmDialog;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * One object serves as the listener for the action bar, the list, the batch activity, the bottom
 * bar and the adapter, so each callback below works on the same list and batch state.
 */
public class FragmentLocalVideoManager extends BaseFragment implements CustomActionBarYinJi.BatchesInterfaceListener, AdapterView.OnItemClickListener,
        FileBatchManagerActivity.AllSelectListener, AdapterView.OnItemLongClickListener, FileManagerBatchBottom.FileManagerBatchBottomListener, CustomActionBarFileManager.EditClickListener,FragmentLocalVideoManagerAdapter.OnLocalVideoManagerAdapterListener {
    private String TAG = FragmentLocalVideoManager.class.getSimpleName();
    private int mEventType = EventInfo.EVENT_TYPE_ALL;
    private String REQ_TAG = FragmentLocalVideoManager.class.getSimpleName();
    private int mReqType = -1;
    private View mConvertView;
    private static final int PAGE_LIMIT = 6;
    private ExpandableStickyListHeadersListView mListView;
    private FragmentLocalVideoManagerAdapter mAdapter;
    private List<VideoFileInfo> mVideoInfos;
    private EmptyView mEmptyView;
    private LayoutInflater mInflater;
    private Context mContext;
    private FileManagerBatchBottom mFileManagerBatchBottom;

    /**
     * Puts the position into the arguments bundle, which the framework keeps when the fragment is
     * recreated.
     */
    public static FragmentLocalVideoManager getInstance(int position) {
        FragmentLocalVideoManager fragment = new FragmentLocalVideoManager();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered from creation until onDestroy, so events arrive even while the view is being
        // rebuilt.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        mConvertView = mInflater.inflate(R.layout.fragment_localvideomanager, container, false);
        mContext = getActivity();
        // Must be created before initView, because the adapter is built around this exact list
        // instance.
        mVideoInfos = new ArrayList<>();

        initView();
        loadData();
        return mConvertView;
    }

    /**
     * Runs the query off the main thread and hands the rows to onPostExecute on the main thread.
     */
    private void loadData() {

        AsyncTask<Void, Void, List<VideoFileInfo>> task = new AsyncTask<Void, Void, List<VideoFileInfo>>() {
            @Override
            protected List<VideoFileInfo> doInBackground(Void... params) {
                List<VideoFileInfo> infos = null;
                Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
                try {
                    // Rows come newest first by starttime, which is the same order the comparator
                    // below gives to rows added later.
                    infos = dao.queryBuilder().orderBy("starttime", false)
                            .where().eq("uid", GlobalUserInfo.getUserInfo().getUserid()).query();
                    //计算当前的本地文件大小
                    if (infos != null) {
                        for (int i = 0; i < infos.size(); i++) {
                            VideoFileInfo info = infos.get(i);
                            // Each loaded item takes the current batch mode, so a reload during
                            // editing keeps the check boxes.
                            info.setBatch(isBatch);
                            File file = new File(info.getLocalpath());
                            if (file.exists()) {
                                // Size comes from the file on disk, not from the stored record.
                                info.setCurrentsize((int) file.length());
                            } else {
                                // Only a status-3 row whose file is missing becomes status 4;
                                // itemclick then offers to delete it instead of opening the cut
                                // page. The change is made on the loaded object here.
                                if (info.getStatus() == 3) {
                                    //文件删除了
                                    info.setStatus(4);
                                }
                            }
                        }
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return infos;
            }

            @Override
            protected void onPostExecute(List<VideoFileInfo> videoFileInfos) {
                // Clears and refills in place instead of assigning a new list, because the adapter
                // keeps the reference it got in initView. A failed query (null) leaves the list
                // empty.
                mVideoInfos.clear();
                if (videoFileInfos != null) {
                    mVideoInfos.addAll(videoFileInfos);
                }
                mAdapter.notifyDataSetChanged();
            }
        };
        task.execute();
    }


    private void initView() {
        mListView = (ExpandableStickyListHeadersListView) mConvertView.findViewById(R.id.expendlist);
        mAdapter = new FragmentLocalVideoManagerAdapter(getActivity(), mVideoInfos,mListView);
        mAdapter.setOnCloudFilePagerAdapterListener(this);
        mEmptyView = (EmptyView) mConvertView.findViewById(R.id.empty);
        mEmptyView.setImageResource(R.drawable.ic_localvideo_empty);
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(mAdapter);
        // Each header click flips its group: a collapsed group expands, an expanded one collapses.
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
        mFileManagerBatchBottom = (FileManagerBatchBottom) mConvertView.findViewById(R.id.fl_batch_bottom);
        mFileManagerBatchBottom.setFileManagerBatchBottomListener(this);
        // This screen only holds local files, so the bottom bar's download action is hidden.
        mFileManagerBatchBottom.setDownloadGone();
        mFileManagerBatchBottom.switchBatch(isBatch);
        // Adapter is registered with the download helper here and released in onDestroy; the two
        // calls must stay paired.
        FileDownloadUtils.getInstance(mContext).setListener(mAdapter);
    }

    @Override
    public void batches() {
        //显示批量管理页面
        Intent intent = new Intent(getActivity(), FileBatchManagerActivity.class);
        // Page 0 is passed to the batch activity as the page to open.
        intent.putExtra("page",0);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions outside the list are ignored, so a stale click cannot index past the end.
        if(position >= 0 && position < mVideoInfos.size()) {
            //跳转到视频播放的页面
            Intent intent = new Intent(mContext, VideoDetailActivity3.class);
            intent.putExtra("file",mVideoInfos.get(position).getOrgpath());
            startActivity(intent);
        }
    }
    /**
     * Shared by loadData, onEvent and onEdit; it starts false, so rows first appear without
     * selection controls.
     */
    private boolean isBatch = false;

    /**
     * Toggles select all: if any item is unselected, all get selected, otherwise all are cleared.
     * With 3 items and 2 selected, all 3 become selected, and a second call clears them. On an
     * empty list nothing changes.
     */
    @Override
    public void allselect() {
        boolean isall = true;
        for (int i = 0; i < mVideoInfos.size(); i++) {
            if (!mVideoInfos.get(i).isselected()) {
                isall = false;
                break;
            }
        }
        if (!isall) {
            isall = true;//全选
        } else {
            isall = false;
        }
        for (int i = 0; i < mVideoInfos.size(); i++) {
            mVideoInfos.get(i).setIsselected(isall);
        }
        mAdapter.notifyDataSetChanged();
    }

    public void refresh() {
        loadData();
    }

    @Override
    public void onClick(View v) {
        // Every view id falls to the default branch, so a click here does nothing.
        switch (v.getId()) {
            default:
                return;
        }
    }

    /**
     * Collects the selected items first so that the dialog can show their count, and the confirm
     * callback deletes exactly that snapshot.
     */
    private void deleteLocalFile() {
        final List<VideoFileInfo> lists = new ArrayList<>();
        for(int i = 0;i < mVideoInfos.size();i ++){
            if(mVideoInfos.get(i).isselected()){
                lists.add(mVideoInfos.get(i));
            }
        }
        if(lists.size()>0) {
            //删除逻辑
            new MGWarmDialog(getActivity()).setTitle("删除本地文件").setContent(String.format("确定要删除选定的%d个本地文件吗？",lists.size())).setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {
                @Override
                public void onConfirmClickListener() {
                    FragmentLocalVideoManager.this.onConfirmClickListener(lists);
                }

                @Override
                public void onCancelClickListener() {

                }
            }).show();
        }else{
            // With nothing selected, a toast is shown and no dialog opens.
            ToastUtils.showMsg(mContext,"请先选择要删除的文件");
        }

    }

    private void onConfirmClickListener(List<VideoFileInfo> lists){
        //删除文件
        deleteLocalFiles(lists);
    }

    /**
     * Every delete path ends here; the list and screen update before the download helper and other
     * subscribers are told.
     */
    private void deleteLocalFiles(List<VideoFileInfo> lists){
        mVideoInfos.removeAll(lists);
        mAdapter.notifyDataSetChanged();
        ToastUtils.showMsg(mContext,"删除成功");

        List<String> files = new ArrayList<>();
        for(int i = 0;i < lists.size();i ++){
            // Download records are matched by file name, not by object.
            files.add(lists.get(i).getFilename());
        }
        FileDownloadUtils.getInstance(mContext).deleteDownload(files);
        // This fragment is registered too, so it gets its own event. By then the items are already
        // gone, so the name match only removes other rows that share those file names.
        EventBus.getDefault().post(new MessageEvent("event_message_delete_local_file", lists));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Clears the adapter's view map and releases it from the download helper, so neither keeps
        // the adapter after the fragment is gone.
        mAdapter.clearViewMap();
        FileDownloadUtils.getInstance(mContext).releseListener(mAdapter);
    }

    /**
     * Sorts newest first: starttimes 5 and 9 order as 9, then 5, matching the query order.
     */
    private Comparator comparator = new Comparator<VideoFileInfo>() {
        @Override
        public int compare(VideoFileInfo lhs, VideoFileInfo rhs) {
            return lhs.getStarttime() < rhs.getStarttime() ? 1 : (lhs.getStarttime() > rhs.getStarttime() ? -1 : 0);
        }
    };

    @Subscribe
    public void onEvent(MessageEvent event) {
        if(event.message.equals("event_message_download_file_success")){
            //下载完成
        }else if(event.message.equals("event_message_delete_local_file")){//本地文件删除了,在这里更改视频文件界面的状态
            // Only hosts of these two activity types apply the removal; in any other host the list
            // is left unchanged.
            if(getActivity() instanceof MainActivity || getActivity() instanceof FileManagerActivity) {
                List<VideoFileInfo> lists = (List<VideoFileInfo>) event.obj;
                List<VideoFileInfo> templists = new ArrayList<>();
                // Matches by file name because the posted objects may be other instances. Matches
                // are gathered first and removed afterwards, so the list is never changed while it
                // is being walked.
                for (int i = 0; i < mVideoInfos.size(); i++) {
                    VideoFileInfo temp = mVideoInfos.get(i);
                    for (int j = 0; j < lists.size(); j++) {
                        if (temp.getFilename().equals(lists.get(j).getFilename())) {
                            templists.add(temp);
                            break;
                        }
                    }
                }
                for (int i = 0; i < templists.size(); i++) {
                    VideoFileInfo temp = templists.get(i);
                    mVideoInfos.remove(temp);
                }
                mAdapter.notifyDataSetChanged();
            }
        }else if(event.message.equals("event_message_new_download_file")){
            VideoFileInfo info = (VideoFileInfo)event.obj;
            // A new item takes the current batch mode so that its row looks like the others, then
            // a full sort puts it in time order.
            info.setBatch(isBatch);
            mVideoInfos.add(info);
            Collections.sort(mVideoInfos, comparator);
            mAdapter.notifyDataSetChanged();
        }else if(event.message.equals("event_message_cut_video_success")){//剪切成功,在本地文件里面添加一项
            VideoFileInfo info = (VideoFileInfo)event.obj;
            // Same insert path as a new download: set the batch mode, append, then sort by
            // starttime.
            info.setBatch(isBatch);
            mVideoInfos.add(info);
            Collections.sort(mVideoInfos, comparator);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if(position >= 0 && position < mVideoInfos.size()) {
            final VideoFileInfo info = mVideoInfos.get(position);
            //删除逻辑
            new MGWarmDialog(getActivity()).setTitle("删除本地文件").setContent(String.format("确定要删除%s这个本地文件吗？",info.getFilename())).setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {
                @Override
                public void onConfirmClickListener() {
                    List<VideoFileInfo> lists = new ArrayList<>();
                    lists.add(info);
                    deleteLocalFiles(lists);
                }

                @Override
                public void onCancelClickListener() {

                }
            }).show();
        }
        // Returns false, so the long press is reported as not consumed.
        return false;
    }

    @Override
    public void onBatchDelete() {
        deleteLocalFile();
    }

    @Override
    public void onBatchDownload() {

    }

    @Override
    public void onEdit() {
        if(mVideoInfos.size()>0) {
            // The new mode is the opposite of the first item's flag, not of the field. On an empty
            // list the mode stays as it was.
            isBatch = !mVideoInfos.get(0).isBatch();
        }
        for(int i = 0 ;i < mVideoInfos.size();i ++){
            mVideoInfos.get(i).setBatch(isBatch);
            // Leaving batch mode also clears every selection, so no stale checks remain when
            // editing is switched on again.
            if(!isBatch)
                mVideoInfos.get(i).setIsselected(false);
        }
        mFileManagerBatchBottom.switchBatch(isBatch);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void download(int position) {
        // Position is not range-checked here; it must come from a row that is still in the list.
        VideoFileInfo eventinfo = mVideoInfos.get(position);
        FileDownloadUtils.getInstance(mContext).onDownLoad(eventinfo.getFilename());
    }

    @Override
    public void itemclick(int position) {
        VideoFileInfo info = mVideoInfos.get(position);
        // Status 3 opens the cut page with the local path, and status 4 (file missing) asks for
        // deletion. Any other status does nothing.
        if(info.getStatus() == 3){
            //跳转到剪辑页面
            Intent intent = new Intent(mContext, VideoCutMenuActivity.class);
            intent.putExtra("file", info.getLocalpath());
            startActivity(intent);
        }else if(info.getStatus() == 4){//删除
            showDeleteDialog(info);
        }
    }

    @Override
    public void itemcheck() {
        // Recounts all selected items on every check change rather than keeping a running total.
        int num = 0;
        for(int i = 0;i < mVideoInfos.size();i ++){
            if(mVideoInfos.get(i).isselected()){
                num ++;
            }
        }
        mFileManagerBatchBottom.setCheckTotalNum(num);
    }

    @Override
    public void deleteItem(int position) {
        // Asks for deletion whatever the item's status is.
        VideoFileInfo info = mVideoInfos.get(position);
        showDeleteDialog(info);
    }

    /**
     * Wraps the single item in a list so that it takes the same path as a batch delete.
     */
    private void showDeleteDialog(final VideoFileInfo info){
        //删除逻辑--本地不存在了
        new MGWarmDialog(getActivity()).setTitle(getResources().getString(R.string.delete_local_video_file)).setContent(getResources().getString(R.string.delete_local_video_deleted_file_warm)).setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {
            @Override
            public void onConfirmClickListener() {
                List<VideoFileInfo> infos = new ArrayList<VideoFileInfo>();
                infos.add(info);
                deleteLocalFiles(infos);
            }

            @Override
            public void onCancelClickListener() {

            }
        }).show();
    }
}
