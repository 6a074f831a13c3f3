/*
 * Binds a list of square posts to ListView rows, each showing an avatar, name, time, description,
 * an inline video player, counters and up to three comment lines. Clicks on comment lines, the
 * like label and the share label are routed through View tags to an OnSquareAdapterListener. One
 * player at a time is tracked: onPlayClick stops the previous one and records its row in
 * mCurrentPosition, which getCurrentItem, the fullscreen callbacks and the two adjust methods use
 * to find that row on screen. onExpend saves the scroll state, enlarges the row and requests
 * landscape, while adjustForVerticalScreen restores the row and the scroll state. updateComment
 * and updateZan change the stored counts and refresh a visible row in place instead of rebinding
 * the whole list.
 */
package com.prilalio.cartools.adapter;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prilalio.cartools.R;
import com.prilalio.cartools.bean.SquareInfo;
import com.prilalio.cartools.fragment.FragmentSquareBk;
import com.prilalio.cartools.util.ImageUtils;
import com.prilalio.cartools.util.TimeUtils;
import com.prilalio.cartools.util.Tools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoViewOldFullScreen;
import tv.danmaku.ijk.media.example.widget.media.IjkVideoViewOldSimple;

/**
 * Acts as its own listener for player clicks, fullscreen changes and view clicks, so every row
 * shares this one instance as callback target.
 */
