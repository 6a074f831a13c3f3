/*
 * Lists the current user's downloaded video files for one event category in an expandable
 * sticky-header list, read from the ORMLite table on a background task. The "position" argument
 * picks the category in onCreate, and onCreateView then builds the views before loading, because
 * the load result goes straight to the adapter. EventBus messages keep the list current after
 * that: a download success adds the item at the top, and a local-delete message removes entries
 * with matching file names. Inside MainActivity or FileManagerActivity a long press deletes one
 * file. In any other host the bottom bar's delete button removes every selected file after a
 * confirm dialog.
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
import com.j256.ormlite.stmt.Where;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.activity.FileBatchManagerActivity;
import com.prilalio.cartools.activity.FileManagerActivity;
import com.prilalio.cartools.activity.MainActivity;
import com.prilalio.cartools.activity.VideoDetailActivity;
import com.prilalio.cartools.adapter.FragmentFileLoadPagerAdapter;
import com.prilalio.cartools.bean.EventInfo;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.download.FileDownloadUtils;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.widget.CustomActionBarYinJi;
import com.prilalio.cartools.widget.EmptyView;
import com.prilalio.cartools.widget.MGWarmDialog;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 本地
 */
public class FragmentFileLocal2 extends BaseFragment implements CustomActionBarYinJi.BatchesInterfaceListener, AdapterView.OnItemClickListener, FileBatchManagerActivity.AllSelectListener, AdapterView.OnItemLongClickListener {

    /**
     * Root view inflated in onCreateView; initView finds all children in it, so it must be set
     * before initView runs.
     */
    private View mConvertView;
    private ExpandableStickyListHeadersListView mListView;
    private FragmentFileLoadPagerAdapter mAdapter;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Shared by reference with the adapter. loadData refills it in place instead of replacing it,
     * so the adapter keeps seeing the same list, and each change is followed by
     * notifyDataSetChanged.
     */
    private List<VideoFileInfo> mVideoInfos;
    private EmptyView mEmptyView;
    private static final int PAGE_LIMIT = 6;
    private String TAG = FragmentFileLocal2.class.getSimpleName();

    /**
     * onCreate reads "position" back from these arguments, so instances are meant to be built here
     * with 0, 1 or 2 as the category index.
     */
    public static FragmentFileLocal2 getInstance(int position) {
        FragmentFileLocal2 pager = new FragmentFileLocal2();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        pager.setArguments(bundle);
        return pager;
    }

