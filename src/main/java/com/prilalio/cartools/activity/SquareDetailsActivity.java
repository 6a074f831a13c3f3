/*
 * Shows one square video post and its comments: the post's details fill a list header, and
 * comments load a page at a time into the ListView below it. The post comes in as the parcelable
 * "info" extra, and onCreate clears its embedded comments before building the views and sending
 * the first page request. Refresh, footer load-more and scroll-to-end all set mReqType and call
 * executeRequest. CommentListListener reads mReqType when the reply arrives to decide whether to
 * replace or append rows, then sets it back to -1. Separate listeners post a comment, like the
 * post and count a play; each updates the header counts and posts an EventBus message carrying the
 * video id.
 */
package com.prilalio.cartools.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.adapter.FragmentSquareAdapter;
import com.prilalio.cartools.adapter.SquareDetailsAdapter;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.bean.SquareInfo;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.tools.SquareShareVideoTools;
import com.prilalio.cartools.util.ImageUtils;
import com.prilalio.cartools.util.TimeUtils;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.widget.CustomActionBar;
import com.prilalio.cartools.widget.FooterView;
import com.prilalio.cartools.widget.MGCommentInputModelRelativeLayout;
import com.prilalio.cartools.widget.PrilaLioSwipeRefreshLayout;
import com.prilalio.cartools.widget.ReportPopupWindow;
import com.prilalio.cartools.widget.SharePopupWindow;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoViewSimple;