public class FragmentSquareAdapterBk extends BaseAdapter implements IjkVideoViewOldSimple.OnPlayClickListener,
        IjkVideoViewOldFullScreen.FullScreenListener, View.OnClickListener {

    private Activity mContext;
    private List<SquareInfo> mDataInfos;
    private DisplayImageOptions mOptions;
    private ListView mListView;
    private OnSquareAdapterListener mOnSquareAdapterListener;
    private FragmentSquareBk mFragmentSquare;
    private DisplayImageOptions mFaceOptions;
    /**
     * Row position of the active player, or -1 while none is active; stopVideoView resets it to
     * -1.
     */
    private int mCurrentPosition = -1;
    private int mScreenWidth;
    private int mVideoDefaultHeight;
    /**
     * Top offset of the first visible child saved by onExpend and used as the second argument of
     * setSelectionFromTop; it holds 0 until onExpend has run.
     */
    private int mScrollY;
    /**
     * First visible position saved by onExpend so adjustForVerticalScreen can restore the list
     * after leaving fullscreen.
     */
    private int mPreSelectedPosition;

    public FragmentSquareAdapterBk(Activity context, FragmentSquareBk fragmentSquare, ListView listView,
            List<SquareInfo> dataInfos) {
        mContext = context;
        mFragmentSquare = fragmentSquare;
        mDataInfos = dataInfos;
        mListView = listView;
        // Avatar options are built once, rounded to the face dimension, and reused for every row.
        mFaceOptions = ImageUtils.getRoundOptions(context
                .getResources().getDimensionPixelOffset(R.dimen.fragment_square_list_item_face_size));
        mOptions = ImageUtils.getOptionsForVideo();
        mScreenWidth = Tools.getScreenWidth(context);
        // Default player height in portrait; adjustForVerticalScreen writes it back after
        // fullscreen set the height to mScreenWidth.
        mVideoDefaultHeight = context.getResources().getDimensionPixelOffset(R.dimen.fragment_event_video_height);
    }

    /**
     * Without a listener the click handlers do nothing, because each branch of onClick checks for
     * null.
     */
    public void setOnCommentReplyListener(OnSquareAdapterListener onCommentReplyListener) {
        mOnSquareAdapterListener = onCommentReplyListener;
    }

    @Override
    public int getCount() {
        return mDataInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with a null parent, so the root layout params from the XML are not applied
            // against the ListView.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_square_list_item_bk, null);
            holder = new ViewHolder();
            holder.face = (ImageView)convertView.findViewById(R.id.iv_face);
            holder.nickname = (TextView)convertView.findViewById(R.id.tv_name);
            holder.time = (TextView)convertView.findViewById(R.id.tv_time);
            holder.title = (TextView)convertView.findViewById(R.id.tv_title);
            holder.player = (IjkVideoViewOldSimple)convertView.findViewById(R.id.custom_videoplayer_standard);
            holder.comment = (TextView)convertView.findViewById(R.id.tv_comment);
            holder.zan = (TextView)convertView.findViewById(R.id.tv_zan);
            holder.share = (TextView)convertView.findViewById(R.id.tv_share);
            holder.watch = (TextView)convertView.findViewById(R.id.tv_watch);
            holder.commentmore = (TextView)convertView.findViewById(R.id.tv_comment_more);
            holder.commentlayout = (LinearLayout)convertView.findViewById(R.id.ll_comment_layout);
            holder.topmodule = (LinearLayout)convertView.findViewById(R.id.item_top);
            holder.bottommodule = (LinearLayout)convertView.findViewById(R.id.item_bottom);
            // The holder goes into the row tag; getCurrentItem, updateComment and updateZan read
            // it back from visible children.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        SquareInfo info = mDataInfos.get(position);
        holder.nickname.setText(info.getUsername());
        // An empty description hides the title view, but its text is still set below so a recycled
        // row never shows the old text.
        if (TextUtils.isEmpty(info.getVediodesc())) {
            holder.title.setVisibility(View.GONE);
        } else {
            holder.title.setVisibility(View.VISIBLE);
        }
        // Text is set either way because rows are recycled.
        holder.title.setText(info.getVediodesc());
        holder.comment.setText(info.getCommentcount() + "");
        holder.zan.setText(info.getLovedcount() + "");
        holder.watch.setText(info.getViewcount() + "");
        ImageLoader.getInstance().displayImage(info.getUseravatar(), holder.face, mFaceOptions);
        // Every bind points the recycled player at this item's video.
        holder.player.setVideoPath(info.getVediourl());
        // The player tag holds the row position that onPlayClick casts back to Integer into
        // mCurrentPosition.
        holder.player.setTag(position);
        holder.player.setOnPlayClickListener(this);
        // Resets the player's controls for the item now bound to this reused row.
        holder.player.reSetControllView();
        // The like and share tags hold the position that onClick passes to onZan and onShare.
        holder.zan.setTag(position);
        holder.zan.setOnClickListener(this);
        holder.share.setTag(position);
        holder.share.setOnClickListener(this);
        ImageLoader.getInstance().displayImage(info.getThumurl(), holder.player.thumbImageView, mOptions);
        // Called on every bind because the comment container may still hold views from an earlier
        // item.
        addCommentView(holder, info, position);
        holder.time.setText(TimeUtils.formatForFragmentEvent(info.getShoottime()));
        return convertView;
    }

    private void addCommentView(ViewHolder holder, SquareInfo info, int position) {
        // Clearing first keeps lines from piling up when the row is recycled or when updateComment
        // re-renders it.
        holder.commentlayout.removeAllViews();
        if (info.getCommentlist() != null && info.getCommentlist().size() > 0) {
            List<SquareInfo.Comment> comments = info.getCommentlist();
            // At most the first three comments are shown; for example 5 comments give 3 lines and
            // 2 give 2.
            for (int i = 0; i < (comments.size() > 3 ? 3 : comments.size()); i++) {
                SquareInfo.Comment commentinfo = comments.get(i);
                TextView commentview = new TextView(mContext);
                commentview.setBackgroundResource(R.drawable.selector_item_white);
                commentview.setMaxLines(2);
                commentview.setEllipsize(TextUtils.TruncateAt.END);
                commentview.setLineSpacing(Tools.dip2px(mContext, 2), 1f);
                commentview.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
                        .getDimensionPixelSize(R.dimen.fragment_square_list_item_comment_text_size));
                // Every comment line gets the same id so onClick routes all of them to
                // onCommentReply, with the specific comment carried in the tag.
                commentview.setId(R.id.square_comment);
                SquareInfo.CommentTempInfo commentTempInfo = new SquareInfo.CommentTempInfo(info, commentinfo);
                commentTempInfo.setPosition(position);
                commentview.setTag(commentTempInfo);
                commentview.setOnClickListener(this);
                // A reply user id of 0, or a reply to one's own comment, uses the plain
                // "name:content" form; any other reply uses "name + reply text + reply
                // name:content".
                if (commentinfo.getReplyuserid() == 0 || commentinfo.getUserid() == commentinfo.getReplyuserid()) {
                    SpannableString spnableInfo = new SpannableString(commentinfo.getUsername() + ":"
                            + commentinfo.getCommentcontent());
                    // With name "Tom" and content "hi" the text is "Tom:hi": the name span covers
                    // 0 to 3 and the content span 4 to 6, leaving the colon at index 3 in the
                    // view's default color.
                    int startcomment = commentinfo.getUsername().length();
                    spnableInfo.setSpan(
                            new ForegroundColorSpan(mContext.getResources().getColor(
                                    R.color.fragment_square_list_item_title_color)), 0, startcomment,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spnableInfo
                            .setSpan(
                                    new ForegroundColorSpan(
                                            mContext.getResources()
                                                    .getColor(
                                                            R.color.fragment_square_list_item_time_and_comment_context_color)),
                                    startcomment + 1, spnableInfo.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    commentview.setText(spnableInfo);
                } else {
                    SpannableString spnableInfo = new SpannableString(commentinfo.getUsername()
                            + mContext.getResources().getString(R.string.reply) + commentinfo.getReplyusername() + ":"
                            + commentinfo.getCommentcontent());
                    int commentuserend = commentinfo.getUsername().length();
                    int replytagstart = commentuserend;
                    // The offsets assume the R.string.reply text is two characters long. With
                    // "Tom" replying to "Ann" and content "hi": name 0 to 3, reply text 3 to 5,
                    // reply name 5 to 8, colon 8 to 9, content 9 to the end.
                    int replytagend = replytagstart + 2;
                    int replyuserstart = replytagend;
                    int replayuserend = replyuserstart + commentinfo.getReplyusername().length();
                    int colonstart = replayuserend;
                    int colonend = colonstart + 1;
                    int commentstart = colonend;
                    spnableInfo
                            .setSpan(
                                    new ForegroundColorSpan(
                                            mContext.getResources()
                                                    .getColor(
                                                            R.color.fragment_square_list_item_comment_username_color)),
                                    0, commentuserend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spnableInfo.setSpan(
                            new ForegroundColorSpan(mContext.getResources().getColor(
                                    R.color.fragment_square_list_item_title_color)), replytagstart, replytagend,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spnableInfo.setSpan(
                            new ForegroundColorSpan(
                                    mContext.getResources()
                                            .getColor(
                                                    R.color.fragment_square_list_item_comment_username_color)),
                            replyuserstart,
                            replayuserend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spnableInfo.setSpan(
                            new ForegroundColorSpan(mContext.getResources().getColor(
                                    R.color.fragment_square_list_item_title_color)), colonstart, colonend,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spnableInfo
                            .setSpan(
                                    new ForegroundColorSpan(
                                            mContext.getResources()
                                                    .getColor(
                                                            R.color.fragment_square_list_item_time_and_comment_context_color)),
                                    commentstart,
                                    spnableInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    commentview.setText(spnableInfo);
                }

                holder.commentlayout.addView(commentview);
            }
            // The "look more" and "no comment" labels reuse the same TextView, so both branches
            // must set it.
            holder.commentlayout.setVisibility(View.VISIBLE);
            holder.commentmore.setText(mContext.getResources().getString(
                    R.string.fragment_square_list_item_look_more_comment));
        } else {
            holder.commentlayout.setVisibility(View.GONE);
            holder.commentmore.setText(mContext.getResources().getString(
                    R.string.fragment_square_list_item_no_comment));
        }
    }

    public static class ViewHolder {
        public ImageView face;
        public TextView nickname;
        public TextView time;
        public TextView title;
        public IjkVideoViewOldSimple player;
        public TextView comment;
        public TextView zan;
        public TextView share;
        public TextView watch;
        public TextView commentmore;
        public LinearLayout commentlayout;
        public LinearLayout topmodule;
        public LinearLayout bottommodule;
    }

    /**
     * The player currently playing, or null. It is compared by reference in onPlayClick to tell a
     * new player from the current one.
     */
    public IjkVideoViewOldSimple mVideoView;

    @Override
    public void onPlayClick(IjkVideoViewOldSimple currentVideoView) {
        // A repeated click on the active player does nothing; a different player first stops the
        // old one, so only one plays.
        if (mVideoView != currentVideoView) {
            stopVideoView();
            mVideoView = currentVideoView;
            // The tag was set to the row position in getView.
            mCurrentPosition = (Integer)mVideoView.getTag();
            MobclickAgent.onEvent(mContext, "event_video_play");
        }
    }

    public void stopVideoView() {
        // Safe to call with no active player. It tears down playback and clears both the reference
        // and the position, so getCurrentItem then returns null.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
            mCurrentPosition = -1;
            mVideoView = null;
        }
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * Runs when the player enters fullscreen. It saves the scroll state, enlarges the active row
     * if it is on screen, then requests landscape.
     */
    @Override
    public void onExpend() {
        mFragmentSquare.hideSoftInput();
        // Scroll state is captured before any layout change so adjustForVerticalScreen can restore
        // the same view later.
        mScrollY = mListView.getChildAt(0).getTop();
        mPreSelectedPosition = mListView.getFirstVisiblePosition();
        View view = getCurrentItem();
        if (view != null) {
            ViewHolder holder = (ViewHolder)view.getTag();
            if (holder != null) {
                holder.topmodule.setVisibility(View.GONE);
                holder.bottommodule.setVisibility(View.GONE);
                // The LayoutParams object is changed in place, so the new height takes effect on
                // the next layout pass rather than at once.
                LinearLayout.LayoutParams videoparams = (LinearLayout.LayoutParams)holder.player.getLayoutParams();
                // Height equal to the screen width; once the screen turns landscape this is the
                // shorter screen edge.
                videoparams.height = mScreenWidth;
                // After 300 ms the list is scrolled so the active row sits at the top, giving
                // layout time to apply the new height.
                mListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListView.setSelection(getCurrentPosition());
                    }
                }, 300);
            }
        }
        // Orientation is requested even when the active row is off screen and its layout was not
        // changed.
        mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onShrik() {
        // Only requests portrait; restoring the row layout and scroll is left to
        // adjustForVerticalScreen.
        mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Re-selects the active row after 500 ms so it stays at the top once the landscape layout has
     * settled.
     */
    public void adjustForHorizontalScreen() {
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setSelection(getCurrentPosition());
            }
        }, 500);
    }

    /**
     * Reverses what onExpend changed on the active row and restores the scroll state it saved.
     * Nothing happens if that row is no longer on screen.
     */
    public void adjustForVerticalScreen() {
        View view = getCurrentItem();
        if (view != null) {
            ViewHolder holder = (ViewHolder)view.getTag();
            if (holder != null) {
                LinearLayout.LayoutParams videoparams = (LinearLayout.LayoutParams)holder.player.getLayoutParams();
                videoparams.height = mVideoDefaultHeight;
                holder.topmodule.setVisibility(View.VISIBLE);
                holder.bottommodule.setVisibility(View.VISIBLE);
                // Posted so the selection applies after the restored height and visibility are
                // laid out.
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mListView.setSelectionFromTop(mPreSelectedPosition, mScrollY);
                    }
                });
            }
        }
    }

    /**
     * Converts an adapter position into a child index; with first visible 10 and position 12 it
     * returns child 2. A position off screen, including -1, gives null.
     */
    private View getCurrentItem() {
        int position = getCurrentPosition();
        boolean result = position <= mListView.getLastVisiblePosition()
                && position >= mListView.getFirstVisiblePosition();
        return result ? mListView.getChildAt(position - mListView.getFirstVisiblePosition()) : null;
    }

    @Override
    public void onClick(View v) {
        // Comment lines carry a CommentTempInfo tag, while the like and share labels carry an
        // Integer position set in getView.
        switch (v.getId()) {
            case R.id.square_comment:
                if (mOnSquareAdapterListener != null) {
                    mOnSquareAdapterListener.onCommentReply((SquareInfo.CommentTempInfo)v.getTag(), v);
                }
                break;
            case R.id.tv_zan:
                if (mOnSquareAdapterListener != null) {
                    mOnSquareAdapterListener.onZan((Integer)v.getTag());
                }
                break;
            case R.id.tv_share:
                if (mOnSquareAdapterListener != null) {
                    mOnSquareAdapterListener.onShare((Integer)v.getTag());
                }
                break;
        }
    }

    /**
     * onComment is not called anywhere in this adapter, while the other three methods are reached
     * through onClick.
     */
    public static interface OnSquareAdapterListener {
        void onCommentReply(SquareInfo.CommentTempInfo commentTempInfo, View v);

        void onComment(int position);

        void onZan(int position);

        void onShare(int position);
    }

    /**
     * Increases the stored comment count, then rebuilds the comment lines and counter of the row
     * if it is visible. Comment lines come from the item's existing comment list, so the caller
     * must update that list for a new comment to show.
     */
    public void updateComment(int position) {
        SquareInfo info = mDataInfos.get(position);
        info.setCommentcount(info.getCommentcount() + 1);
        boolean result = position <= mListView.getLastVisiblePosition()
                && position >= mListView.getFirstVisiblePosition();
        if (result) {
            View view = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
            ViewHolder holder = (ViewHolder)view.getTag();
            addCommentView(holder, mDataInfos.get(position), position);
            holder.comment.setText(info.getCommentcount() + "");
        }
    }

    public void updateZan(int position) {
        // Unlike updateComment, the stored like count and its label change only when the row is
        // visible; a call for an off-screen position leaves the data unchanged.
        boolean result = position <= mListView.getLastVisiblePosition()
                && position >= mListView.getFirstVisiblePosition();
        if (result) {
            View view = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
            ViewHolder holder = (ViewHolder)view.getTag();
            SquareInfo info = mDataInfos.get(position);
            info.setLovedcount(info.getLovedcount() + 1);
            holder.zan.setText(info.getLovedcount() + "");
        }

    }

    /**
     * Drops the fragment reference; onExpend calls hideSoftInput on it, so it must not run after
     * release.
     */
    public void release() {
        mFragmentSquare = null;
    }

}