    private int mPosition;
    /**
     * Any position other than 0, 1 or 2 keeps this value, so the query then applies no event-type
     * filter.
     */
    private int mEventType = EventInfo.EVENT_TYPE_ALL;
    /**
     * onCreate appends the position, so position 2 gives "FragmentFileLocal22".
     */
    private String REQ_TAG = FragmentFileLocal2.class.getSimpleName();
    private int mReqType = -1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        REQ_TAG = REQ_TAG+mPosition;
        // The subscription lasts from here until onDestroy, which spans more than the view's
        // lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        mConvertView = inflater.inflate(R.layout.fragment_filelocal, container, false);
        mContext = getActivity();
        // Created before initView because the adapter is built around this exact list.
        mVideoInfos = new ArrayList<VideoFileInfo>();
        initView();
        // Must come after initView, since onPostExecute calls mAdapter.
        loadData();
        return mConvertView;
    }

    /**
     * 加载文件
     */
    private void loadData() {
        // The database and file checks run in doInBackground. mVideoInfos is changed only in
        // onPostExecute on the main thread, so the worker thread never touches the list the
        // adapter reads.
        new AsyncTask<Void, Void, List<VideoFileInfo>>() {
            @Override
            protected List<VideoFileInfo> doInBackground(Void... params) {
                Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
                List<VideoFileInfo> infos = null;
                try {
                    // Only the current user's rows with status "3" and this page's event type,
                    // newest timestamp first, which is also why downloads are inserted at index 0.
                    Where<VideoFileInfo, Integer> where = dao.queryBuilder().orderBy("timestamp",false).where().eq("uid", GlobalUserInfo.getUserInfo().getUserid()).and().eq("status", "3");
                    if (mEventType != EventInfo.EVENT_TYPE_ALL) {
                        where.and().eq("eventtype", mEventType);
                    }
                    infos = where.query();
                    if (infos != null) {
                        boolean batch = false;
                        // Every row gets the same batch flag, and it is true only when the host is
                        // FileBatchManagerActivity.
                        if (getActivity() instanceof FileBatchManagerActivity) {
                            batch = true;
                        }
                        for (int i = 0; i < infos.size(); i++) {
                            VideoFileInfo info = infos.get(i);
                            info.setBatch(batch);
                            // The size comes from the file on disk when it exists, otherwise the
                            // stored value stays; the long length is narrowed to int, so it only
                            // fits for files under 2147483647 bytes.
                            File file = new File(info.getLocalpath());
                            if (file.exists()) {
                                info.setCurrentsize((int) file.length());
                            }
                        }
                    }
                } catch (SQLException e) {
                    // On a query failure infos stays null, and onPostExecute then leaves the list
                    // empty, which shows mEmptyView.
                    e.printStackTrace();
                }
                return infos;
            }

            @Override
            protected void onPostExecute(List<VideoFileInfo> videoFileInfos) {
                // Clearing first makes a refresh replace the contents instead of appending
                // duplicates.
                mVideoInfos.clear();
                if (videoFileInfos != null) {
                    mVideoInfos.addAll(videoFileInfos);
                }
                mAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mListView = (ExpandableStickyListHeadersListView) mConvertView.findViewById(R.id.expendlist);
        mAdapter = new FragmentFileLoadPagerAdapter(getActivity(),mVideoInfos,mListView);
        mEmptyView = (EmptyView) mConvertView.findViewById(R.id.empty);
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(mAdapter);
        // A header tap toggles its group between collapsed and expanded.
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
        mListView.setOnItemClickListener(this);
        // Single-item hosts hide the batch bar and use long-press deletion; other hosts wire the
        // bar's delete and share buttons to onClick.
        if (getActivity() instanceof MainActivity || getActivity() instanceof FileManagerActivity) {
            mConvertView.findViewById(R.id.fl_batch).setVisibility(View.GONE);
            mListView.setOnItemLongClickListener(this);
        } else {
            mConvertView.findViewById(R.id.tv_delete).setOnClickListener(this);
            mConvertView.findViewById(R.id.tv_share).setOnClickListener(this);
        }
    }

    @Override
    public void batches() {
        Intent intent = new Intent(getActivity(), FileBatchManagerActivity.class);
        intent.putExtra("page", 0);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions outside the list are ignored, so a tap on a stale row cannot index past the
        // end.
        if (position >= 0 && position < mVideoInfos.size()) {
            Intent intent = new Intent(mContext, VideoDetailActivity.class);
            // The detail screen receives the original path, not the local download path.
            intent.putExtra("file", mVideoInfos.get(position).getOrgpath());
            startActivity(intent);
        }
    }

    @Override
    public void allselect() {
        // Toggle rule: if every item is selected, all are cleared; otherwise all are selected.
        // Example: 3 items with 2 selected gives all 3 selected, and a second call clears them. On
        // an empty list the flag flips to false with nothing to set.
        boolean isAllSelected = true;
        for (int i = 0; i < mVideoInfos.size(); i++) {
            if (!mVideoInfos.get(i).isselected()) {
                isAllSelected = false;
                break;
            }
        }
        if (!isAllSelected) {
            isAllSelected = true;
        } else {
            isAllSelected = false;
        }
        for (int i = 0; i < mVideoInfos.size(); i++) {
            mVideoInfos.get(i).setIsselected(isAllSelected);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 刷新本地列表
     */
    public void refresh() {
        loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the delete button has a case here.
            case R.id.tv_delete:
                deleteLocalFile();
                break;
        }
    }

    /**
     * 删除本地文件
     */
    private void deleteLocalFile() {
        // The selection is captured when the dialog opens, so only items selected at that moment
        // are deleted on confirm.
        final List<VideoFileInfo> lists = new ArrayList<>();
        for (int i = 0; i < mVideoInfos.size(); i++) {
            if (mVideoInfos.get(i).isselected()) {
                lists.add(mVideoInfos.get(i));
            }
        }
        if (lists.size() > 0) {
            new MGWarmDialog(getActivity()).
                    setTitle("删除本地文件").setContent(String.format("确定要删除选定的%d个本地文件吗？", lists.size())).
                    setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {
                        @Override
                        public void onConfirmClickListener() {
                            FragmentFileLocal2.this.onConfirmClickListener(lists);
                        }

                        @Override
                        public void onCancelClickListener() {
                        }
                    }).show();
        } else {
            ToastUtils.showMsg(mContext, "请先选择要删除的文件");
        }
    }

    private void onConfirmClickListener(List<VideoFileInfo> lists) {
        // The UI is updated before the downloads are deleted by file name. The posted event
        // carries the removed items so instances hosted in MainActivity or FileManagerActivity
        // drop entries with the same names.
        mVideoInfos.removeAll(lists);
        mAdapter.notifyDataSetChanged();
        ToastUtils.showMsg(mContext, "删除成功");
        List<String> files = new ArrayList<>();
        for (int i = 0; i < lists.size(); i++) {
            files.add(lists.get(i).getFilename());
        }
        FileDownloadUtils.getInstance(mContext).deleteDownload(files);
        EventBus.getDefault().post(new MessageEvent("event_message_delete_local_file", lists));
    }

    /**
     * 删除本地文件
     *
     * @param lists
     */
    private void deleteLocalFiles(List<VideoFileInfo> lists) {
        // Runs on the thread pool rather than the serial executor that loadData uses. A failure on
        // one row is printed and the loop moves on, but that row's file is not deleted because
        // file deletion follows dao.delete inside the try.
        new AsyncTask<List<VideoFileInfo>, Void, List<VideoFileInfo>>() {
            @Override
            protected List<VideoFileInfo> doInBackground(List<VideoFileInfo>... params) {
                List<VideoFileInfo> lists = params[0];
                Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
                for (int i = 0; i < lists.size(); i++) {
                    try {
                        dao.delete(lists.get(i));
                        File file = new File(lists.get(i).getLocalpath());
                        // The file is removed from disk right away.
                        file.delete();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                return lists;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lists);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        // Only items of this page's category are added; an all-events page takes every download.
        if (event.message.equals("event_message_download_file_success")) {
            VideoFileInfo info = (VideoFileInfo) event.obj;
            if (mEventType == EventInfo.EVENT_TYPE_ALL || info.getEventtype() == mEventType) {
                mVideoInfos.add(0, info);
                mAdapter.notifyDataSetChanged();
            }
        } else if (event.message.equals("event_message_delete_local_file")) {
            // Only MainActivity and FileManagerActivity hosts react. Matching is by file name
            // because the event's objects can be different instances from this list's. Matches are
            // collected first and removed afterwards, so the index loop never runs over a list
            // that is shrinking. Example: with list [a, b, c] and an event for b, templists is [b]
            // and the list becomes [a, c].
            if (getActivity() instanceof MainActivity || getActivity() instanceof FileManagerActivity) {
                List<VideoFileInfo> lists = (List<VideoFileInfo>) event.obj;
                List<VideoFileInfo> templists = new ArrayList<>();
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
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0 && position < mVideoInfos.size()) {
            final VideoFileInfo info = mVideoInfos.get(position);
            new MGWarmDialog(getActivity()).
                    setTitle("删除本地文件").setContent(String.format("确定要删除%s这个本地文件吗？", info.getFilename())).
                    setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {
                        @Override
                        public void onConfirmClickListener() {
                            // Single delete: remove from the list, delete the download by name,
                            // then deleteLocalFiles removes the database row and the file; no
                            // delete event is posted on this path.
                            mVideoInfos.remove(info);
                            mAdapter.notifyDataSetChanged();
                            ToastUtils.showMsg(mContext, "删除成功");
                            List<VideoFileInfo> lists = new ArrayList<VideoFileInfo>();
                            lists.add(info);

                            List<String> files = new ArrayList<>();
                            for (int i = 0; i < lists.size(); i++) {
                                files.add(lists.get(i).getFilename());
                            }
                            FileDownloadUtils.getInstance(mContext).deleteDownload(files);
                            deleteLocalFiles(lists);
                        }

                        @Override
                        public void onCancelClickListener() {
                        }
                    }).show();

        }
        // Returns true, so the long press is reported as consumed.
        return true;
    }
}
