/*
 * Shows a pageable list of square video posts and handles the actions on them. Pages come from
 * ApiClient.getSquareList into mDataInfos, which the adapter renders. The first load,
 * pull-to-refresh, reaching the list bottom and the refresh-main-pagers event all go through
 * executeRequest. mReqType marks the request in flight, and SquareListListener sets it back to
 * idle when it finishes. Comment, zan and share taps from the adapter go to MainActivity's shared
 * comment input, to ZanListener or to SharePopupWindow, and each result updates a single row.
 * Playback stops when the playing row scrolls out, the pager leaves this page, or the fragment
 * pauses.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.activity.BaseActivity;
import com.prilalio.cartools.activity.MainActivity;
import com.prilalio.cartools.activity.SquareDetailsActivity;
import com.prilalio.cartools.adapter.FragmentSquareAdapter;
import com.prilalio.cartools.adapter.FragmentSquareAdapterBk;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.SquareInfo;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.tools.SquareShareVideoTools;
import com.prilalio.cartools.util.GlobalLog;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.util.Tools;
import com.prilalio.cartools.widget.CustomActionBar;
import com.prilalio.cartools.widget.EmptyView;
import com.prilalio.cartools.widget.FooterView;
import com.prilalio.cartools.widget.MGCommentInputModelRelativeLayout;
import com.prilalio.cartools.widget.MGProgressDialog;
import com.prilalio.cartools.widget.PrilaLioSwipeRefreshLayout;
import com.prilalio.cartools.widget.SharePopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoViewOldFullScreen;

/**
 * The adapter, footer, input model, popup, list and video view all call back into this one object
 * through these interfaces.
 */
