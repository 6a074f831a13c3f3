/*
 * Shows a paged, pull-to-refresh list of square video posts and handles likes, comments, shares
 * and play counts on them. Paging runs through mReqType and OFFSET: a trigger (first load, pull,
 * or footer load-more) sets the type, executeRequest picks the page, and SquareListListener
 * applies the result and sets the state back to idle. The comment input box and the progress
 * dialog come from the host activity, which is cast to BaseActivity and MainActivity. Like,
 * comment and play-count responses, plus EventBus messages from the details screen, change the
 * shared mDataInfos list in place and ask the adapter to redraw only the affected row.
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

public class FragmentSquare extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        FooterView.OnFooterViewRefreshListener, AbsListView.OnScrollListener, FragmentPagerChangedListener,
        AdapterView.OnItemClickListener, FragmentSquareAdapter.OnSquareAdapterListener,
        MGCommentInputModelRelativeLayout.OnCommentInputListener, SharePopupWindow.SharePopupClickListener {

    private static final String TAG = FragmentSquare.class.getSimpleName();
    /**
     * Page size sent with every list request.
     */
    private static final int LIMIT = 10;

    /**
     * Kind of list request in flight. The trigger that starts a request sets it, and
     * SquareListListener sets it back to REQ_IDLE when the request finishes or fails.
     */
    private int mReqType = BaseListener.REQ_IDLE;

    /**
     * One-based page number sent to the server. It is reset to 1 for first and pull loads, raised
     * for a scroll load, and lowered again if that load fails or returns no data. For example,
     * after pages 1 and 2 have loaded, a failed third load leaves it at 2.
     */
    private int OFFSET = 1;

    private List<SquareInfo> mDataInfos;
    private Context mContext;
    private View mConvertView;
    private CustomActionBar mCustomActionBar;
    private PrilaLioSwipeRefreshLayout mSwipeRefreshLayout;
    private FooterView mFooterView;
    private EmptyView mEmptyView;
    private ListView mListView;
    private MGProgressDialog mProgressDialog;

    /**
     * Row index of the post whose share popup is open; onShareClick reads it back.
     */
    private int mSharePosition;

    /**
     * Sort order passed to getSquareList; it starts as time order.
     */
    private int mOrderType = SquareInfo.ORDER_TIME;

    private FragmentSquareAdapter mAdapter;
    //评论输入框
    private MGCommentInputModelRelativeLayout mCommentInputModel;
    //评论数据请求监听器
    private CommentListener mCommentListener;
    //点赞数据请求监听器
    private ZanListener mZanListener;
    private InputMethodManager mIMM;
    //输入框弹出的y轴坐标
    private int mInputViewY;
    //证明是否显示软键盘
    private boolean mIsSoftInputShow;
    //分享对话框
    private SharePopupWindow mSharePopupWindow;

    //当前fragment所处的viewpager位置
    private int mPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Index of this fragment in the main pager, stored by getInstance and compared in
        // onFragmentPagerChangedListener.
        mPosition = getArguments().getInt("position");
        // Pairs with the unregister in onDestroy, so events arrive for the whole fragment
        // lifetime, including while its view is off screen.
        EventBus.getDefault().register(this);
    }

    /**
     * Factory that stores the pager position in the arguments bundle that onCreate reads.
     */
    public static FragmentSquare getInstance(int position) {
        FragmentSquare fragment = new FragmentSquare();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mConvertView = inflater.inflate(R.layout.fragment_square, container, false);
        initView();
        return mConvertView;
    }

    /**
     * Builds the views, wires every listener and then starts the first list load. It runs on each
     * onCreateView, so the data list and adapter are created anew with the view.
     */
    private void initView() {
        mContext = getActivity().getApplicationContext();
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
        mEmptyView.setImageResource(R.drawable.ic_event_emptyview);

        mListView = (ListView) mConvertView.findViewById(R.id.listview);
        // Two footers follow the rows, the load-more footer and a blank spacer, so the list's
        // count is the number of posts plus two.
        mListView.addFooterView(mFooterView);
        mListView.addFooterView(LayoutInflater.from(mContext).inflate(R.layout.blank_layout2, null));

        mAdapter = new FragmentSquareAdapter(getActivity(),
                this, mListView, mDataInfos);
        mAdapter.setOnCommentReplyListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(mEmptyView);

        mListView.setOnScrollListener(this);
        mSwipeRefreshLayout.setListViewAndSwipeRefreshLayout(mListView);
        mListView.setOnItemClickListener(this);

        mFooterView.reSet();

        // The comment input box belongs to MainActivity and is shared; this fragment registers
        // itself as its listener.
        mCommentInputModel = ((MainActivity) getActivity()).mCommentInputModel;
        mCommentInputModel.setOnCommentInputListener(this);

        mSharePopupWindow = new SharePopupWindow(mContext);
        mSharePopupWindow.setSharePopupClickListener(this);

        mIMM = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // These listeners are created before firstRequest because executeRequest passes
        // mSquareListListener to the API call.
        mSquareListListener = new SquareListListener();
        mCommentListener = new CommentListener();
        mZanListener = new ZanListener();
        //调用广场列表数据请求方法
        firstRequest();

        // Y coordinate of the comment box while the keyboard is up: screen height minus the
        // keyboard, status bar, 50dp bottom menu and action bar heights. For example, 1920 - 600 -
        // 60 - 150 - 144 = 966 pixels. selectCommentItem lines up the tapped comment's bottom with
        // this value.
        mInputViewY = Tools.getScreenHeight(mContext)
                - mContext.getResources().getDimensionPixelOffset(R.dimen.softinput_height)
                - Tools.getStatusBarHeight(mContext)
                //底部菜单栏
                - Tools.dip2px(mContext, 50)
                //标题栏
                - mContext.getResources().getDimensionPixelOffset(R.dimen.custom_actionbar_height);

    }

    /**
     * Starts the initial load only from idle, showing the refresh spinner. The refresh_main_pagers
     * event also calls it, and the same idle check drops that call while a load is running.
     */
    private void firstRequest() {
        if (mReqType == BaseListener.REQ_IDLE) {
            mReqType = BaseListener.REQ_FIRST;
            mSwipeRefreshLayout.autoRefresh();
            executeRequest();
        }
    }

    /**
     * One like listener serves every like. setPosition must be called before each request, and the
     * response updates whichever row was set last.
     */
    private class ZanListener extends BaseListener {
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onNoNetWork() {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
            mProgressDialog.dismiss();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
            mProgressDialog.dismiss();
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // Only error 0 counts as success. Any other code, or a parse failure, goes through
                // onErrorResponse, which hides the dialog and shows the request-error toast.
                int err = response.getInt("error");
                switch (err) {
                    case 0:
                        mProgressDialog.dismiss();
                        ToastUtils.showMsg(mContext, getResources().
                                getString(R.string.zan_square_success));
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
            mProgressDialog.setMessage(getResources().
                    getString(R.string.uploading));
        }
    }

    /**
     * One comment listener serves every comment. onCommentSubmit stores the pending comment before
     * each request, and the response reads it back.
     */
    private class CommentListener extends BaseListener {
        private SquareInfo.CommentTempInfo mCommentTempInfo;

        public void setCommentTempInfo(SquareInfo.CommentTempInfo info) {
            this.mCommentTempInfo = info;
        }

        @Override
        public void onNoNetWork() {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
            mProgressDialog.dismiss();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
            mProgressDialog.dismiss();
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                GlobalLog.V(TAG, response.toString());
                int err = response.getInt("error");
                switch (err) {
                    case 0:

                        // The server returns the new comment id in result. With the stored temp
                        // info it forms the local comment, which is placed first in the post's
                        // list; the list is created if the post had none.
                        int commentid = response.getInt("result");

                        SquareInfo.Comment comment = new SquareInfo.Comment(commentid, mCommentTempInfo);
                        SquareInfo squareinfo = mDataInfos.get(mCommentTempInfo.getPosition());
                        if (squareinfo.getCommentlist() == null) {
                            squareinfo.setCommentlist(new ArrayList<SquareInfo.Comment>());
                        }
                        squareinfo.getCommentlist().add(0, comment);
                        mProgressDialog.dismiss();
                        ToastUtils.showMsg(mContext, getResources().
                                getString(R.string.comment_square_success));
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
            mProgressDialog.show();
            mProgressDialog.setMessage(getResources().
                    getString(R.string.uploading));
        }
    }

    private SquareListListener mSquareListListener;

    /**
     * Picks the page for the current mReqType and sends the list request. REQ_IDLE or any other
     * type sends the current OFFSET unchanged.
     */
    @Override
    protected void executeRequest() {
        switch (mReqType) {
            case BaseListener.REQ_FIRST:
            case BaseListener.REQ_PULL:
                OFFSET = 1;
                break;
            case BaseListener.REQ_SCROLL:
                OFFSET++;
                break;
            default:
                break;
        }
        ApiClient.getSquareList(OFFSET, LIMIT, mOrderType, mSquareListListener);
    }

    private class SquareListListener extends BaseListener {

        @Override
        public void onNoNetWork() {
            requestFailed();
            ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
            mReqType = BaseListener.REQ_IDLE;
        }

        /**
         * Undoes the UI state of a failed load. First and pull loads close the spinner. A scroll
         * load steps OFFSET back to the last loaded page, turns pull refresh back on and marks the
         * footer as failed.
         */
        public void requestFailed() {
            switch (mReqType) {
                case BaseListener.REQ_FIRST:
                case BaseListener.REQ_PULL:
                    mSwipeRefreshLayout.refreshClose();
                    break;
                case BaseListener.REQ_SCROLL:
                    OFFSET--;
                    mSwipeRefreshLayout.forbiddenSlide(false);
                    mFooterView.refreshFailed();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            requestFailed();
            ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
            mReqType = BaseListener.REQ_IDLE;
        }

        @Override
        public void onReqStart() {

        }

        /**
         * Error 0 carries a page of posts under result.vediolist. Error 1 means this page has no
         * posts. Any other code, or bad JSON, is treated as a failure.
         */
        @Override
        public void onResponse(JSONObject response) {
            try {
                int err = response.getInt("error");
                switch (err) {
                    case 0:
                        JSONObject result = response.getJSONObject("result");
                        result.getInt("total");
                        List<SquareInfo> infos = JSON.parseArray(result.getJSONArray("vediolist")
                                .toString(), SquareInfo.class);

                        // First and pull loads close the spinner and clear the list, then fall
                        // through into the scroll case to append the page. A refresh therefore
                        // replaces the data, while a scroll extends it.
                        switch (mReqType) {
                            case BaseListener.REQ_FIRST:
                            case BaseListener.REQ_PULL:
                                mSwipeRefreshLayout.refreshClose();
                                mDataInfos.clear();
                            case BaseListener.REQ_SCROLL:
                                mDataInfos.addAll(infos);
                                mFooterView.refreshSuccess(true);
                                mAdapter.notifyDataSetChanged();
                                mSwipeRefreshLayout.forbiddenSlide(false);
                                break;
                        }
                        mReqType = BaseListener.REQ_IDLE;
                        break;
                    case 1:
                        // With no data, a first or pull load empties the list and shows the
                        // no-data footer. A scroll load steps OFFSET back, so the next attempt
                        // asks for the same page again.
                        switch (mReqType) {
                            case BaseListener.REQ_FIRST:
                            case BaseListener.REQ_PULL:
                                mSwipeRefreshLayout.refreshClose();
                                mDataInfos.clear();
                                mFooterView.setNoData("");
                                mAdapter.notifyDataSetChanged();
                                break;
                            case BaseListener.REQ_SCROLL:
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

    }

    /**
     * Pull-to-refresh reloads page 1; it is ignored while another list request is running.
     */
    @Override
    public void onRefresh() {
        if (mReqType == BaseListener.REQ_IDLE) {
            mReqType = BaseListener.REQ_PULL;
            executeRequest();
        }
    }

    /**
     * Load-more from the footer. Pull refresh stays disabled until the response or failure
     * handling turns it back on.
     */
    @Override
    public void onFooterViewRefresh() {
        mReqType = BaseListener.REQ_SCROLL;
        mSwipeRefreshLayout.forbiddenSlide(true);
        executeRequest();
    }



    /**
     * When scrolling stops with the last row (the blank spacer footer) in view, the footer is
     * asked to load more, but only if no list request is running. Any playing video that has
     * scrolled away is then stopped.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // 判断是否滚到最后一行
            if (view.getLastVisiblePosition() == view.getCount() - 1) {
                if (mReqType == BaseListener.REQ_IDLE) {
                    mFooterView.refresh();
                }
            }
            adjustVideoViewStatus();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        adjustVideoViewStatus();
    }

    /**
     * Stops the adapter's playing video when its row index falls outside the visible range, for
     * example playing row 2 while rows 5 to 8 are shown.
     */
    private void adjustVideoViewStatus() {
        if (mAdapter != null) {
            int firstvisibleposition = mListView.getFirstVisiblePosition();
            int lastvisibaleposition = mListView.getLastVisiblePosition();
            if (mAdapter.getCurrentPosition() < firstvisibleposition
                    || mAdapter.getCurrentPosition() > lastvisibaleposition) {
                mAdapter.stopVideoView();
            }
        }
    }

    /**
     * Stops playback when the main pager moves to a page other than this fragment's position.
     */
    @Override
    public void onFragmentPagerChangedListener(int mainposition, int yinjiposition, int eventposition) {
        if (mainposition != mPosition) {
            if (mAdapter != null) {
                mAdapter.stopVideoView();
            }
        }
    }

    @Override
    public void onPause() {
        mAdapter.stopVideoView();
        super.onPause();
    }

    /**
     * Footer rows report id -1 and are ignored. A tap first tries to close the keyboard. Only when
     * hideSoftInput returns false does it open the details screen, using the id as the index into
     * mDataInfos.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (id != -1) {
            if (!hideSoftInput()) {
                SquareInfo info = mDataInfos.get((int) id);
                Intent intent = new Intent(mContext, SquareDetailsActivity.class);
                intent.putExtra("info", info);
                startActivity(intent);
            }
        }
    }

    public boolean hideSoftInput() {
        return mCommentInputModel.hideSoftInput();
    }

    /**
     * For a logged-in user, opens the shared input box and toggles the keyboard. mIsSoftInputShow
     * tracks that toggle, and only when it becomes true is the tapped comment scrolled into place,
     * after 600 ms and again after 900 ms so the later pass re-aligns after any further layout
     * change.
     */
    @Override
    public void onCommentReply(SquareInfo.CommentTempInfo replyInfo, View v) {
        if (!GlobalUserInfo.islogin()) {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.unlogin));
        } else {
            ((MainActivity) getActivity()).hideBottomMenu();
            mCommentInputModel.showSoftInput(replyInfo);
            mIsSoftInputShow = !mIsSoftInputShow;
            mIMM.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            if (mIsSoftInputShow) {
                selectCommentItem(replyInfo, v, 600);
                selectCommentItem(replyInfo, v, 900);
            }
        }
    }

    @Override
    public void onComment(int position) {

    }

    /**
     * Remembers the row so that onShareClick shares the right post.
     */
    @Override
    public void onShare(int position) {
        hideSoftInput();
        mSharePosition = position;
        mSharePopupWindow.showAtLocation(mConvertView);
    }

    /**
     * Needs a logged-in user. Closes any open keyboard and records the row before sending the
     * like.
     */
    @Override
    public void onZan(int position) {
        if (!GlobalUserInfo.islogin()) {
            ToastUtils.showMsg(mContext, getResources().getString(R.string.unlogin));
        } else {
            hideSoftInput();
            mZanListener.setPosition(position);
            ApiClient.zanSquare(mDataInfos.get(position).getVedioid(), mZanListener);
        }
    }

    /**
     * Each play gets its own listener holding the row and video id, so overlapping play-count
     * requests do not share state.
     */
    @Override
    public void onPlay(int position) {
        int vedioid = mDataInfos.get(position).getVedioid();
        ApiClient.addPlayNumSquare(vedioid, new PlayNumberAddListener(position, vedioid));
    }

    private class PlayNumberAddListener extends BaseListener {
        private int position;
        private int videoid;

        public PlayNumberAddListener(int position, int videoid) {
            this.position = position;
            this.videoid = videoid;
        }

        @Override
        public void onNoNetWork() {

        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                response.getInt("error");
                // The list may have been refreshed since the request was sent. The play count is
                // raised only if the row still exists and still holds the same video.
                if (position < mDataInfos.size() && mDataInfos.get(position).getVedioid() == videoid) {
                    mAdapter.updatePlayNum(position);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReqStart() {

        }
    }

    /**
     * @param info      当前指定位置对应评论信息
     * @param v         当前点击控件
     * @param delaytime 延迟时间
     */
    private void selectCommentItem(final SquareInfo.CommentTempInfo info, final View v, long delaytime) {
        // Runs after the delay. It converts the absolute row to a child index by subtracting the
        // first visible position, and does nothing if that row is not currently on screen.
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int position = info.getPosition() - mListView.getFirstVisiblePosition();
                View itemview = mListView.getChildAt(position);
                FragmentSquareAdapter.ViewHolder holder = itemview == null ? null : (FragmentSquareAdapter.ViewHolder) itemview.getTag();
                if (holder != null) {
                    // Offset from the list top that puts the tapped view's bottom at mInputViewY.
                    // It sums the y offsets of bottommodule, commentlayout and the view, plus the
                    // view's height. For example, 966 - (400 + 50 + 30 + 40) = 446.
                    int top = mInputViewY - (int) (holder.bottommodule.getY() + holder.commentlayout.getY() + v.getY() + v.getMeasuredHeight());
                    mListView.setSelectionFromTop(info.getPosition(), top);
                    // Checks pull-to-refresh again against the list's new scroll position, 100 ms
                    // after the jump.
                    mListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setSwipeRefreshAbility(mListView);
                        }
                    }, 100);
                }
            }
        }, delaytime);
    }


    /**************************
     * 以下软件盘监听事件接口方法
     **********************************/
    @Override
    public void onHideSoftInput() {
        // Hides the keyboard using the focused view's window token, brings back the bottom menu
        // and clears the toggle flag that onCommentReply relies on.
        mIMM.hideSoftInputFromWindow(
                getActivity().getCurrentFocus().getWindowToken(),
                0);
        ((MainActivity) getActivity()).showBottomMenu();
        mIsSoftInputShow = false;
    }

    /**
     * Stores the typed text in the temp info and hands it to mCommentListener before the request,
     * because the response builds the local comment from it.
     */
    @Override
    public void onCommentSubmit(SquareInfo.CommentTempInfo tempInfo, String commentstr) {
        tempInfo.setComment(commentstr);
        mCommentListener.setCommentTempInfo(tempInfo);
        ApiClient.commentSquare(tempInfo.getVedioid(),
                tempInfo.getReplycommentid(), commentstr, mCommentListener);
    }

    @Override
    public void onShareClick(int type, int scene) {
        // Uses the row saved by onShare.
        SquareInfo info = mDataInfos.get(mSharePosition);
        SquareShareVideoTools.shareVideo(info, getActivity(), type, scene);
    }

    @Override
    public void onDestroy() {
        // Releases the adapter and removes the EventBus registration made in onCreate.
        mAdapter.release();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Keeps rows in step with actions taken on the details screen, matching posts by video id and
     * changing only the first match. Comment, like and play messages update that row, and
     * refresh_main_pagers reruns the first load.
     */
    @Subscribe
    public void onEvent(MessageEvent event) {
        if (event.message.equals("event_message_square_detail_comment_success")) {
            SquareInfo.SquareDetailCommentTempInfo comment = (SquareInfo.SquareDetailCommentTempInfo) event.obj;
            for (int i = 0; i < mDataInfos.size(); i++) {
                if (mDataInfos.get(i).getVedioid() == comment.getVodeoid()) {
                    if (mDataInfos.get(i).getCommentlist() == null) {
                        mDataInfos.get(i).setCommentlist(new ArrayList<SquareInfo.Comment>());
                    }
                    mDataInfos.get(i).getCommentlist().add(0, comment.getComment());
                    mAdapter.updateComment(i);
                    break;
                }
            }
        } else if (event.message.equals("event_message_refresh_main_pagers")) {
            firstRequest();
        } else if (event.message.equals("event_message_square_detail_zan_success")) {
            int videoid = (int) event.obj;
            for (int i = 0; i < mDataInfos.size(); i++) {
                if (mDataInfos.get(i).getVedioid() == videoid) {
                    mAdapter.updateZan(i);
                    break;
                }
            }
        } else if (event.message.equals("event_message_square_detail_play")) {
            int videoid = (int) event.obj;
            for (int i = 0; i < mDataInfos.size(); i++) {
                if (mDataInfos.get(i).getVedioid() == videoid) {
                    mAdapter.updatePlayNum(i);
                    break;
                }
            }
        }
    }
}
