/*
 * Lists the current user's downloaded video rows with status "3" for one event-type tab. The rows
 * are loaded from the ORMLite table on a background task and shown under collapsible sticky
 * headers. The same fragment serves two hosts. Inside MainActivity the batch bar is hidden and a
 * long press deletes one file. Inside FileBatchManagerActivity the delete button removes every
 * selected file. Each deletion updates the shared mVideoInfos list at once and then removes
 * database rows and files off the main thread, while EventBus messages add finished downloads and
 * mirror batch deletes into MainActivity's copies.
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
import com.prilalio.cartools.activity.MainActivity;
import com.prilalio.cartools.activity.VideoDetailActivity;
import com.prilalio.cartools.adapter.FragmentFileLoadPagerAdapter;
import com.prilalio.cartools.bean.EventInfo;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.download.FileDownloadUtils;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.widget.CustomActionBarYinJi;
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
 * 文件本地下载目录页面
 */
public class FragmentFileLocal extends BaseFragment implements CustomActionBarYinJi.BatchesInterfaceListener,
        AdapterView.OnItemClickListener, FileBatchManagerActivity.AllSelectListener,
        AdapterView.OnItemLongClickListener {
    private String TAG = FragmentFileLocal.class.getSimpleName();
    private ExpandableStickyListHeadersListView mListView;
    private View mConvertView;
    private Context mContext;
    /**
     * Backing list shared by reference with mAdapter. It is created in onCreateView and afterwards
     * only changed in place (clear, add, remove), so the adapter keeps seeing the same object and
     * every change needs notifyDataSetChanged.
     */
    private List<VideoFileInfo> mVideoInfos;
    private FragmentFileLoadPagerAdapter mAdapter;
    private int mPosition;
    private LayoutInflater mInflater;
    /**
     * Filter used by both loadData and onEvent. It stays EVENT_TYPE_ALL unless onCreate maps
     * position 1 or 2 to a narrower type.
     */
    private int mEventType = EventInfo.EVENT_TYPE_ALL;

    private String REQ_TAG = FragmentFileLocal.class.getSimpleName();
    private int mReqType = -1;

    private static final int PAGE_LIMIT = 6;

    /**
     * Stores the tab index in the arguments for onCreate to read back. A fragment built any other
     * way has null arguments there, so getInstance must be used.
     */
    public static FragmentFileLocal getInstance(int position) {
        FragmentFileLocal pager = new FragmentFileLocal();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        pager.setArguments(bundle);
        return pager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPosition = getArguments().getInt("position");
        // Position 0 and any unknown position keep the default EVENT_TYPE_ALL. For example,
        // position 2 selects EVENT_TYPE_BRAKE and makes REQ_TAG "FragmentFileLocal2".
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

            default:
                break;
        }
        REQ_TAG += mPosition;
        // Registered here and unregistered in onDestroy, so onEvent receives messages for the
        // whole fragment lifetime, not just while the view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        mConvertView = mInflater.inflate(R.layout.fragment_filelocal, container, false);
        mContext = getActivity();
        // A fresh list for each view creation; initView hands this exact instance to the adapter
        // before loadData fills it.
        mVideoInfos = new ArrayList<>();
        initView();
        loadData();
        return mConvertView;
    }

    private void loadData() {
        new AsyncTask<Void, Void, List<VideoFileInfo>>() {
            @Override
            protected List<VideoFileInfo> doInBackground(Void... params) {
                Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
                List<VideoFileInfo> infos = null;
                try {
                    // Only the current user's rows with status "3" and this page's event type,
                    // newest first; onEvent inserts new downloads at index 0 to keep that order.
                    Where<VideoFileInfo, Integer> where = dao.queryBuilder().orderBy("timestamp", false).where()
                            .eq("uid", GlobalUserInfo.getUserInfo().getUserid()).and().eq("status", "3");
                    if (mEventType != EventInfo.EVENT_TYPE_ALL) {
                        where.and().eq("eventtype", mEventType);
                    }
                    infos = where.query();

                    if (infos != null) {
                        // Every loaded row gets the same flag, so rows loaded for
                        // FileBatchManagerActivity are marked as batch items and rows loaded for
                        // MainActivity are not.
                        boolean batch = false;
                        if (getActivity() instanceof FileBatchManagerActivity) {
                            batch = true;
                        }
                        for (int i = 0; i < infos.size(); i++) {
                            VideoFileInfo info = infos.get(i);
                            info.setBatch(batch);
                            // The size shown comes from the file on disk; a row whose file is
                            // missing keeps the size stored with it.
                            File file = new File(info.getLocalpath());
                            if (file.exists()) {
                                info.setCurrentsize((int) file.length());
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    // A failed query yields an empty list, so onPostExecute clears the page
                    // instead of keeping old rows.
                    infos = new ArrayList<>();
                }

                return infos;
            }

            @Override
            protected void onPostExecute(List<VideoFileInfo> videoFileInfos) {
                // Runs on the main thread; replacing the contents rather than reassigning the
                // field keeps the adapter's reference valid.
                mVideoInfos.clear();
                mVideoInfos.addAll(videoFileInfos);
                mAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    private void initView() {
        mListView = (ExpandableStickyListHeadersListView) mConvertView.findViewById(R.id.expendlist);
        mAdapter = new FragmentFileLoadPagerAdapter(getActivity(), mVideoInfos, mListView);
        mListView.setAdapter(mAdapter);
        mListView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId,
                                      boolean currentlySticky) {
                // Clicking a header toggles its group: a collapsed group expands and an expanded
                // one collapses.
                if (mListView.isHeaderCollapsed(headerId)) {
                    mListView.expand(headerId);
                } else {
                    mListView.collapse(headerId);
                }
            }
        });
        mListView.setOnItemClickListener(this);
        // The host decides the mode. MainActivity hides the batch bar and enables single delete by
        // long press; any other host wires the delete and share buttons to onClick instead.
        if (getActivity() instanceof MainActivity) {
            mConvertView.findViewById(R.id.fl_batch).setVisibility(View.GONE);
            mListView.setOnItemLongClickListener(this);
        } else {
            mConvertView.findViewById(R.id.tv_delete).setOnClickListener(this);
            mConvertView.findViewById(R.id.tv_share).setOnClickListener(this);
        }
    }

    @Override
    public void batches() {
        // Only shows the tab position as a toast, for example "hello:1" on the second tab.
        ToastUtils.showMsg(getActivity(), "hello:" + mPosition);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0 && position < mVideoInfos.size()) {
            Intent intent = new Intent(mContext, VideoDetailActivity.class);
            // The detail screen receives the row's orgpath, not its local path.
            intent.putExtra("file", mVideoInfos.get(position).getOrgpath());
            startActivity(intent);
        }
    }

    @Override
    public void allselect() {
        // Works as a toggle: if every row is already selected all are cleared, otherwise all
        // become selected. With rows [on, off, on] the scan stops at the second row and all three
        // end up selected. An empty list ends with isAllSelected false and nothing changes.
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
     * Entry point for the host to re-query; it starts a new AsyncTask that replaces the list
     * contents when it finishes.
     */
    public void refresh() {
        loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_delete:
                deleteLocalFile();
                break;

            default:
                break;
        }

    }

    private void deleteLocalFile() {
        // Captures which rows were selected when the button was pressed; the list is final so the
        // dialog callback acts on exactly these rows.
        final List<VideoFileInfo> lists = new ArrayList<>();
        for (int i = 0; i < mVideoInfos.size(); i++) {
            if (mVideoInfos.get(i).isselected()) {
                lists.add(mVideoInfos.get(i));
            }
        }
        if (lists.size() > 0) {
            MGWarmDialog dialog = new MGWarmDialog(getActivity());
            // The count in the message is the size of the captured list, so three selected rows
            // read as 3.
            String text = String.format("确定要删除选定的%d个本地文件吗？", lists.size());
            dialog.setTitle("删除本地文件")
                    .setContent(text)
                    .setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {
                        @Override
                        public void onConfirmClickListener() {
                            FragmentFileLocal.this.onConfirmClickListener(lists);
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
     * The order matters for the UI. Rows leave mVideoInfos and the view refreshes immediately, and
     * download records are dropped by filename. Other registered fragments are then told through
     * EventBus, and only after that are database rows and files removed in the background.
     */
    private void onConfirmClickListener(List<VideoFileInfo> lists) {
        mVideoInfos.removeAll(lists);
        mAdapter.notifyDataSetChanged();
        ToastUtils.showMsg(mContext, "删除成功");
        List<String> files = new ArrayList<>();
        for (int i = 0; i < lists.size(); i++) {
            files.add(lists.get(i).getFilename());
        }
        FileDownloadUtils.getInstance(mContext).deleteDownload(files);
        // Every registered fragment gets this, the poster included; in onEvent only fragments
        // hosted by MainActivity act on it.
        EventBus.getDefault().post(new MessageEvent("event_message_delete_local_file", lists));
        deleteLocalFiles(lists);
    }

    private void deleteLocalFiles(List<VideoFileInfo> lists) {
        // Uses the thread pool rather than execute(), so deletion does not queue behind loadData
        // tasks on the default serial executor.
        new AsyncTask<List<VideoFileInfo>, Void, List<VideoFileInfo>>() {
            @Override
            protected List<VideoFileInfo> doInBackground(List<VideoFileInfo>... params) {
                List<VideoFileInfo> lists = params[0];

                Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
                for (int i = 0; i < lists.size(); i++) {
                    try {
                        // Each row is deleted on its own. A SQLException on one row is logged and
                        // the loop continues, and that row's file stays on disk because the
                        // exception skips file.delete().
                        dao.delete(lists.get(i));
                        File file = new File(lists.get(i).getLocalpath());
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
        // Downloads matching this tab's filter go in at index 0, keeping the newest-first order
        // that loadData produces; the ALL tab accepts every type.
        if (event.message.equals("event_message_download_file_success")) {
            VideoFileInfo info = (VideoFileInfo) event.obj;
            if (mEventType == EventInfo.EVENT_TYPE_ALL || info.getEventtype() == mEventType) {
                mVideoInfos.add(0, info);
                mAdapter.notifyDataSetChanged();
            }
        } else if (event.message.equals("event_message_delete_local_file")) {
            // Only copies shown in MainActivity are pruned; the batch screen removed its own rows
            // before posting.
            if (getActivity() instanceof MainActivity) {
                List<VideoFileInfo> lists = (List<VideoFileInfo>) event.obj;
                List<VideoFileInfo> templists = new ArrayList<>();
                VideoFileInfo temp;
                // Matches by filename rather than identity, because the posted rows are different
                // objects from the ones this fragment loaded. Matches are collected first and
                // removed afterwards so the index loop is not disturbed.
                for (int i = 0; i < mVideoInfos.size(); i++) {
                    temp = mVideoInfos.get(i);
                    for (int j = 0; j < lists.size(); j++) {//判断出Main页面需要删除的文件.
                        if (temp.getFilename().equals(lists.get(j).getFilename())) {
                            templists.add(temp);
                            break;
                        }
                    }
                }
                for (int i = 0; i < templists.size(); i++) {
                    temp = templists.get(i);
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

            MGWarmDialog dialog = new MGWarmDialog(getActivity());
            String text = String.format("确定要删除%s这个本地文件吗？", info.getFilename());
            dialog.setTitle("删除本地文件")
                    .setContent(text)
                    .setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {
                        @Override
                        public void onConfirmClickListener() {
                            // Unlike the batch path, this posts no delete event; it only runs in
                            // MainActivity, where the long-press listener is set.
                            mVideoInfos.remove(info);
                            mAdapter.notifyDataSetChanged();
                            ToastUtils.showMsg(mContext, "删除成功");
                            List<VideoFileInfo> lists = new ArrayList<>();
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
                    })
                    .show();
        }

        // Returning true consumes the long press, so onItemClick does not also open the detail
        // screen.
        return true;
    }
}
