/*
 * Shows the photos held on the car-side device in a paged sticky-header list, and lets the user
 * refresh, load more pages, pick photos in batch mode, delete them on the server and queue them
 * for download. Loading starts in firstRefresh, which checks the car Wi-Fi connection. onRefresh
 * and onFooterViewRefresh then call executeRequest with an offset, and CloudPhotoListener parses
 * the reply into mDatalists, a list the adapter shares. mReqType works as a single-request gate:
 * it is set to first, pull or scroll before a request, and the response handlers set it back to
 * idle. Selection and batch flags live on each PhotoInfo, and the batch methods count them by
 * scanning the list. EventBus is registered in onCreate and unregistered in onDestroy, and a Wi-Fi
 * connect event restarts the load.
 */
package com.prilalio.cartools.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.activity.BaseActivity;
import com.prilalio.cartools.activity.PictureBrowsersActivity;
import com.prilalio.cartools.adapter.FragmentCloudPhotoManagerAdapter;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.MyVolley;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.PhotoInfo;
import com.prilalio.cartools.download.PhotoDownloadUtils;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.FileUtils;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.util.WifiUtils;
import com.prilalio.cartools.widget.CustomActionBarFileManager;
import com.prilalio.cartools.widget.EmptyView;
import com.prilalio.cartools.widget.FileManagerBatchBottom;
import com.prilalio.cartools.widget.FooterView;
import com.prilalio.cartools.widget.MGWarmDialog;
import com.prilalio.cartools.widget.PrilaLioSwipeRefreshLayout;
import com.prilalio.cartools.widget.UnConnectToCarCover;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;

