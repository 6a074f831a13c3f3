/*
 * Lists the current user's download records (status not "3") and lets the user delete them, in two
 * modes chosen by the host activity. Inside MainActivity it registers the adapter with the shared
 * FileDownloadUtils for progress, offers long-press delete and follows EventBus messages. Inside
 * FileBatchManagerActivity it shows a batch bar with select-all and multi-delete instead. loadData
 * fills mVideoFileInfos on a background thread, and every path edits that same list and then
 * notifies the adapter. Deletion removes entries from the list at once, passes their file names to
 * FileDownloadUtils, then deletes database rows and local files in the background.
 */
package com.prilalio.cartools.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.activity.FileBatchManagerActivity;
import com.prilalio.cartools.activity.MainActivity;
import com.prilalio.cartools.adapter.FragmentFileDownloadAdapter;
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

public class FragmentFileDownload extends BaseFragment implements FragmentFileDownloadAdapter.OnFileDownloadAdapterListener, FileBatchManagerActivity.AllSelectListener, CustomActionBarYinJi.BatchesInterfaceListener, AdapterView.OnItemLongClickListener {
    private View mConvertView;
    private Context mContext;
    private ListView mListView;
    /**
     * The adapter holds this same list instance, so it is edited in place (clear, addAll, remove);
     * assigning a new list would leave the adapter showing the old one.
     */
    private List<VideoFileInfo> mVideoFileInfos;
    private FragmentFileDownloadAdapter mAdapter;
    private FileDownloadUtils mFileDownloadUtils;
    private FrameLayout mFlBatch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so events are received for the whole fragment
        // lifetime, not only while the view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mConvertView = inflater.inflate(R.layout.fragment_file_download, null);
        // initView must run first, because loadData's onPostExecute fills mVideoFileInfos and
        // notifies mAdapter, both created there.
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
                    // Newest first by descending id, limited to the logged-in user's rows, and
                    // excluding rows whose status is "3".
                    infos = dao.queryBuilder()
                            .orderBy("id", false)
                            .where()
                            .eq("uid", GlobalUserInfo.getUserInfo().getUserid())
                            .and()
                            .ne("status", "3")
                            .query();
                    if (infos != null) {
                        boolean batch = false;
                        // Each item carries the batch flag, so the adapter can tell it is shown in
                        // the batch screen.
                        if (getActivity() instanceof FileBatchManagerActivity) {
                            batch = true;
                        }
                        for (int i = 0; i < infos.size(); i++) {
                            VideoFileInfo info = infos.get(i);
                            info.setBatch(batch);
                            File file = new File(info.getLocalpath());
                            // Current size is read from the file on disk, so a partial download
                            // shows its real progress; if the file is missing, the stored value is
                            // kept.
                            if (file.exists()) {
                                info.setCurrentsize((int) file.length());
                            }
                        }
                    }
                } catch (SQLException e) {
                    // A failed query leaves infos null, which onPostExecute treats as "keep the
                    // current list".
                    e.printStackTrace();
                }
                return infos;
            }

            @Override
            protected void onPostExecute(List<VideoFileInfo> videoFileInfos) {
                if (videoFileInfos == null) {
                    return;
                }
                mVideoFileInfos.clear();
                mVideoFileInfos.addAll(videoFileInfos);
                mAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    private void initView() {
        mContext = getActivity();
        mVideoFileInfos = new ArrayList<>();
        mListView = (ListView) mConvertView.findViewById(R.id.ll_file);
        mAdapter = new FragmentFileDownloadAdapter(mContext, mVideoFileInfos, mListView);
        mListView.setAdapter(mAdapter);
        mAdapter.setOnFileDownloadAdapterListener(this);
        mFlBatch = (FrameLayout) mConvertView.findViewById(R.id.fl_batch);
        // MainActivity hides the batch bar; in the batch screen the delete button routes to
        // onClick.
        if (getActivity() instanceof MainActivity) {
            mFlBatch.setVisibility(View.GONE);
        } else {
            mConvertView.findViewById(R.id.tv_delete).setOnClickListener(this);
        }

        //注册下载监听事件
        mFileDownloadUtils = FileDownloadUtils.getInstance(getActivity().getApplicationContext());
        // Only the MainActivity instance receives download progress and supports long-press
        // delete; onDestroy undoes this under the same check.
        if (getActivity() instanceof MainActivity) {
            mFileDownloadUtils.setListener(mAdapter);
            mListView.setOnItemLongClickListener(this);
        }
    }


    //点击继续下载
    @Override
    public void onDownLoad(int position) {
        VideoFileInfo info = mVideoFileInfos.get(position);
        mFileDownloadUtils.onDownLoad(info.getFilename());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (getActivity() instanceof MainActivity) {
            mFileDownloadUtils.releseListener(mAdapter);
            mFileDownloadUtils.clear();
        }
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        if (event.message.equals("event_message_new_download_file")) {
            if (getActivity() instanceof MainActivity) {
                VideoFileInfo info = (VideoFileInfo) event.obj;
                // Inserted at index 0 to match the descending-id order used by loadData.
                mVideoFileInfos.add(0, info);
                mAdapter.notifyDataSetChanged();
            }
        } else if (event.message.equals("event_message_delete_download_file")) {
            // Posted by onConfirmClickListener from the batch screen, whose objects come from its
            // own query, so entries are matched by file name, not by reference. Matches are
            // collected first and removed afterwards, so the list is not changed while it is being
            // scanned. Example: list [a, b, c] and event [b] give templists [b], leaving [a, c].
            if (getActivity() instanceof MainActivity) {
                List<VideoFileInfo> lists = (List<VideoFileInfo>) event.obj;
                List<VideoFileInfo> templists = new ArrayList<>();
                for (int i = 0; i < mVideoFileInfos.size(); i++) {
                    VideoFileInfo temp = mVideoFileInfos.get(i);
                    for (int j = 0; j < lists.size(); j++) {
                        if (temp.getFilename().equals(lists.get(j).getFilename())) {
                            templists.add(temp);
                            break;
                        }
                    }
                }
                for (int i = 0; i < templists.size(); i++) {
                    VideoFileInfo temp = templists.get(i);
                    mVideoFileInfos.remove(temp);
                }
                mAdapter.notifyDataSetChanged();
            }
        } else if (event.message.equals("event_message_delete_service_file")) {
            // Only the MainActivity instance handles this, so rows and files are deleted once, not
            // once per fragment.
            if (!(getActivity() instanceof MainActivity)) {
                return;
            }
            // Event payload is a list of file names. Every entry with a matching name is
            // collected, then removed from the list, the database and the disk.
            List<String> files = (List<String>) event.obj;
            List<VideoFileInfo> lists = new ArrayList<>();
            for (int i = 0; i < files.size(); i++) {
                String filename = files.get(i);
                for (int j = 0; j < mVideoFileInfos.size(); j++) {
                    if (mVideoFileInfos.get(j).getFilename().equals(filename)) {
                        lists.add(mVideoFileInfos.get(j));
                    }
                }
            }
            mVideoFileInfos.removeAll(lists);
            mAdapter.notifyDataSetChanged();
            deleteUnDownloadedFile(lists);
        }
    }

    /**
     * Runs on THREAD_POOL_EXECUTOR, so the deletion runs in parallel rather than queueing behind
     * other AsyncTasks on the default serial executor.
     */
    private void deleteUnDownloadedFile(List<VideoFileInfo> lists) {
        //删除数据库中的文件 和 本地相关的文件
        new AsyncTask<List<VideoFileInfo>, Void, List<VideoFileInfo>>() {

            @Override
            protected List<VideoFileInfo> doInBackground(List<VideoFileInfo>... params) {
                List<VideoFileInfo> lists = params[0];
                Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
                for (int i = 0; i < lists.size(); i++) {
                    // The try is inside the loop, so one failing row does not stop the rest; a
                    // file is deleted only when its row delete did not throw.
                    try {
                        dao.delete(lists.get(i));
                        File file = new File(lists.get(i).getLocalpath());
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                return lists;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lists);
    }

    //    切换全选
    @Override
    public void allselect() {
        // Toggle: if every item is already selected, all are cleared; otherwise all are selected.
        // With [selected, unselected], the scan stops at false, which flips to true, and both
        // become selected. On an empty list the flag flips to false and nothing changes.
        boolean isAllSelected = true;
        for (int i = 0; i < mVideoFileInfos.size(); i++) {
            if (!mVideoFileInfos.get(i).isselected()) {
                isAllSelected = false;
                break;
            }
        }
        isAllSelected = !isAllSelected;
        for (int i = 0; i < mVideoFileInfos.size(); i++) {
            mVideoFileInfos.get(i).setIsselected(isAllSelected);
        }
        mAdapter.notifyDataSetChanged();
    }

    //    点击删除
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_delete:
                deleteDownloadTask();
                break;
            default:
                break;
        }
    }

    private void deleteDownloadTask() {
        final List<VideoFileInfo> lists = new ArrayList<>();
        for (int i = 0; i < mVideoFileInfos.size(); i++) {
            if (mVideoFileInfos.get(i).isselected()) {
                lists.add(mVideoFileInfos.get(i));
            }
        }
        // With nothing selected, the dialog is skipped and a toast asks the user to select first.
        if (lists.size() > 0) {
            new MGWarmDialog(getActivity())
                    .setTitle("删除下载任务")
                    .setContent(String.format("确定要删除选定的%d个下载任务吗？", lists.size()))
                    .setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {
                        @Override
                        public void onConfirmClickListener() {
                            // Calls the outer private method with the captured selection, not this
                            // listener's own method of the same name.
                            FragmentFileDownload.this.onConfirmClickListener(lists);
                        }

                        @Override
                        public void onCancelClickListener() {

                        }
                    }).show();
        } else {
            ToastUtils.showMsg(mContext, "请先选择要删除的任务");
        }
    }

    private void onConfirmClickListener(List<VideoFileInfo> lists) {
        // 待删除文件 >> 将任务处于下载中的任务取消 将文件删除
        mVideoFileInfos.removeAll(lists);
        mAdapter.notifyDataSetChanged();
        ToastUtils.showMsg(mContext, "删除成功");
        List<String> files = new ArrayList<>();
        for (int i = 0; i < lists.size(); i++) {
            files.add(lists.get(i).getFilename());
        }
        mFileDownloadUtils.deleteDownload(files);
        // Lets the MainActivity fragment drop the same tasks by file name; this batch-screen
        // instance ignores its own event because it is not hosted in MainActivity.
        EventBus.getDefault()
                .post(new MessageEvent("event_message_delete_download_file", lists));
        deleteUnDownloadedFile(lists);
    }

    @Override
    public void batches() {
        // Called through the action bar's batch callback; it only tells the shared
        // FileDownloadUtils to stop its task.
        mFileDownloadUtils.stopTask();
    }

    public void refresh() {
        // Re-runs the full query, replacing the list contents once the background load succeeds.
        loadData();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions outside the list are ignored, so no dialog is shown for them.
        if (position >= 0 && position < mVideoFileInfos.size()) {
            final VideoFileInfo info = mVideoFileInfos.get(position);
            new MGWarmDialog(getActivity())
                    .setTitle("删除下载任务")
                    .setContent(String.format("确定要删除%s这个下载任务吗？", info.getFilename()))
                    .setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {
                        @Override
                        public void onConfirmClickListener() {
                            // Same cleanup as batch deletion, but no EventBus message is posted,
                            // since this path only runs inside MainActivity.
                            mVideoFileInfos.remove(info);
                            mAdapter.notifyDataSetChanged();
                            ToastUtils.showMsg(mContext, "删除成功");
                            List<String> files = new ArrayList<>();
                            files.add(info.getFilename());
                            mFileDownloadUtils.deleteDownload(files);
                            List<VideoFileInfo> lists = new ArrayList<VideoFileInfo>();
                            lists.add(info);
                            deleteUnDownloadedFile(lists);
                        }

                        @Override
                        public void onCancelClickListener() {

                        }
                    }).show();
        }
        // Returning false leaves the long-click unconsumed, so other handlers for the same press
        // still run.
        return false;
    }
}