public class FragmentSquareBk extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        FooterView.OnFooterViewRefreshListener, AbsListView.OnScrollListener, FragmentPagerChangedListener,
        IjkVideoViewOldFullScreen.FullScreenListener, AdapterView.OnItemClickListener,
        FragmentSquareAdapterBk.OnSquareAdapterListener, MGCommentInputModelRelativeLayout.OnCommentInputListener,
        SharePopupWindow.SharePopupClickListener {
    private static final String TAG = FragmentSquareBk.class.getSimpleName();

    /**
     * Sent as the limit with every list request, alongside the OFFSET page counter.
     */
    private static final int LIMIT = 10;
    /**
     * These request kinds are stored in mReqType, and BaseListener.REQ_IDLE means no list request
     * is pending. Both refresh kinds get the same handling, but only the automatic first load
     * calls autoRefresh to show the spinner.
     */
    private static final int REQTYPE_REFRESH = 0;
    private static final int REQTYPE_DRAGREFRESH = 1;
    private static final int REQTYPE_FOOTERVIEWREFRESH = 2;

    /**
     * Pager index read from the arguments; onFragmentPagerChangedListener compares it with the
     * main pager position to tell when this page is leaving view.
     */
    private int mPosition;

    private Context mContext;
    private View mConvertView;
    private ListView mListView;
    private CustomActionBar mCustomActionBar;
    private PrilaLioSwipeRefreshLayout mSwipeRefreshLayout;
    private FooterView mFooterView;
    private EmptyView mEmptyView;
    private FragmentSquareAdapterBk mAdapter;
    /**
     * firstRequest, onRefresh and the bottom-of-list check start a load only while this is
     * REQ_IDLE.
     */
    private int mReqType = BaseListener.REQ_IDLE;
    /**
     * Page counter. Refresh kinds reset it to 1, and each footer load raises it by one. It drops
     * back when that load fails or returns no data, so a retry asks for the same page. Example:
     * pages 1 and 2 are shown, a footer load sets 3, failure returns it to 2, and the next footer
     * load asks for 3 again.
     */
    private int OFFSET = 1;
    /**
     * The adapter gets this list by reference, so a change here shows only after a notify or
     * update call on the adapter.
     */
    private List<SquareInfo> mDataInfos;
    private int mOrderType = SquareInfo.ORDER_TIME;
    private MGProgressDialog mProgressDialog;

    private CommentListener mCommentListener;
    private ZanListener mZanListener;

    //分享
    private SharePopupWindow mSharePopupWindow;

    /**
     * Row chosen in onShare; onShareClick reads it later, when the popup reports a choice.
     */
    private int mSharePosition;

    //评论输入框
    private MGCommentInputModelRelativeLayout mCommentInputModel;

    //软件盘相关
    private InputMethodManager mIMM;//软键盘
    /**
     * Flipped on each comment reply in step with toggleSoftInput, and forced to false in
     * onHideSoftInput.
     */
    private boolean mIsSoftInputShow;

    //输入框顶端Y坐标
    private int mInputViewY;
    /**
     * initView creates one listener per request kind, and each is reused for every call, so
     * per-request data lives in the listeners' fields.
     */
    private SquareListListener mSquareListListener;

    /**
     * Stores the pager index in the arguments so onCreate can read it back, including when the
     * system recreates the fragment.
     */
    public static FragmentSquareBk getInstance(int position) {
        FragmentSquareBk f = new FragmentSquareBk();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPosition = getArguments().getInt("position");
        // Registered here and unregistered in onDestroy, so events arrive for the whole fragment
        // lifetime, not only while the view exists.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mConvertView = inflater.inflate(R.layout.fragment_square, container, false);

        initView();

        return mConvertView;
    }

    private void initView() {
        mContext = getActivity().getApplicationContext();
        // The progress dialog and the comment input belong to the host activity. These casts
        // require the host to be a BaseActivity and, for the input, a MainActivity.
        mProgressDialog = ((BaseActivity) getActivity()).mProgressDialog;
        mDataInfos = new ArrayList<>();
        mCustomActionBar = (CustomActionBar) mConvertView.findViewById(R.id.customactionbar);
        mCustomActionBar.setTitle(getResources().getString(R.string.square));

        mSwipeRefreshLayout = (PrilaLioSwipeRefreshLayout) mConvertView.findViewById(R.id.swiprefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mFooterView = (FooterView) LayoutInflater.from(getActivity()).inflate(R.layout.footerview_layout, null);
        mFooterView.setOnFooterViewRefreshListener(this);
        mFooterView.setBackgroundColor(getResources().getColor(R.color.white));

        mEmptyView = (EmptyView) mConvertView.findViewById(R.id.empty);
        mEmptyView.setImageResource(R.drawable.ic_fragment_square_emptyview);

        mListView = (ListView) mConvertView.findViewById(R.id.listview);
        // Two footers are added: the load-more view and a blank view below it. Both count in
        // getCount, so the bottom check in onScrollStateChanged fires only when the blank footer
        // is the last visible row.
        mListView.addFooterView(mFooterView);
        mListView.addFooterView(LayoutInflater.from(mContext).inflate(R.layout.blank_layout2, null));
        mAdapter = new FragmentSquareAdapterBk(getActivity(), this, mListView,mDataInfos);
        mAdapter.setOnCommentReplyListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(mEmptyView);
        mListView.setOnScrollListener(this);
        mSwipeRefreshLayout.setListViewAndSwipeRefreshLayout(mListView);
        mListView.setOnItemClickListener(this);
        mFooterView.reSet();

        //评论输入框
        mCommentInputModel = ((MainActivity) getActivity()).mCommentInputModel;
        mCommentInputModel.setOnCommentInputListener(this);

        //分享
        mSharePopupWindow = new SharePopupWindow(mContext);
        mSharePopupWindow.setSharePopupClickListener(this);

        mIMM = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        //请求Listener
        mSquareListListener = new SquareListListener();
        mCommentListener = new CommentListener();
        mZanListener = new ZanListener();

        firstRequest();

        //数值是输入框顶端Y坐标
        mInputViewY = Tools.getScreenHeight(mContext)
                - mContext.getResources().getDimensionPixelOffset(R.dimen.softinput_height)
                - Tools.getStatusBarHeight(mContext)
                - Tools.dip2px(mContext, 50.0F)
                - mContext.getResources().getDimensionPixelOffset(R.dimen.custom_actionbar_height);
    }

    /**
     * Starts the initial or event-driven load and shows the refresh spinner programmatically. A
     * call made while another load is pending is dropped.
     */
    private void firstRequest() {
        if (mReqType == BaseListener.REQ_IDLE) {
            mReqType = REQTYPE_REFRESH;
            mSwipeRefreshLayout.autoRefresh();
            executeRequest();
        }
    }

    @Override
    protected void executeRequest() {
        // Chooses the page from mReqType, which every caller sets first. Refresh kinds go back to
        // page 1, and footer loads take the next page.
        switch (mReqType) {
            case REQTYPE_DRAGREFRESH:
            case REQTYPE_REFRESH:
                OFFSET = 1;
                break;

            case REQTYPE_FOOTERVIEWREFRESH:
                OFFSET++;
                break;
        }

        // The response arrives in SquareListListener, which reads mReqType again to decide between
        // replacing and appending rows.
        ApiClient.getSquareList(OFFSET, LIMIT, mOrderType, mSquareListListener);
    }

    @Override
    public void onRefresh() {
        // A drag made while another load is pending starts no new request.
        if (mReqType == BaseListener.REQ_IDLE) {
            mReqType = REQTYPE_DRAGREFRESH;
            executeRequest();
        }
    }

    @Override
    public void onFooterViewRefresh() {
        // There is no idle check here; onScrollStateChanged checks idle before calling
        // mFooterView.refresh(). Swiping stays disabled until the listener enables it again, which
        // each outcome path does.
        mReqType = REQTYPE_FOOTERVIEWREFRESH;
        mSwipeRefreshLayout.forbiddenSlide(true);
        executeRequest();
    }

    /**
     * 此处监听范围有限：只适应视频在屏幕上可见的情况下
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            // Because getCount includes both footers, this compares against the blank footer's
            // position. The idle check keeps a second page request from starting while one is
            // pending.
            if (absListView.getLastVisiblePosition() == (absListView.getCount() - 1) && mReqType == BaseListener.REQ_IDLE) {
                // 滚动到底部
                mFooterView.refresh();
            }

            adjustVideoViewStatus();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Also runs on every scroll callback, not only at idle, so the playing row stops as soon
        // as it leaves the visible range.
        adjustVideoViewStatus();
    }

    /**
     * 可见性判断
     */
    private void adjustVideoViewStatus() {
        if (mAdapter != null) {
            int firstvisibleposition = mListView.getFirstVisiblePosition();
            int lastvisibaleposition = mListView.getLastVisiblePosition();

            // The adapter's playing position is compared with the visible span. Example: with rows
            // 3..7 visible, a video playing at 9 is stopped, while one at 5 keeps playing.
            if (mAdapter.getCurrentPosition() < firstvisibleposition || mAdapter.getCurrentPosition() > lastvisibaleposition) {
                mAdapter.stopVideoView();
            }
        }
    }

    @Override
    public void onFragmentPagerChangedListener(int mainposition, int yinjiposition, int eventposition) {
        // Only the main pager index matters here; the other two positions are ignored.
        if (mainposition != mPosition) {
            if (mAdapter != null) {
                mAdapter.stopVideoView();
            }
        }
    }

    @Override
    public void onPause() {
        //暂停视频播放
        mAdapter.stopVideoView();
        super.onPause();
    }

    //横纵屏回调
    @Override
    public void onExpend() {
        // onExpend shows the action bar and switches the adapter to its vertical layout, and
        // onShrik does the reverse. The bar is changed only when the host is MainActivity.
        if (getActivity() instanceof MainActivity)
            mCustomActionBar.setVisibility(View.VISIBLE);
        mAdapter.adjustForVerticalScreen();
    }

    @Override
    public void onShrik() {
        if (getActivity() instanceof MainActivity)
            mCustomActionBar.setVisibility(View.GONE);
        mAdapter.adjustForHorizontalScreen();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Footers report INVALID_ROW_ID and are skipped. For data rows, the id is used directly as
        // the index into mDataInfos, so the adapter's item ids must match list positions.
        if (id != AdapterView.INVALID_ROW_ID) {
            //是否先处理输入框
            if (!hideSoftInput()) {
                SquareInfo info = mDataInfos.get((int) id);
                Intent intent = new Intent(mContext, SquareDetailsActivity.class);
                intent.putExtra("info", info);
                startActivity(intent);
            }
        }
    }


    /**
     * 评论输入框：注册了回调接口
     *
     * @return 是否还需要处理点击事件
     */
    public boolean hideSoftInput() {
        // Delegates to the shared input model. onItemClick opens details only when this returns
        // false, while onShare and onZan call it first and ignore the result.
        return mCommentInputModel.hideSoftInput();
    }


    @Override
    public void onCommentReply(SquareInfo.CommentTempInfo info, View v) {
        // When not logged in, only a toast is shown. Otherwise the bottom menu is hidden, the
        // shared input opens for this comment, and the keyboard is toggled.
        if (!GlobalUserInfo.islogin()) {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.unlogin));
        } else {
            //弹出EditText
            //隐藏tabBar
            ((MainActivity) getActivity()).hideBottomMenu();
            //显示
            mCommentInputModel.showSoftInput(info);
            //显示软键盘
            mIsSoftInputShow = !mIsSoftInputShow;
            // toggleSoftInput flips the keyboard state rather than forcing it open, which is why
            // mIsSoftInputShow is flipped in step with it.
            mIMM.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

            if (mIsSoftInputShow) {
                // The list is repositioned only when the flag says the keyboard is now open. Both
                // the 600 ms and the 900 ms runs place the row, and the later one gives the layout
                // more time to settle around the keyboard.
                selectCommentItem(info, v, 600);

                //记住要重新布局
                selectCommentItem(info, v, 900);
            }
        }
    }

    @Override
    public void onComment(int position) {
    }

    @Override
    public void onShare(int position) {
        // Closes any open comment input, then shows the popup over the fragment's root view.
        hideSoftInput();
        mSharePosition = position;
        mSharePopupWindow.showAtLocation(mConvertView);
    }

    @Override
    public void onZan(int position) {
        if (!GlobalUserInfo.islogin()) {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.unlogin));
        } else {
            hideSoftInput();
            // The row position is stored on the single ZanListener before the request, so the
            // response updates that row.
            mZanListener.setPosition(position);
            ApiClient.zanSquare(mDataInfos.get(position).getVedioid(), mZanListener);
        }
    }

    /**
     * 定位评论
     */
    private void selectCommentItem(final SquareInfo.CommentTempInfo info, final View v, long delaytime) {
        // Runs later on the UI thread, so the row's child views and the list resized for the
        // keyboard have been measured.
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                //保证该位置的布局能拿到
                int position = info.getPosition() - mListView.getFirstVisiblePosition();
                View itemview = mListView.getChildAt(position);
                FragmentSquareAdapter.ViewHolder holder = (FragmentSquareAdapter.ViewHolder) itemview.getTag();
                if (holder != null) {
                    // The three Y values plus v's height are taken as the distance from the row
                    // top to v's bottom. Subtracting that from mInputViewY gives the row top that
                    // puts v's bottom at the input's top edge. mInputViewY is screen height minus
                    // soft-input height, status bar, 50 dp and action bar, e.g.
                    // 1920-600-60-150-144 = 966 px; with a 400 px sum, top = 566.
                    int top = mInputViewY - (int) (holder.bottommodule.getY() + holder.commentlayout.getY() + v.getY() + v.getMeasuredHeight());
                    mListView.setSelectionFromTop(info.getPosition(), top);
                    mListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Updates the swipe layout's state for the list after the jump has
                            // been applied.
                            mSwipeRefreshLayout.setSwipeRefreshAbility(mListView);
                        }
                    },100);
                }
            }
        }, delaytime);
    }

    @Override
    public void onHideSoftInput() {
        // Closes the keyboard using the focused view's window token, restores the bottom menu, and
        // clears the flag so the next reply opens the keyboard again.
        mIMM.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        ((MainActivity) getActivity()).showBottomMenu();
        mIsSoftInputShow = false;
    }

    @Override
    public void onCommentSubmit(SquareInfo.CommentTempInfo info, String commentstr) {
        // The text is stored on the temp info before the request, because CommentListener builds
        // the local Comment from that info on success.
        info.setComment(commentstr);
        mCommentListener.setCommentTempInfo(info);
        ApiClient.commentSquare(info.getVedioid(), info.getReplycommentid(), commentstr, mCommentListener);
    }

    @Override
    public void onShareClick(int type, int scene) {
        // mSharePosition was set by onShare; the popup supplies the chosen type and scene.
        SquareInfo info = mDataInfos.get(mSharePosition);
        SquareShareVideoTools.shareVideo(info,getActivity(),type,scene);
    }

    public boolean onKeyDown(){
        // Returns true when a full-screen video was shrunk, meaning the key was consumed.
        // Returning false leaves the key to the activity.
        if (mAdapter.mVideoView != null && mAdapter.mVideoView.isFullScreen()){
            mAdapter.onShrik();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Releases the adapter's player and ends the EventBus registration made in onCreate.
        mAdapter.release();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        // Handles three messages: a comment made on the details screen, a request to reload the
        // main pagers, and a zan made on the details screen. Rows are matched by video id, and
        // only the first match is updated.
        if (event.message.equals("event_message_square_detail_comment_success")) {
            SquareInfo.SquareDetailCommentTempInfo info = (SquareInfo.SquareDetailCommentTempInfo) event.obj;
            for (int i = 0; i < mDataInfos.size(); i++) {
                if (mDataInfos.get(i).getVedioid() == info.getVodeoid()) {
                    if (mDataInfos.get(i).getCommentlist() == null)
                        mDataInfos.get(i).setCommentlist(new ArrayList<SquareInfo.Comment>());
                    // New comments go to the front of the list, the same order CommentListener
                    // uses for its local insert.
                    mDataInfos.get(i).getCommentlist().add(0, info.getComment());
                    mAdapter.updateComment(i);
                    break;
                }
            }
        } else if (event.message.equals("event_message_refresh_main_pagers")) {
            // Goes through firstRequest, so nothing happens while a load is pending.
            firstRequest();
        } else if (event.message.equals("event_message_square_detail_zan_success")) {
            int id = (int) event.obj;
            for (int i = 0; i < mDataInfos.size(); i++) {
                if (mDataInfos.get(i).getVedioid() == id) {
                    mAdapter.updateZan(i);
                    break;
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    ///   listener
    /////////////////////////////////////////////////////////////////////////////////

    private class SquareListListener extends BaseListener {
        @Override
        public void onNoNetWork() {
            // requestFailed reads mReqType, so it must run before the reset to idle below.
            requestFailed();
            ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
            mReqType = BaseListener.REQ_IDLE;
        }

        /**
         * Undoes the pending request's UI. Refresh kinds close the spinner. A footer load rolls
         * OFFSET back, enables swiping again and marks the footer as failed.
         */
        public void requestFailed() {
            switch (mReqType) {
                case REQTYPE_DRAGREFRESH:
                case REQTYPE_REFRESH:
                    mSwipeRefreshLayout.refreshClose();
                    break;
                case REQTYPE_FOOTERVIEWREFRESH:
                    OFFSET--;
                    mSwipeRefreshLayout.forbiddenSlide(false);
                    mFooterView.refreshFailed();
                    break;
            }
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            requestFailed();
            ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
            mReqType = BaseListener.REQ_IDLE;
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                // An error value of 0 carries data and 1 is treated as no data. Any other value,
                // or a JSON parse error, takes the onErrorResponse path, which also resets
                // mReqType.
                int ret = jsonObject.getInt("error");
                switch (ret) {
                    case 0:
                        JSONObject result = jsonObject.getJSONObject("result");
                        // A missing total throws JSONException, which sends the whole response to
                        // the error path.
                        result.getInt("total");
                        List<SquareInfo> infos = JSON.parseArray(result.getJSONArray("vediolist").toString(),
                                SquareInfo.class);
                        // Refresh kinds clear the list and then fall through into the footer case,
                        // so both share the append, notify, footer and swipe steps. Example: a
                        // refresh with 10 rows shown and 10 returned leaves 10 rows; a footer load
                        // leaves 20.
                        switch (mReqType) {
                            case REQTYPE_DRAGREFRESH:
                            case REQTYPE_REFRESH:
                                mSwipeRefreshLayout.refreshClose();
                                mDataInfos.clear();
                            case REQTYPE_FOOTERVIEWREFRESH:
                                mDataInfos.addAll(infos);
                                mFooterView.refreshSuccess(true);
                                mAdapter.notifyDataSetChanged();
                                mSwipeRefreshLayout.forbiddenSlide(false);
                                break;
                        }
                        // mReqType == BaseListener.REQ_IDLE means idle. Every finished path resets it, or a later
                        // refresh, drag or footer load would be ignored.
                        mReqType = BaseListener.REQ_IDLE;

                        break;
                    case 1:
                        switch (mReqType) {
                            case REQTYPE_DRAGREFRESH:
                            case REQTYPE_REFRESH:
                                mSwipeRefreshLayout.refreshClose();
                                mDataInfos.clear();
                                // A refresh with no data empties the list, so the ListView shows
                                // mEmptyView. A footer load with no data keeps the rows and undoes
                                // the page increment.
                                mFooterView.setNoData("");
                                mAdapter.notifyDataSetChanged();
                                break;
                            case REQTYPE_FOOTERVIEWREFRESH:
                                OFFSET--;
                                mFooterView.refreshSuccess(false);
                                mSwipeRefreshLayout.forbiddenSlide(false);
                                break;
                        }
                        mReqType = BaseListener.REQ_IDLE;
                        break;
                    default:
                        onErrorResponse(new VolleyError());
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onErrorResponse(new VolleyError());
            }
        }

        @Override
        public void onReqStart() {
        }
    }


    private class CommentListener extends BaseListener {
        /**
         * Set by onCommentSubmit before each request; read on success for the row position and the
         * comment fields.
         */
        private SquareInfo.CommentTempInfo mCommentTempInfo;

        public void setCommentTempInfo(SquareInfo.CommentTempInfo info) {
            mCommentTempInfo = info;
        }

        @Override
        public void onNoNetWork() {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
            mProgressDialog.dismiss();
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
            mProgressDialog.dismiss();
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                GlobalLog.V(TAG, jsonObject.toString());
                int error = jsonObject.getInt("error");
                switch (error) {
                    case 0:
                        //获取评论ID
                        int commentid = jsonObject.getInt("result");
                        SquareInfo.Comment comment = new SquareInfo.Comment(commentid, mCommentTempInfo);
                        SquareInfo squareinfo = mDataInfos.get(mCommentTempInfo.getPosition());
                        if (squareinfo.getCommentlist() == null)
                            squareinfo.setCommentlist(new ArrayList<SquareInfo.Comment>());
                        squareinfo.getCommentlist().add(0, comment);

                        mProgressDialog.dismiss();
                        ToastUtils.showMsg(mContext, getResources().getString(R.string.comment_square_success));
                        mAdapter.updateComment(mCommentTempInfo.getPosition());
                        break;
                    default:
                        onErrorResponse(new VolleyError());
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onErrorResponse(new VolleyError());
            }
        }

        @Override
        public void onReqStart() {
            // The dialog shown at request start is dismissed on every outcome: success, no
            // network, error response, and a non-zero error or bad JSON through onErrorResponse.
            mProgressDialog.show();
            mProgressDialog.setMessage(getResources().getString(R.string.uploading));
        }
    }

    private class ZanListener extends BaseListener {
        /**
         * Row of the latest zan request; a later onZan before the response arrives overwrites it.
         */
        private int position;

        public void setPosition(int pos) {
            position = pos;
        }

        @Override
        public void onNoNetWork() {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
            mProgressDialog.dismiss();
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
            mProgressDialog.dismiss();
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                int error = jsonObject.getInt("error");
                switch (error) {
                    case 0:
                        mProgressDialog.dismiss();
                        ToastUtils.showMsg(mContext, getResources().getString(R.string.zan_square_success));
                        // On success only the stored row is redrawn; mDataInfos itself is not
                        // changed here.
                        mAdapter.updateZan(position);
                        break;
                    default:
                        onErrorResponse(new VolleyError());
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onErrorResponse(new VolleyError());
            }
        }

        @Override
        public void onReqStart() {
            mProgressDialog.show();
            mProgressDialog.setMessage(getResources().getString(R.string.uploading));
        }
    }

}
