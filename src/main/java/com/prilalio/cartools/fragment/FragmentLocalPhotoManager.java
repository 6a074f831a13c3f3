/*
 * Lists the current user's locally saved photos in an expandable sticky-header list, loaded from
 * the PhotoInfo table on a background task. The action bar's edit toggle switches batch mode: it
 * flags every item, clears selections on leaving, and switches the bottom bar. The bottom bar's
 * delete button confirms and then passes the selected photos to PhotoDownloadUtils. The adapter is
 * registered with PhotoDownloadUtils in initView and unregistered in onDestroy, and it gets
 * cut-video-photo events forwarded from onEvent. Tapping an item opens a picture browser over the
 * non-blank items, starting at the tapped one.
 */
package com.prilalio.cartools.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.dao.Dao;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.activity.FileBatchManagerActivity;
import com.prilalio.cartools.activity.PictureBrowsersActivity;
import com.prilalio.cartools.adapter.FragmentLocalPhotoManagerAdapter;
import com.prilalio.cartools.bean.PhotoInfo;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.download.FileDownloadUtils;
import com.prilalio.cartools.download.PhotoDownloadUtils;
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
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** 
 * 本地图片管理
 */
public class FragmentLocalPhotoManager extends BaseFragment implements
        CustomActionBarYinJi.BatchesInterfaceListener,
        FileBatchManagerActivity.AllSelectListener,FileManagerBatchBottom.FileManagerBatchBottomListener,CustomActionBarFileManager.EditClickListener,
        FragmentLocalPhotoManagerAdapter.OnCloudFilePagerAdapterListener {

    private View mConvertView;
    private ExpandableStickyListHeadersListView mListView;
    private FragmentLocalPhotoManagerAdapter mAdapter;
    private LayoutInflater mInflater;
    private Context mContext;
    private List<PhotoInfo> mDatalists;
    private EmptyView mEmptyView;
    private static final int PAGE_LIMIT = 10;
    private String TAG = FragmentLocalPhotoManager.class.getSimpleName();

    /**
     * loadData copies this flag onto every loaded item, so reloading keeps the current mode;
     * onEdit is the only place that changes it.
     */
    private boolean isBatch;//子项管理状态
    private FileManagerBatchBottom mFileManagerBatchBottom;

    // 按开始时间倒序
    private Comparator comparator = new Comparator<VideoFileInfo>() {
        // Example: start times 5 and 3 give -1, so 5 sorts first; equal times give 0.
        @Override
        public int compare(VideoFileInfo left, VideoFileInfo right) {
            return left.getStarttime() < right.getStarttime() ? 1 : left.getStarttime() > right.getStarttime() ? -1 : 0;
        }
    };

    public static FragmentLocalPhotoManager getInstance(int position) {
        FragmentLocalPhotoManager pager = new FragmentLocalPhotoManager();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        pager.setArguments(bundle);
        return pager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        mConvertView = inflater.inflate(R.layout.fragment_localphotomanager,
                container, false);
        mContext = getActivity();
        // Created before initView because the adapter is built around this list, and loadData
        // later refills it in place.
        mDatalists = new ArrayList<PhotoInfo>();
        initView();
        loadData();
        return mConvertView;
    }

    /**
     * 加载文件
     */
    private void loadData() {
        new AsyncTask<Void, Void, List<PhotoInfo>>() {
            @Override
            protected List<PhotoInfo> doInBackground(Void... params) {
                Dao<PhotoInfo, Integer> dao = PhotoInfo.getDao();
                List<PhotoInfo> infos = null;
                try {
                    // Query: the current user's rows with status 2, newest time first.
                    infos = dao.queryBuilder().
                    orderBy("time",false).where().eq("uid", GlobalUserInfo.getUserInfo().getUserid())
                            .and().eq("status", 2).query();
                    if (infos != null) {
                        for (int i = 0; i < infos.size(); i++) {
                            PhotoInfo info = infos.get(i);
                            info.setBatch(isBatch);
                            // A photo whose file is missing gets status 3 in memory only, with no
                            // database write; a present file sets the current size, narrowed from
                            // long to int.
                            File file = new File(info.getLocalpath());
                            if (file.exists()) {
                                info.setCurrentsize((int) file.length());
                            } else {
                                info.setStatus(3);
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return infos;
            }

            @Override
            protected void onPostExecute(List<PhotoInfo> videoFileInfos) {
                // Clearing first makes refresh replace the contents; a failed query (null) leaves
                // the list empty, which shows mEmptyView.
                mDatalists.clear();
                if (videoFileInfos != null) {
                    mDatalists.addAll(videoFileInfos);
                }
                mAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mListView = (ExpandableStickyListHeadersListView) mConvertView
                .findViewById(R.id.expendlist);
        mAdapter = new FragmentLocalPhotoManagerAdapter(getActivity(),mDatalists,mListView);
        // The adapter reports taps and check changes back through clickItem and checkItem.
        mAdapter.setOnCloudFilePagerAdapterListener(this);
        mEmptyView = (EmptyView) mConvertView.findViewById(R.id.empty);
        mEmptyView.setImageResource(R.drawable.ic_localvideo_empty);
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(mAdapter);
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

        //主要为fileManagerbatch bottom
        mFileManagerBatchBottom = (FileManagerBatchBottom) mConvertView.findViewById(R.id.fl_batch_bottom);
        mFileManagerBatchBottom.setFileManagerBatchBottomListener(this);
        // The download action is hidden, and onBatchDownload does nothing anyway.
        mFileManagerBatchBottom.setDownloadGone();
        // The bar starts in the mode held by isBatch, which is false for a new fragment.
        mFileManagerBatchBottom.switchBatch(isBatch);

        // The same adapter instance is unregistered in onDestroy; both calls must use it.
        PhotoDownloadUtils.getInstance(mContext).registerListener(mAdapter);
    }

    @Override
    public void batches() {
        Intent intent = new Intent(getActivity(), FileBatchManagerActivity.class);
        intent.putExtra("page", 0);
        startActivity(intent);
    }

    @Override
    public void allselect() {
        // Same toggle as the video list: all selected clears all, otherwise all become selected.
        // Example: 4 photos with none selected gives all 4 selected.
        boolean isAllSelected = true;
        for (int i = 0; i < mDatalists.size(); i++) {
            if (!mDatalists.get(i).isselected()) {
                isAllSelected = false;
                break;
            }
        }
        if (!isAllSelected) {
            isAllSelected = true;
        } else {
            isAllSelected = false;
        }
        for (int i = 0; i < mDatalists.size(); i++) {
            mDatalists.get(i).setIsselected(isAllSelected);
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
        // No click cases are handled; deletion arrives through onBatchDelete instead.
        switch (v.getId()) {
        }
    }

    /**
     * 删除本地文件
     */
    private void deleteLocalFile() {
        // The selection is captured when the dialog opens, so later changes to it do not alter
        // what is deleted.
        final List<PhotoInfo> lists = new ArrayList<>();
        for (int i = 0; i < mDatalists.size(); i++) {
            if (mDatalists.get(i).isselected()) {
                lists.add(mDatalists.get(i));
            }
        }
        if (lists.size() > 0) {
            new MGWarmDialog(getActivity()).setTitle("删除本地图片")
                    .setContent(String.format("确定要删除选定的%d张本地图片吗？", lists.size()))
                    .setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {
                        @Override
                        public void onConfirmClickListener() {
                            FragmentLocalPhotoManager.this.onConfirmClickListener(lists);
                        }

                        @Override
                        public void onCancelClickListener() {
                        }
                    }).show();
        } else {
            ToastUtils.showMsg(mContext, "请先选择要删除的图片");
        }
    }

    private void onConfirmClickListener(List<PhotoInfo> lists) {
        // The list and adapter update first; deleting the files is then handed to
        // PhotoDownloadUtils.
        mDatalists.removeAll(lists);
        mAdapter.notifyDataSetChanged();
        ToastUtils.showMsg(mContext, "删除成功");
        PhotoDownloadUtils.getInstance(mContext).deleteLocal(lists);
    }

    /**
     * 删除本地文件
     *
     * @param lists
     */
    @SuppressWarnings("unused")
    private void deleteLocalFiles(List<VideoFileInfo> lists) {
        // Deletes downloads by file name, then drops equal entries from the list and redraws.
        List<String> files = new ArrayList<String>();
        for (int i = 0; i < lists.size(); i++) {
            files.add(lists.get(i).getFilename());
        }
        FileDownloadUtils.getInstance(mContext).deleteDownload(files);
        mDatalists.removeAll(lists);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter's view map is cleared before it is unregistered and the event subscription
        // ends.
        mAdapter.clearViewMap();
        PhotoDownloadUtils.getInstance(mContext).unRegisterListener(mAdapter);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        if (event.message.equals("event_message_cut_video_photo_success")) {
            PhotoInfo info = (PhotoInfo) event.obj;
            // The adapter itself applies the success for the photo carried by the event.
            mAdapter.downloadSuccess(info);
        }
    }

    @Override
    public void onBatchDelete() {
        deleteLocalFile();
    }

    @Override
    public void onBatchDownload() {
        //do nothing
    }

    @Override
    public void onEdit() {
        // The new mode is the opposite of the first item's flag. With an empty list isBatch stays
        // as it was, and the bottom bar is just switched to that state again.
        if (mDatalists.size() > 0) {
            isBatch = !mDatalists.get(0).isBatch();
        }
        for (int i = 0; i < mDatalists.size(); i++) {
            mDatalists.get(i).setBatch(isBatch);
            // Leaving batch mode clears every selection, so a later batch session starts with
            // none.
            if (!isBatch) {
                mDatalists.get(i).setIsselected(false);
            }
        }
        mFileManagerBatchBottom.switchBatch(isBatch);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void checkItem() {
        // Example: 10 photos with 3 checked sets the bar's count to 3.
        int num = 0;
        for(int i=0;i<mDatalists.size();i++){
            if(mDatalists.get(i).isselected()){
                num++;
            }
        }
        mFileManagerBatchBottom.setCheckTotalNum(num);
    }

    @Override
    public void clickItem(int position) {
        // Blank entries are left out of the browser list, so the index is recomputed within the
        // filtered list by srcPath. Example: [blank, A, B] with B tapped at position 2 gives infos
        // [A, B] and index 1. If nothing matches, the index stays 0.
        PhotoInfo info = mDatalists.get(position);
        ArrayList<PhotoInfo> infos = new ArrayList<>();
        int index = 0;
        for (int i = 0; i < mDatalists.size(); i++) {
            PhotoInfo temp = mDatalists.get(i);
            if(!temp.isBlank()){
                infos.add(temp);
                if (temp.getSrcPath().equals(info.getSrcPath()))
                    index = infos.size()-1;
            }
        }
        Intent intent = new Intent(mContext,PictureBrowsersActivity.class);
        intent.putParcelableArrayListExtra("infos",infos);
        intent.putExtra("index",index);
        startActivity(intent);
    }
}
