/*
 * Shows the current user's download records from the local database in a list, with a live mode
 * and a batch-selection mode chosen by the host activity. When hosted by MainActivity or
 * FileManagerActivity, it registers its adapter as the download listener, handles EventBus
 * messages that add or remove rows, and allows deletion by long-press. In any other host, each row
 * is flagged as batch, the bottom delete bar is wired, and deletions are posted as an event so
 * that live instances drop the same rows. The in-memory list is shared by the adapter, the loaders
 * and the event handlers, and every change to it is followed by notifyDataSetChanged.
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
import android.widget.FrameLayout;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.activity.FileBatchManagerActivity;
import com.prilalio.cartools.activity.FileManagerActivity;
import com.prilalio.cartools.activity.MainActivity;
import com.prilalio.cartools.adapter.FragmentFileDownloadAdapter;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.download.FileDownloadUtils;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.util.WifiUtils;
import com.prilalio.cartools.widget.CustomActionBarYinJi;
import com.prilalio.cartools.widget.MGWarmDialog;
import com.prilalio.cartools.widget.UnConnectToCarBar;
import com.prilalio.cartools.util.Constant;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FragmentFileDownload2 extends BaseFragment implements FragmentFileDownloadAdapter.OnFileDownloadAdapterListener, FileBatchManagerActivity.AllSelectListener, CustomActionBarYinJi.BatchesInterfaceListener, AdapterView.OnItemLongClickListener {

    private View mConvertView;
    private Context mContext;
    /**
     * Backing list handed to the adapter by reference, so it is cleared and refilled in place
     * rather than replaced.
     */
    private List<VideoFileInfo> mVideoFileInfos;
    private FragmentFileDownloadAdapter mAdapter;
    private ListView mListView;
    private FrameLayout mFlBatch;
    private FileDownloadUtils mFileDownloadUtils;
    private UnConnectToCarBar mUnConnectToCarBar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before the view exists and is undone in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mConvertView = inflater.inflate(R.layout.fragment_file_download, null);
        // initView must run first because loadData's onPostExecute writes to mVideoFileInfos and
        // mAdapter, which initView creates.
        initView();
        loadData();
        return mConvertView;
    }

    private void loadData() {

        new AsyncTask<Void, Void, List<VideoFileInfo>>() {
            @Override
            protected List<VideoFileInfo> doInBackground(Void... params) {
                // Runs on a background thread: it selects the current user's rows whose status is
                // not "3", newest id first, then patches each row before it reaches the UI.
                Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
                List<VideoFileInfo> infos = null;
                try {
                    infos = dao.queryBuilder().orderBy("id", false).where().eq("uid", GlobalUserInfo.getUserInfo().getUserid())
                            .and().ne("status", "3").query();
                    if (infos != null) {
                        boolean batch = false;
                        // The host activity decides the per-row batch flag, so the same query
                        // serves both the plain list and the selection list.
                        if (FragmentFileDownload2.this.getActivity() instanceof FileBatchManagerActivity) {
                            batch = true;
                        }
                        for (int i = 0; i < infos.size(); i++) {
                            VideoFileInfo info = infos.get(i);
                            info.setBatch(batch);
                            File file = new File(info.getLocalpath());
                            // Current size is taken from the partial file on disk, so the progress
                            // shown reflects bytes actually written, not the stored value; missing
                            // files keep the stored size.
                            if (file.exists()) {
                                info.setCurrentsize((int) file.length());
                            }
                        }
                    }
                } catch (SQLException e) {
                    // On a query failure infos stays null, and onPostExecute then leaves the list
                    // empty so the empty view appears.
                    e.printStackTrace();
                }
                return infos;
            }

            @Override
            protected void onPostExecute(List<VideoFileInfo> videoFileInfos) {
                // Clearing before adding makes each load, including refresh, replace the rows
                // instead of appending duplicates.
                mVideoFileInfos.clear();
                if (videoFileInfos != null) {
                    mVideoFileInfos.addAll(videoFileInfos);
                }
                mAdapter.notifyDataSetChanged();
            }
        }.execute();


    }

    private void initView() {

        mContext = getActivity();

        mVideoFileInfos = new ArrayList<>();
        mUnConnectToCarBar = (UnConnectToCarBar) mConvertView.findViewById(R.id.unconnecttocarbar);
        mUnConnectToCarBar.setText(getResources().getString(R.string.unconnect_to_car_undownload));

        mListView = (ListView) mConvertView.findViewById(R.id.ll_file);
        // The adapter also receives the ListView.
        mAdapter = new FragmentFileDownloadAdapter(mContext, mVideoFileInfos, mListView);
        mListView.setEmptyView(mConvertView.findViewById(R.id.empty));
        mListView.setAdapter(mAdapter);
        mAdapter.setOnFileDownloadAdapterListener(this);

        mFlBatch = (FrameLayout) mConvertView.findViewById(R.id.fl_batch);
        // The batch delete bar is hidden in live mode; elsewhere its delete button routes to
        // onClick.
        if (getActivity() instanceof MainActivity || getActivity() instanceof FileManagerActivity) {
            mFlBatch.setVisibility(View.GONE);
        } else {
            mConvertView.findViewById(R.id.tv_delete).setOnClickListener(this);
        }

        // Shared download helper obtained with the application context; only live hosts attach the
        // adapter as its listener, which onDestroy detaches again.
        mFileDownloadUtils = FileDownloadUtils.getInstance(getActivity().getApplicationContext());
        if (getActivity() instanceof MainActivity || getActivity() instanceof FileManagerActivity) {
            mFileDownloadUtils.setListener(mAdapter);
            mListView.setOnItemLongClickListener(this);
        }
        isConnectToCar();
    }

    /**
     * Shows the "not connected" bar unless WifiUtils reports a connection to the car; also re-run
     * after a Wi-Fi success event.
     */
    private void isConnectToCar() {
        if (WifiUtils.isConnectToCar(mContext)) {
            mUnConnectToCarBar.setVisibility(View.GONE);
        } else {
            mUnConnectToCarBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDownLoad(int position) {
        // The adapter's position indexes mVideoFileInfos directly, and the download is started by
        // file name.
        VideoFileInfo info = mVideoFileInfos.get(position);
        mFileDownloadUtils.onDownLoad(info.getFilename());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Mirrors the host check in initView so that only the instance that attached its listener
        // releases it and clears the helper.
        if (getActivity() instanceof MainActivity || getActivity() instanceof FileManagerActivity) {
            mFileDownloadUtils.releseListener(mAdapter);
            mFileDownloadUtils.clear();
        }
    }

    /**
     * Subscriber with no thread mode, so it runs on the posting thread. All list changes are
     * limited to live hosts, which keeps the batch instance that posted a delete from reacting to
     * its own event.
     */
    @Subscribe
    public void onEvent(MessageEvent event) {
        if (event.message.equals("event_message_new_download_file")) {
            if (getActivity() instanceof MainActivity || getActivity() instanceof FileManagerActivity) {
                VideoFileInfo info = (VideoFileInfo) event.obj;
                // A newly queued download goes to index 0, matching the newest-first order of
                // loadData.
                mVideoFileInfos.add(0, info);
                mAdapter.notifyDataSetChanged();
            }
        } else if (event.message.equals("event_message_delete_download_file")) {
            if (getActivity() instanceof MainActivity || getActivity() instanceof FileManagerActivity) {
                List<VideoFileInfo> lists = (List<VideoFileInfo>) event.obj;
                // Matches are gathered first and removed in a second pass, so the index loop is
                // not disturbed by removals. Rows match by file name; for example, deleting "a"
                // and "c" from [a, b, c] leaves [b].
                List<VideoFileInfo> templists = new ArrayList<>();
                int i;
                for (i = 0; i < mVideoFileInfos.size(); i++) {
                    VideoFileInfo temp = mVideoFileInfos.get(i);
                    for (int j = 0; j < lists.size(); j++) {
                        if (temp.getFilename().equals(lists.get(j).getFilename())) {
                            templists.add(temp);
                            break;
                        }
                    }
                }
                for (i = 0; i < templists.size(); i++) {
                    VideoFileInfo temp = templists.get(i);
                    mVideoFileInfos.remove(temp);
                }
                mAdapter.notifyDataSetChanged();
            }
        } else if (event.message.equals("event_message_delete_service_file")) {
            if (getActivity() instanceof MainActivity || getActivity() instanceof FileManagerActivity) {
                // The payload here is plain file names, not records. The inner loop has no break,
                // so every row sharing a name is collected.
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
                // Rows leave the UI immediately, while their database records and partial files
                // are removed in the background.
                deleteUnDownloadedFile(lists);
            }

        } else if (event.message.equals("event_message_connect_wifi_success")) {
            isConnectToCar();
        }
    }

    /**
     * 删除未下载完整的文件，删除数据库表里对应记录
     */
    private void deleteUnDownloadedFile(List<VideoFileInfo> lists) {
        // The thread pool lets this run alongside other AsyncTasks instead of waiting on the
        // serial default executor.
        new AsyncTask<List<VideoFileInfo>, Void, List<VideoFileInfo>>() {
            @Override
            protected List<VideoFileInfo> doInBackground(List<VideoFileInfo>... params) {
                List<VideoFileInfo> lists = params[0];
                Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
                for (int i = 0; i < lists.size(); i++) {
                    try {
                        // If the record delete throws, the local file for that entry is left in
                        // place and the loop moves on to the next entry.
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

    @Override
    public void allselect() {
        // Toggles on the whole list: if every row is selected, all are cleared, otherwise all are
        // selected. For example, [on, off, on] becomes all on, and [on, on] becomes all off. An
        // empty list is left unchanged.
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_delete:
                deleteDownloadTask();
                break;
        }
    }

    private void deleteDownloadTask() {
        // Collects the checked rows, then asks for confirmation with their count; with nothing
        // checked, only a toast is shown.
        final List<VideoFileInfo> lists = new ArrayList<>();
        for (int i = 0; i < mVideoFileInfos.size(); i++) {
            if (mVideoFileInfos.get(i).isselected()) {
                lists.add(mVideoFileInfos.get(i));
            }
        }
        if (lists.size() > 0) {
            new MGWarmDialog(getActivity()).setTitle("删除下载任务")
                    .setContent(String.format("确定要删除选定的%d个下载任务吗？", lists.size()))
                    .setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {
                        @Override
                        public void onConfirmClickListener() {
                            // The final list captured at dialog time is what gets deleted, even if
                            // the selection changes while the dialog is open.
                            FragmentFileDownload2.this.onConfirmClickListener(lists);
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
        // Rows are removed locally first, then the helper deletes the tasks by name, and the event
        // tells live instances to drop the same rows.
        mVideoFileInfos.removeAll(lists);
        mAdapter.notifyDataSetChanged();
        ToastUtils.showMsg(mContext, "删除成功");
        List<String> files = new ArrayList<>();
        for (int i = 0; i < lists.size(); i++) {
            files.add(lists.get(i).getFilename());
        }
        mFileDownloadUtils.deleteDownload(files);
        EventBus.getDefault().post(new MessageEvent("event_message_delete_download_file", lists));
    }

    @Override
    public void batches() {
        // The helper's tasks are stopped before the batch screen opens; onActivityResult starts
        // them again only for result code 1003.
        mFileDownloadUtils.stopTask();
        Intent intent = new Intent(getActivity(), FileBatchManagerActivity.class);
        intent.putExtra("type", 2);
        startActivityForResult(intent, Constant.STARTACTIVITY_REQUESTCODE_FRAGMENTFILEDOWNLOAD2_TO_BATCH);

    }

    /**
     * Reloads from the database, discarding the in-memory rows and any selection state not stored
     * there.
     */
    public void refresh() {
        loadData();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The bounds check guards against positions outside the list, such as those of header or
        // footer views.
        if (position >= 0 && position < mVideoFileInfos.size()) {
            final VideoFileInfo info = mVideoFileInfos.get(position);
            new MGWarmDialog(getActivity()).setTitle("删除下载任务")
                    .setContent(String.format("确定要删除%s这个下载任务吗？", info.getFilename()))
                    .setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {
                        @Override
                        public void onConfirmClickListener() {
                            mVideoFileInfos.remove(info);
                            mAdapter.notifyDataSetChanged();
                            ToastUtils.showMsg(mContext, "删除成功");
                            List<String> files = new ArrayList<>();
                            files.add(info.getFilename());
                            // Unlike the batch path, no delete event is posted here, so other
                            // instances keep their rows until they reload.
                            mFileDownloadUtils.deleteDownload(files);
                        }

                        @Override
                        public void onCancelClickListener() {

                        }
                    }).show();
        }
        // Returning false reports the long-press as not consumed.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 1003) {
            mFileDownloadUtils.startTask();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