public class FragmentCloudPhotoManager extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, FooterView.OnFooterViewRefreshListener, AbsListView.OnScrollListener, FileManagerBatchBottom.FileManagerBatchBottomListener,
        CustomActionBarFileManager.EditClickListener, FragmentCloudPhotoManagerAdapter.OnCloudFilePagerAdapterListener {
    /**
     * Photos asked for per request; the offset for later pages is worked out in
     * onFooterViewRefresh.
     */
    private final static int PAGE_LIMIT = 10;//每页条数
    /**
     * The same instance is handed to the adapter in initView, so every change here must be
     * followed by notifyDataSetChanged. It may also hold blank placeholder entries (isBlank) that
     * are not server photos.
     */
    private ArrayList<PhotoInfo> mDatalists;
    private Context mContext;
    private ExpandableStickyListHeadersListView mListView;
    private PrilaLioSwipeRefreshLayout mSwipRefreshLayout;
    private LayoutInflater mInflater;
    private FragmentCloudPhotoManagerAdapter mAdapter;
    private FooterView mFooterView;
    /**
     * Batch mode flag, copied onto each newly loaded PhotoInfo and toggled in onEdit.
     */
    private boolean isBatch;
    private UnConnectToCarCover mUnConnectToCarCover;
    private EmptyView mEmptyView;
    private FileManagerBatchBottom mFileManagerBatchBottom;
    private View mConvertView;
    /**
     * onRefresh and the scroll trigger only start a new request when this is idle, and
     * CloudPhotoListener reads it to decide whether to replace the list or append to it.
     */
    private int mReqType = BaseListener.REQ_FIRST;//刷新类型  0为第一次进入加载取 1为下拉刷新 2为上拉刷新  -1为当前没有进行中的请求
    private CloudPhotoListener mCloudPhotoListener;
    /**
     * List requests carry this tag, so onDestroy and the connect event can cancel the ones still
     * pending.
     */
    private String REQ_TAG = FragmentCloudPhotoManager.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so onEvent gets messages for the fragment's
        // whole lifetime.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mConvertView = inflater.inflate(R.layout.fragment_cloudphotomanager, container, false);
        mContext = getActivity();
        mInflater = inflater;
        initView();
        return mConvertView;
    }

    /**
     * Order matters: mDatalists exists before the adapter that wraps it, the adapter is registered
     * with PhotoDownloadUtils so it receives download updates, and firstRefresh runs last, once
     * every view it touches has been found.
     */
    private void initView() {
        mDatalists = new ArrayList<>();
        mSwipRefreshLayout = (PrilaLioSwipeRefreshLayout) mConvertView.findViewById(R.id.swiprefresh);

        mListView = (ExpandableStickyListHeadersListView) mConvertView.findViewById(R.id.expendlist);
        mSwipRefreshLayout.setOnRefreshListener(this);

        mFooterView = (FooterView) mInflater.inflate(R.layout.footerview_layout, null);
        mListView.addFooterView(mFooterView);
        mFooterView.setOnFooterViewRefreshListener(this);
        mEmptyView = (EmptyView) mConvertView.findViewById(R.id.empty);
        mListView.setEmptyView(mEmptyView);
        // The empty view gets the inner list and the refresh layout; setSwipeRefreshAbility is
        // called on it after each successful data change.
        mEmptyView.setListViewAndSwipeRefreshLayout(mListView.getWrappedList(), mSwipRefreshLayout);
        mAdapter = new FragmentCloudPhotoManagerAdapter(mContext, mDatalists, mListView);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mUnConnectToCarCover = (UnConnectToCarCover) mConvertView.findViewById(R.id.unconnecttocar);
        mCloudPhotoListener = new CloudPhotoListener();
        mFileManagerBatchBottom = (FileManagerBatchBottom) mConvertView.findViewById(R.id.fl_batch_bottom);
        mFileManagerBatchBottom.switchBatch(isBatch);
        mFileManagerBatchBottom.setFileManagerBatchBottomListener(this);
        mAdapter.setOnCloudFilePagerAdapterListener(this);
        PhotoDownloadUtils.getInstance(mContext).registerListener(mAdapter);
        firstRefresh();
    }


    /**
     * Loads only when connected to the car's Wi-Fi; otherwise it shows the cover and leaves
     * mReqType as it was. onRefresh is called directly with REQ_FIRST set, so the request starts
     * at offset 0 and its reply replaces the list.
     */
    private void firstRefresh() {
        if (WifiUtils.isConnectToCar(mContext)) {
            mReqType = BaseListener.REQ_FIRST;
            mSwipRefreshLayout.autoRefresh();
            mUnConnectToCarCover.setVisibility(View.GONE);
            onRefresh();
        } else {
            mUnConnectToCarCover.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Swipe callback. If a pull or scroll load is in flight, it only closes the spinner and sends
     * nothing. For example, pulling during a footer load (REQ_SCROLL) leads to refreshClose and no
     * second request.
     */
    @Override
    public void onRefresh() {
        if (mReqType == BaseListener.REQ_FIRST) {
            executeRequest(0);
        } else if (mReqType == BaseListener.REQ_IDLE) {
            mReqType = BaseListener.REQ_PULL;
            executeRequest(0);
        } else {
            mSwipRefreshLayout.refreshClose();
        }
    }

    /**
     * size is the offset, meaning the number of real photos already shown; 0 restarts from the
     * top.
     */
    protected void executeRequest(int size) {
        ApiClient.getPhotoList(REQ_TAG, PAGE_LIMIT, size, mCloudPhotoListener);
    }

    /**
     * Blank placeholders are left out of the offset. Example: 23 entries with 3 blanks give
     * executeRequest(20), which asks for up to 10 photos starting at 20.
     */
    @Override
    public void onFooterViewRefresh() {
        mReqType = BaseListener.REQ_SCROLL;
        int blankcount = 0;
        for (int i = 0; i < mDatalists.size(); i++) {
            if (mDatalists.get(i).isBlank()) {
                blankcount++;
            }
        }

        executeRequest(mDatalists.size() - blankcount);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the tagged list requests stops their responses from being delivered once the
        // fragment is gone.
        MyVolley.getRequestQueue().cancelAll(REQ_TAG);
        mEmptyView.release();
        EventBus.getDefault().unregister(this);
        PhotoDownloadUtils.getInstance(mContext).unRegisterListener(mAdapter);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Load-more fires only when scrolling stops, the last position (the footer is counted,
        // since it was added as a footer view) is visible, and no request is running.
        if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1 && mReqType == BaseListener.REQ_IDLE) {
            mFooterView.refresh();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onBatchDelete() {
        // infos is final and captured by the dialog callback, so the confirmed delete uses the
        // selection as it was when the dialog opened.
        final List<PhotoInfo> infos = new ArrayList<>();
        for (int i = 0; i < mDatalists.size(); i++) {
            PhotoInfo info = mDatalists.get(i);
            if (info.isselected()) {
                infos.add(info);
            }
        }
        if (infos.size() > 0) {
            String content = String.format(getResources().getString(R.string.batch_delete_photo_content),infos.size());

            new MGWarmDialog(getActivity()).setTitle("删除选中图片").setContent(content).setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {
                @Override
                public void onConfirmClickListener() {
                    onConfirmDelete(infos);
                }

                @Override
                public void onCancelClickListener() {

                }
            }).setConfirmText(getResources().getString(R.string.delete)).show();
        } else {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.notify_first_select_photo_for_delete));
        }
    }

    /**
     * Builds an array of {"imageId": id} objects. An entry whose put throws is skipped and the
     * rest are still sent. Local removal waits for a server success in DeletePhotoListener.
     */
    private void onConfirmDelete(List<PhotoInfo> infos) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < infos.size(); i++) {
            PhotoInfo info = infos.get(i);
            JSONObject obj = new JSONObject();
            try {
                obj.put("imageId", info.getImageId());
                array.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ApiClient.deletePhoto(array, new DeletePhotoListener(infos));
    }

    @Override
    public void onBatchDownload() {
        downloadPhoto();
    }

    /**
     * Only selected photos with status 0 are queued, while every selected photo counts toward
     * selectsum. Example: 5 selected, 3 with status 0 gives the mixed message (5 selected, 2
     * already in progress or done, 3 to download). If none of 5 has status 0, a toast is shown and
     * no dialog opens.
     */
    private void downloadPhoto() {
        List<PhotoInfo> lists = new ArrayList<>();
        int sum = 0;
        int selectsum = 0;
        for (int i = 0; i < mDatalists.size(); i++) {
            PhotoInfo info;
            if (mDatalists.get(i).isselected()) {
                info = mDatalists.get(i);
                selectsum++;
                if (info.getStatus() == 0) {
                    lists.add(info);
                    sum++;
                }
            }
        }


        if (selectsum > 0) {
            String content;
            if (sum == selectsum) {
                content = String.format("确定要下载选定的%d张后视镜上的图片吗？", sum);
            } else if (sum > 0) {
                content = String.format("您选中的%d张图片,已经有%d张正在下载或者已经下载，点击下载将为您下载其它的%d张图片",
                        selectsum, selectsum - sum, sum);
            } else {
                ToastUtils.showMsg(mContext, "您选中的图片已经正在下载或者已经下载完成");
                return;
            }

            new MGWarmDialog(getActivity()).setTitle("下载选中图片").setContent(content).setWarmDialogListener(new MGWarmDialog.WarmDialogListener() {
                @Override
                public void onConfirmClickListener() {
                    onConfirmDownload(lists);
                }

                @Override
                public void onCancelClickListener() {

                }
            }).setConfirmText(getResources().getString(R.string.download)).show();

        } else {
            ToastUtils.showMsg(mContext, "请先选择要下载的图片");
        }
    }

    /**
     * Each photo gets a local path of the photo directory plus the file name from srcPath. Status
     * 1 makes a later downloadPhoto skip it. The current user's id is set as uid before the whole
     * list goes to PhotoDownloadUtils.
     */
    private void onConfirmDownload(List<PhotoInfo> lists) {
        ToastUtils.showMsg(mContext,"下载开始，下载完成之后，您可以在本地照片中查看");
        for (int i = 0; i < lists.size(); i++) {
            PhotoInfo info = lists.get(i);
            info.setLocalpath(PhotoInfo.getLocalPath(mContext) + File.separator + FileUtils.getFileName(info.getSrcPath()));
            info.setStatus(1);
            info.setUid(GlobalUserInfo.getUserInfo().getUserid());
        }
        PhotoDownloadUtils.getInstance(mContext).download(lists);
    }

    /**
     * The new mode is the opposite of the first item's flag, not of the field, so items and field
     * end up agreeing. Leaving batch mode clears every selection. On an empty list isBatch keeps
     * its old value, and the bottom bar is switched to it.
     */
    @Override
    public void onEdit() {
        if (mDatalists.size() > 0) {
            isBatch = !mDatalists.get(0).isBatch();
        }
        for (int i = 0; i < mDatalists.size(); i++) {
            mDatalists.get(i).setBatch(isBatch);
            if (!isBatch) {
                mDatalists.get(i).setIsselected(false);
            }
        }
        mFileManagerBatchBottom.switchBatch(isBatch);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Recounts selections from scratch on each check, so the total shown always matches the list.
     */
    @Override
    public void checkItem() {
        int num = 0;
        for (int i = 0; i < mDatalists.size(); i++) {
            if (mDatalists.get(i).isselected()) {
                num++;
            }
        }
        mFileManagerBatchBottom.setCheckTotalNum(num);
    }

    /**
     * Builds the browser list without blanks, and index is the clicked photo's place in that
     * filtered list, matched by srcPath. Example: entries [blank, A, B] with B clicked at position
     * 2 give infos [A, B] and index 1. If several share a srcPath, the last match wins.
     */
    @Override
    public void clickItem(int position) {
        PhotoInfo info = mDatalists.get(position);
        ArrayList<PhotoInfo> infos = new ArrayList<>();
        int index = 0;
        for (int i = 0; i < mDatalists.size(); i++) {
            PhotoInfo temp = mDatalists.get(i);
            if (!temp.isBlank()) {
                infos.add(temp);
                if (temp.getSrcPath().equals(info.getSrcPath())) {
                    index = infos.size() - 1;
                }
            }
        }
        Intent intent = new Intent(mContext, PictureBrowsersActivity.class);
        intent.putParcelableArrayListExtra("infos", infos);
        intent.putExtra("index", index);
        startActivity(intent);
    }

    /**
     * Handles list replies. Failure paths close the spinner and set mReqType to idle so the next
     * refresh or load-more can start.
     */
    private class CloudPhotoListener extends BaseListener {

        @Override
        public void onNoNetWork() {
            mSwipRefreshLayout.refreshClose();
            ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
            mReqType = BaseListener.REQ_IDLE;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mSwipRefreshLayout.refreshClose();
            ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
            mReqType = BaseListener.REQ_IDLE;
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // A reply missing error or reason throws here and lands in the catch block, which
                // closes the spinner and resets the state.
                int error = response.getInt("error");
                response.getString("reason");
                // Only error 0 updates the list. Other codes close the spinner and return to idle.
                switch (error) {
                    case 0:  //请求成功
                        JSONObject result = response.getJSONObject("result");
                        result.getInt("count");
                        String imageList = result.getJSONArray("imageList").toString();
                        // fastjson maps the imageList array onto PhotoInfo. New items get the
                        // current batch flag so they render like the entries already shown.
                        List<PhotoInfo> infos = JSON.parseArray(imageList, PhotoInfo.class);
                        for (int i = 0; i < infos.size(); i++) {
                            PhotoInfo info = infos.get(i);
                            info.setBatch(isBatch);
                        }
                        // Download status from local records is merged into the new items before
                        // they reach the list.
                        PhotoDownloadUtils.getInstance(mContext).compareDownloadStatus(infos);
                        mSwipRefreshLayout.refreshClose();
                        // First and pull loads clear and replace the list, while scroll loads
                        // append. An empty scroll page is passed to the footer as
                        // refreshSuccess(false).
                        if (mReqType == BaseListener.REQ_FIRST) {
                            mDatalists.clear();
                            addInfos(infos);
                            mFooterView.refreshSuccess(true);
                            mReqType = BaseListener.REQ_IDLE;
                        } else if (mReqType == BaseListener.REQ_PULL) {
                            mDatalists.clear();
                            addInfos(infos);
                            mFooterView.refreshSuccess(true);
                            mReqType = BaseListener.REQ_IDLE;
                        } else if (mReqType == BaseListener.REQ_SCROLL) {
                            addInfos(infos);
                            if (infos.size() > 0) {
                                mFooterView.refreshSuccess(true);
                            } else {
                                mFooterView.refreshSuccess(false);
                            }
                            mReqType = BaseListener.REQ_IDLE;
                        }
                        // Runs after any successful load so the empty view can re-evaluate the
                        // swipe state against the new contents.
                        mEmptyView.setSwipeRefreshAbility();
                        break;
                    default:
                        mSwipRefreshLayout.refreshClose();
                        mReqType = BaseListener.REQ_IDLE;
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                mSwipRefreshLayout.refreshClose();
                mReqType = BaseListener.REQ_IDLE;
            }
        }

        @Override
        public void onReqStart() {

        }
    }

    /**
     * Appends and notifies the adapter; callers that replace the list clear mDatalists first.
     */
    private void addInfos(List<PhotoInfo> infos) {
        mDatalists.addAll(infos);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * EventBus监听事件 连接成功事件
     *
     * @param messageEvent
     */
    @Subscribe
    public void onEvent(MessageEvent messageEvent) {
        // Pending list requests are cancelled before reloading, so a stale reply cannot land after
        // firstRefresh has reset mReqType to REQ_FIRST.
        if (messageEvent.message.equals("event_message_connect_wifi_success")) {
            MyVolley.getRequestQueue().cancelAll(REQ_TAG);
            firstRefresh();
        }
    }

    /**
     * Holds the exact entries the user confirmed; they are removed from the shared list and from
     * download records only on success.
     */
    private class DeletePhotoListener extends BaseListener {
        private List<PhotoInfo> mInfos;


        public DeletePhotoListener(List<PhotoInfo> infos) {
            this.mInfos = infos;
        }

        /**
         * The progress dialog belongs to the hosting BaseActivity; it is shown in onReqStart and
         * dismissed in each outcome, so the host must be a BaseActivity.
         */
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
                    case 0:  //请求成功
                        // Only a zero error code changes local state: the entries leave the list,
                        // the adapter and empty view refresh, and their download records are
                        // deleted.
                        mDatalists.removeAll(mInfos);
                        mAdapter.notifyDataSetChanged();
                        mEmptyView.setSwipeRefreshAbility();
                        ((BaseActivity) getActivity()).mProgressDialog.dismiss();
                        PhotoDownloadUtils.getInstance(mContext).deleteDownload(mInfos);
                        ToastUtils.showMsg(mContext, getResources().getString(R.string.delete_success));
                        break;
                    default:
                        // For a nonzero code, the server's reason text is shown as the toast.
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

        /**
         * Shows the host activity's progress dialog with a deleting message while the request
         * runs.
         */
        @Override
        public void onReqStart() {
            ((BaseActivity) getActivity()).mProgressDialog.setMessage("删除中...");
            ((BaseActivity) getActivity()).mProgressDialog.show();
        }
    }

}