public class SquareDetailsActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        FooterView.OnFooterViewRefreshListener, AbsListView.OnScrollListener,
        CustomActionBar.OnMenuClickListener,
        MGCommentInputModelRelativeLayout.OnCommentInputListener,
        AdapterView.OnItemClickListener, SharePopupWindow.SharePopupClickListener,
        ReportPopupWindow.OnReportPopupClickListener, IjkVideoViewSimple.VideoPlayComptitionListener {
    private static final int LIMIT = 10;//每页显示的条数
    /**
     * 1-based page number of the last page requested. It is reset to 1 for a first load or refresh
     * and goes up by one for load-more. It goes back down by one when a load-more fails or comes
     * back empty, so a retry asks for the same page. Example: pages 1 and 2 are loaded, so the
     * next footer load asks for page 3 with LIMIT 10 rows.
     */
    private int OFFSET = 1;

    private static final int REQ_TYPE_FIRST = 0;//第一次打开列表
    private static final int REQ_TYPE_REFRESH = 1;//下拉刷新
    private static final int REQ_TYPE_FOOTERREFRESH = 2;//footer加载跟多
    /**
     * Kind of page request in flight, or -1 when none. firstRequest, onRefresh and the scroll
     * trigger start a request only at -1, and every CommentListListener outcome sets it back to
     * -1.
     */
    private int mReqType = -1;//-1为没有网络请求

    private PrilaLioSwipeRefreshLayout mSwipeRefreshLayout;
    private FooterView mFooterView;
    private ListView mListView;
    /**
     * Post read from the intent; its comment, like and view counts are edited in place as requests
     * succeed.
     */
    private SquareInfo mSquareInfo;
    private ReportPopupWindow mReportPopupWindow;
    private SquareDetailsAdapter mAdapter;
    /**
     * Backing list shared with mAdapter; each change is followed by notifyDataSetChanged.
     */
    private List<SquareInfo.Comment> mDataInfos;
    private MGCommentInputModelRelativeLayout mCommentInputModel;
    private InputMethodManager mIMM;
    private SharePopupWindow mSharePopupWindow;
    private View mHeaderView;
    /**
     * Holder built over the header view so the header's widgets are reached through the same
     * fields the square list uses.
     */
    private FragmentSquareAdapter.ViewHolder mHeaderViewHolder;
    private View mRootView;
    /**
     * One player instance, created here and moved into the header's video container when play is
     * pressed.
     */
    private IjkVideoViewSimple mVideoView;
    private DisplayImageOptions mOptions;
    private DisplayImageOptions mFaceOptions;
    /**
     * These listeners are created once and reused for every request of their kind.
     */
    private CommentListener mCommentListener;
    private ZanListener mZanListener;
    private CommentListListener mCommentListListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_square_details);
        // The "info" extra must be present, because the next line calls a method on it.
        mSquareInfo = getIntent().getParcelableExtra("info");
        // Comments carried with the post are discarded; the list is filled only by the paged
        // requests.
        mSquareInfo.setCommentlist(new ArrayList<SquareInfo.Comment>());//清空列表
        initView();
    }


    /**
     * 初始化
     */
    private void initView() {
        mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setTitle(getResources().getString(R.string.square_context_detail));
        mCustomActionBar.setHomeButtonEnabled(true);
        // Adds the report icon whose id onMenuClick matches to open the report popup.
        mCustomActionBar.addCustomActionBarImageMenu(R.id.square_report, R.drawable.ic_square_details_report);

        mDataInfos = new ArrayList();
        mIMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mSharePopupWindow = new SharePopupWindow(mContext);
        mSharePopupWindow.setSharePopupClickListener(this);
        mReportPopupWindow = new ReportPopupWindow(mContext);
        mReportPopupWindow.setOnReportPopupClickListener(this);
        mRootView = findViewById(R.id.ll_rootview);
        mCommentInputModel = (MGCommentInputModelRelativeLayout) findViewById(R.id.rl_submit_modle);
        mCommentInputModel.setVisibility(View.VISIBLE);
        mCommentInputModel.setShowable();
        mCommentInputModel.setOnCommentInputListener(this);
        // The input box first targets the post itself; onItemClick and onClick later swap in other
        // targets.
        SquareInfo.CommentTempInfo mCommentTempInfo = new SquareInfo.CommentTempInfo(mSquareInfo.getVedioid());
        mCommentInputModel.setCommentTempInfo(mCommentTempInfo);
        mSwipeRefreshLayout = (PrilaLioSwipeRefreshLayout) findViewById(R.id.swiprefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mFooterView = (FooterView) (LayoutInflater.from(mContext)
                .inflate(R.layout.footerview_layout, null));
        mFooterView.setOnFooterViewRefreshListener(this);
        mFooterView.setBackgroundColor(getResources().getColor(R.color.white));
        mListView = (ListView) findViewById(R.id.listview);
        // Added in this order, the load-more footer sits above the blank spacer, so the last list
        // row is the spacer.
        mListView.addFooterView(mFooterView);//底部刷新view
        mListView.addFooterView(LayoutInflater.from(mContext)
                .inflate(R.layout.blank_layout, null));//增加一个空白布局
        mListView.setOnScrollListener(this);

        mVideoView = new IjkVideoViewSimple(this);
        mVideoView.setVideoPlayComptitionListener(this);

        mHeaderView = (LayoutInflater.from(this).inflate(R.layout.square_details_headerview_layout, null));
        mHeaderView.findViewById(R.id.tv_comment_more).setVisibility(View.GONE);
        mHeaderView.findViewById(R.id.ll_comment_layout).setVisibility(View.GONE);
        // The header is added before setAdapter, since older platforms reject addHeaderView once
        // an adapter is set.
        mListView.addHeaderView(mHeaderView);

        mListView.setOnItemClickListener(this);
        initHeaderView();
        mAdapter = new SquareDetailsAdapter(mContext, mDataInfos, mListView);
        mListView.setAdapter(mAdapter);
        mSwipeRefreshLayout.setListViewAndSwipeRefreshLayout(mListView);
        mFooterView.reSet();
        mCommentListener = new CommentListener();
        mZanListener = new ZanListener();
        mCommentListListener = new CommentListListener();
        // Starts loading page 1 as soon as the views are ready.
        firstRequest();
    }

    /**
     * 初始化头部
     */
    private void initHeaderView() {
        mHeaderViewHolder = new FragmentSquareAdapter.ViewHolder(mHeaderView);
        mFaceOptions = ImageUtils.getRoundOptions(mContext.getResources()
                .getDimensionPixelOffset(R.dimen.fragment_square_list_item_face_size));
        mOptions = ImageUtils.getOptions();
        mHeaderViewHolder.nickname.setText(mSquareInfo.getUsername());
        // TextUtils.isEmpty also covers null, so a missing description hides the title row instead
        // of leaving a blank line.
        if (TextUtils.isEmpty(mSquareInfo.getVediodesc())) {
            mHeaderViewHolder.title.setVisibility(View.GONE);
        } else {
            mHeaderViewHolder.title.setVisibility(View.VISIBLE);
        }
        mHeaderViewHolder.title.setText(mSquareInfo.getVediodesc());
        // The counts are ints, turned into text with + "".
        mHeaderViewHolder.comment.setText(mSquareInfo.getCommentcount() + "");
        mHeaderViewHolder.zan.setText(mSquareInfo.getLovedcount() + "");
        mHeaderViewHolder.watch.setText(mSquareInfo.getViewcount() + "");
        ImageLoader.getInstance().displayImage(mSquareInfo.getUseravatar(),
                mHeaderViewHolder.face, mFaceOptions);
        ImageLoader.getInstance().displayImage(mSquareInfo.getThumurl(),
                mHeaderViewHolder.thumb, mOptions);
        mHeaderViewHolder.time.setText(TimeUtils
                .formatForFragmentEvent(mSquareInfo.getShoottime()));
        // Header buttons send clicks to this activity's onClick, which dispatches on the view id.
        mHeaderViewHolder.zan.setOnClickListener(this);
        mHeaderViewHolder.comment.setOnClickListener(this);
        mHeaderViewHolder.share.setOnClickListener(this);
        mHeaderViewHolder.play.setOnClickListener(this);
    }

    private void firstRequest() {
        // Runs only when no request is in flight. autoRefresh shows the spinner, and refreshClose
        // in the response handler hides it.
        if (mReqType == -1) {
            mReqType = REQ_TYPE_FIRST;
            mSwipeRefreshLayout.autoRefresh();
            executeRequest();
        }
    }


    @Override
    protected void executeRequest() {
        // Derives the page number from mReqType, so callers must set mReqType before calling. For
        // -1 the page number is left unchanged.
        switch (mReqType) {
            case REQ_TYPE_FIRST:
            case REQ_TYPE_REFRESH:
                OFFSET = 1;
                break;
            case REQ_TYPE_FOOTERREFRESH:
                OFFSET++;
                break;
            default:
                break;
        }
        ApiClient.getSquareCommentList(OFFSET, LIMIT, mSquareInfo.getVedioid(), mCommentListListener);
    }

    @Override
    public void onRefresh() {
        // A pull while another load is in flight starts nothing.
        if (mReqType == -1) {
            mReqType = REQ_TYPE_REFRESH;
            executeRequest();
        }
    }

    @Override
    public void onFooterViewRefresh() {
        mReqType = REQ_TYPE_FOOTERREFRESH;
        // Sliding is turned off so a pull cannot start during load-more; every outcome in
        // CommentListListener turns it back on.
        mSwipeRefreshLayout.forbiddenSlide(true);
        executeRequest();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires when scrolling stops with the last row visible and nothing loading. Example: 10
        // comments plus 1 header and 2 footers give a count of 13, so the trigger is last visible
        // position 12, which is the blank spacer.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && view.getLastVisiblePosition() == view.getCount() - 1 && mReqType == -1) {
            mFooterView.refresh();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    /**
     * Closes the keyboard through the input box before popups and likes.
     */
    public void hideSoftInput() {
        mCommentInputModel.hideSoftInput();
    }

    public void setSelection(long delaytime) {
        // Scrolls to row 0, the header, on the UI thread after delaytime milliseconds.
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setSelection(0);
            }
        }, delaytime);
    }

    @Override
    public void onHideSoftInput() {
        // Needs a focused view, since the window token is taken from getCurrentFocus.
        mIMM.hideSoftInputFromWindow(getCurrentFocus()
                .getWindowToken(), 0);
    }

    @Override
    public void onCommentSubmit(SquareInfo.CommentTempInfo mCommentTempInfo, String commentstr) {
        // When not logged in, only a toast is shown and nothing is sent.
        if (!GlobalUserInfo.islogin()) {
            ToastUtils.showMsg(mContext, getResources().getString(
                    R.string.unlogin));
        } else {
            // The text is stored on the target so CommentListener can build the new row from it
            // without reloading the list.
            mCommentTempInfo.setComment(commentstr);//设置显示在列表中回复我的文本内容
            mCommentListener.setCommentTempInfo(mCommentTempInfo);
            ApiClient.commentSquare(mCommentTempInfo.getVedioid(), mCommentTempInfo.getReplycommentid(), commentstr, mCommentListener);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 头部和底部view的id为-1
        if (id != -1L) {
            // The row id is used directly as the index into mDataInfos, so the adapter's ids must
            // match list positions. The new target turns the next submit into a reply to that
            // comment.
            SquareInfo.CommentTempInfo mCommentTempInfo = new SquareInfo.CommentTempInfo(mSquareInfo, mDataInfos.get((int) id));
            mCommentInputModel.showSoftInput(mCommentTempInfo);
            // Toggles the keyboard so it opens for typing.
            mIMM.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onShareClick(int type, int scene) {
        SquareShareVideoTools.shareVideo(mSquareInfo, this, type, scene);
    }

    @Override
    public void onReportClick() {
        Intent intent = new Intent(mContext, ReportActivity.class);
        // The report screen receives the video id under the key "id".
        intent.putExtra("id", mSquareInfo.getVedioid());
        startActivity(intent);
    }

    @Override
    public void onMenuClick(int menuId) {
        switch (menuId) {
            case R.id.iv_customactionbar_back:
                finish();
                break;
            case R.id.square_report:
                // The keyboard is closed before the popup appears over the root view.
                hideSoftInput();
                mReportPopupWindow.showAtLocation(mRootView);
                break;
            default:
                break;
        }
    }

    public void stopVideoView() {
        mVideoView.stopPlayback();
    }

    @Override
    protected void onPause() {
        // Leaving the screen stops playback and shows the play button again, so the header is
        // ready to start over on return.
        stopVideoView();
        mHeaderViewHolder.play.setVisibility(View.VISIBLE);
        super.onPause();
    }

    @Override
    public void onPlayComptition() {
        // Playback ended, so the play button is shown again to allow a restart.
        mHeaderViewHolder.play.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // In landscape, move events are consumed here and never reach the views. Other
                // orientations fall through the case into the normal dispatch.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return true;
                }
            default:
                return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_comment:
                // The comment button targets the post itself, replacing any reply target left by
                // an earlier row tap.
                SquareInfo.CommentTempInfo mCommentTempInfo = new SquareInfo.CommentTempInfo(mSquareInfo.getVedioid());
                mCommentInputModel.showSoftInput(mCommentTempInfo);
                mIMM.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case R.id.tv_zan:
                if (!GlobalUserInfo.islogin()) {
                    ToastUtils.showMsg(mContext, getResources().getString(
                            R.string.unlogin));
                } else {
                    hideSoftInput();
                    // The like is sent only when logged in; ZanListener raises the header count on
                    // success.
                    ApiClient.zanSquare(mSquareInfo.getVedioid(), mZanListener);
                }
                break;
            case R.id.tv_share:
                hideSoftInput();
                mSharePopupWindow.showAtLocation(mRootView);
                break;
            case R.id.fl_play:
                // A View can have only one parent, so the player is detached first. Note that
                // removeAllViews clears the whole container it sat in.
                if (mVideoView.getParent() != null) {
                    ((ViewGroup) (mVideoView.getParent())).removeAllViews();
                }
                mHeaderViewHolder.videoviewlayout.addView(mVideoView);
                mHeaderViewHolder.play.setVisibility(View.GONE);
                mVideoView.start(mSquareInfo.getVediourl());
                // The play-count request is sent as playback starts, whether or not the stream
                // loads.
                ApiClient.addPlayNumSquare(mSquareInfo.getVedioid(), new PlayNumberAddListener(mSquareInfo.getVedioid()));
                break;
            default:
                break;
        }
    }

    /**
     * Handles every page response. It reads mReqType to choose which UI to restore, so it relies
     * on mReqType staying unchanged while the request is out.
     */
    private class CommentListListener extends BaseListener {
        public CommentListListener() {
        }

        @Override
        public void onNoNetWork() {
            // requestFailed must run before mReqType is cleared, because it switches on it.
            requestFailed();
            ToastUtils.showMsg(mContext,
                    getResources().getString(R.string.no_network));
            mReqType = -1;
        }

        /**
         * Undoes a failed load. For first or refresh it closes the spinner. For load-more it steps
         * OFFSET back, re-enables sliding and shows the footer's failed state, so the same page
         * can be retried.
         */
        public void requestFailed() {
            switch (mReqType) {
                case REQ_TYPE_FIRST:
                case REQ_TYPE_REFRESH:
                    mSwipeRefreshLayout.refreshClose();
                    break;
                case REQ_TYPE_FOOTERREFRESH:
                    OFFSET--;
                    mSwipeRefreshLayout.forbiddenSlide(false);
                    mFooterView.refreshFailed();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            requestFailed();
            ToastUtils
                    .showMsg(mContext,
                            getResources().getString(R.string.req_error));
            mReqType = -1;
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // An error value of 0 means rows came back, 1 means the page is empty, and any
                // other value is treated as a request error.
                int ret = response.getInt("error");
                switch (ret) {
                    case 0://正确
                        JSONObject result = response.getJSONObject("result");
                        result.getInt("total");
                        List<SquareInfo.Comment> infos = JSON.parseArray(result.getJSONArray("commentlist").toString(), SquareInfo.Comment.class);
                        // First load and refresh clear the list and then fall through into the
                        // append case. A refresh therefore replaces the rows, while load-more
                        // appends to them.
                        switch (mReqType) {
                            case REQ_TYPE_FIRST:
                            case REQ_TYPE_REFRESH:
                                mSwipeRefreshLayout.refreshClose();
                                mDataInfos.clear();
                            case REQ_TYPE_FOOTERREFRESH:
                                mDataInfos.addAll(infos);
                                mFooterView.refreshSuccess(true);
                                mAdapter.notifyDataSetChanged();
                                mSwipeRefreshLayout.forbiddenSlide(false);
                                break;
                            default:
                                break;
                        }
                        mReqType = -1;
                        break;
                    case 1://列表为空
                        // For first load or refresh, an empty page means the post has no comments,
                        // so the footer shows the no-comment text. For load-more it means the end
                        // has been passed, so OFFSET goes back one. Example: pages 1 to 3 are
                        // loaded and page 4 is empty, so OFFSET returns to 3.
                        switch (mReqType) {
                            case REQ_TYPE_FIRST:
                            case REQ_TYPE_REFRESH:
                                mSwipeRefreshLayout.refreshClose();
                                mDataInfos.clear();
                                mAdapter.notifyDataSetChanged();
                                mFooterView.setNoData(getResources().getString(
                                        R.string.fragment_square_list_item_no_comment));
                                break;
                            case REQ_TYPE_FOOTERREFRESH:
                                OFFSET--;
                                mFooterView.refreshSuccess(false);
                                mSwipeRefreshLayout.forbiddenSlide(false);
                                break;
                            default:
                                break;
                        }
                        mReqType = -1;
                        break;
                    default:
                        // Unknown codes go through onErrorResponse, which also sets mReqType back
                        // to -1.
                        onErrorResponse(new VolleyError());
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed reply is handled the same way as a request error.
                onErrorResponse(new VolleyError());
            }
        }

        @Override
        public void onReqStart() {
        }
    }

    /**
     * 评论
     */
    private class CommentListener extends BaseListener {
        /**
         * Target set by onCommentSubmit just before each send; it is used to build the row added
         * on success.
         */
        private SquareInfo.CommentTempInfo mCommentTempInfo;

        public CommentListener() {
        }

        public void setCommentTempInfo(SquareInfo.CommentTempInfo mCommentTempInfo) {
            this.mCommentTempInfo = mCommentTempInfo;
        }

        @Override
        public void onNoNetWork() {
            ToastUtils.showMsg(mContext,
                    getResources().getString(R.string.no_network));
            // The progress dialog shown in onReqStart is dismissed on every outcome.
            mProgressDialog.dismiss();
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            ToastUtils
                    .showMsg(mContext,
                            getResources().getString(R.string.req_error));
            mProgressDialog.dismiss();
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                int ret = response.getInt("error");
                switch (ret) {
                    case 0://修改列表
                        // The result holds the new comment's id; the row is built locally from it
                        // and the stored target.
                        int commentid = response.getInt("result");
                        SquareInfo.Comment comment = new SquareInfo.Comment(commentid, mCommentTempInfo);
                        mProgressDialog.dismiss();
                        ToastUtils.showMsg(mContext, getResources().getString(
                                R.string.comment_square_success));
                        // An empty list may have left the footer showing the setNoData text, so
                        // refreshSuccess(false) replaces that state before the first row appears.
                        if (mDataInfos.size() == 0) {
                            mFooterView.refreshSuccess(false);
                        }
                        // Inserted at index 0, so the new comment becomes the first row under the
                        // header.
                        mDataInfos.add(0, comment);
                        mAdapter.notifyDataSetChanged();
                        mSquareInfo.setCommentcount(mSquareInfo.getCommentcount() + 1);
                        mHeaderViewHolder.comment.setText(mSquareInfo.getCommentcount() + "");
                        // Posts the video id together with the new comment on EventBus for any
                        // subscriber that shows the same post.
                        EventBus.getDefault().post(new MessageEvent("event_message_square_detail_comment_success",
                                new SquareInfo.SquareDetailCommentTempInfo(mSquareInfo.getVedioid(), comment)));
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
            mProgressDialog.setMessage(getResources().getString(
                    R.string.uploading));
        }
    }

    /**
     * 点赞
     */
    private class ZanListener extends BaseListener {
        private int position;

        public ZanListener() {
        }

        @Override
        public void onNoNetWork() {
            ToastUtils.showMsg(mContext,
                    getResources().getString(R.string.no_network));
            mProgressDialog.dismiss();
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            ToastUtils
                    .showMsg(mContext,
                            getResources().getString(R.string.req_error));
            mProgressDialog.dismiss();
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                int ret = response.getInt("error");
                switch (ret) {
                    case 0://修改列表
                        mProgressDialog.dismiss();
                        ToastUtils.showMsg(mContext, getResources().getString(
                                R.string.zan_square_success));
                        // Each successful reply adds one to the local like count; the count is not
                        // reloaded from the server.
                        mSquareInfo.setLovedcount(mSquareInfo.getLovedcount() + 1);
                        mHeaderViewHolder.zan.setText(mSquareInfo.getLovedcount() + "");
                        EventBus.getDefault().post(new MessageEvent("event_message_square_detail_zan_success", mSquareInfo.getVedioid()));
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
            mProgressDialog.setMessage(getResources().getString(
                    R.string.uploading));
        }

    }

    /**
     * 增加播放次数
     */
    private class PlayNumberAddListener extends BaseListener {
        private int videoid;

        public PlayNumberAddListener(int videoid) {
            this.videoid = videoid;
        }

        @Override
        public void onNoNetWork() {

        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {

        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // Only requires error to exist as an int. Any value leads to the increment below,
                // while a missing field throws and skips it.
                response.getInt("error");
                mSquareInfo.setViewcount(mSquareInfo.getViewcount() + 1);
                mHeaderViewHolder.watch.setText(mSquareInfo.getViewcount() + "");
                // Subscribers receive the video id so their copy of the post can show the new view
                // count.
                EventBus.getDefault().post(new MessageEvent("event_message_square_detail_play", mSquareInfo.getVedioid()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReqStart() {

        }
    }
}
