/*
 * Binds a list of SquareInfo posts to ListView rows, each showing the author, a description,
 * counters, a thumbnail, up to three comment lines and a play overlay. One IjkVideoViewSimple
 * instance is shared by all rows and is moved into the frame of whichever row's play overlay was
 * tapped. mCurrentPosition records that row, or -1 when none, and drives both the play-overlay
 * visibility in getView and the cleanup in dealPrePlay. Taps on play, comment lines, like and
 * share all reach onClick and are told apart by view id; the last three are forwarded to an
 * OnSquareAdapterListener set by the host. The update methods bump a counter in the data list and
 * patch the on-screen row's views directly, without rebinding the whole list.
 */
package com.prilalio.cartools.adapter;

import android.app.Activity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prilalio.cartools.R;
import com.prilalio.cartools.bean.SquareInfo;
import com.prilalio.cartools.bean.SquareInfo.Comment;
import com.prilalio.cartools.bean.SquareInfo.CommentTempInfo;
import com.prilalio.cartools.fragment.FragmentSquare;
import com.prilalio.cartools.util.ImageUtils;
import com.prilalio.cartools.util.TimeUtils;
import com.prilalio.cartools.util.Tools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoViewSimple;
import tv.danmaku.ijk.media.example.widget.media.IjkVideoViewSimple.VideoPlayComptitionListener;

public class FragmentSquareAdapter extends BaseAdapter implements OnClickListener, VideoPlayComptitionListener {
	private ListView mListView;
	private FragmentSquare mFragmentSquare;
	private Activity mContext;

	private List<SquareInfo> mDataInfos;

	private DisplayImageOptions mFaceOptions;
	private DisplayImageOptions mOptions;

	/**
	 * Created once in the constructor and reparented between rows, so at most one row hosts video
	 * at a time.
	 */
	private IjkVideoViewSimple mVideoView;
	private OnSquareAdapterListener mOnSquareAdapterListener;
	/**
	 * Adapter position of the row currently hosting the video view, or -1 when nothing is
	 * attached.
	 */
	private int mCurrentPosition = -1;

	public FragmentSquareAdapter(Activity mContext, FragmentSquare fragment, ListView mListView, List<SquareInfo> mDataInfos) {
		this.mContext = mContext;
		this.mFragmentSquare = fragment;
		this.mDataInfos = mDataInfos;
		this.mListView = mListView;
		// Avatar images are rounded using the face-size dimension in pixels.
		mFaceOptions = ImageUtils.getRoundOptions(mContext.getResources().getDimensionPixelOffset(R.dimen.fragment_square_list_item_face_size));
		mOptions = ImageUtils.getOptionsForVideo();

		mVideoView = new IjkVideoViewSimple(mContext);
		// Playback completion calls back into onPlayComptition, which runs the same cleanup as
		// stopVideoView.
		mVideoView.setVideoPlayComptitionListener(this);
	}

	/**
	 * Every callback site checks this listener for null, so leaving it unset just drops the
	 * events.
	 */
	public void setOnCommentReplyListener(OnSquareAdapterListener mOnSquareAdapterListener) {
		this.mOnSquareAdapterListener = mOnSquareAdapterListener;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// The holder is cached in the row's tag so recycled rows skip findViewById;
			// getCurrentItem, playVideo and the update methods read the same tag back from visible
			// children.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_square_list_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SquareInfo info = mDataInfos.get(position);
		holder.nickname.setText(info.getUsername());
		// An empty or null description hides the title row entirely instead of leaving a blank
		// line.
		if (TextUtils.isEmpty(info.getVediodesc())) {
			holder.title.setVisibility(View.GONE);
		} else {
			holder.title.setVisibility(View.VISIBLE);
		}
		holder.title.setText(info.getVediodesc());
		holder.comment.setText("" + info.getCommentcount());
		holder.zan.setText("" + info.getLovedcount());
		holder.watch.setText("" + info.getViewcount());
		ImageLoader.getInstance().displayImage(info.getUseravatar(), holder.face, mFaceOptions);

		// The position is stored as an Integer tag so onClick can unbox it; tags are reset on
		// every bind because recycled rows move to new positions.
		holder.zan.setTag(position);
		holder.zan.setOnClickListener(this);
		holder.share.setTag(position);
		holder.share.setOnClickListener(this);

		ImageLoader.getInstance().displayImage(info.getThumurl(), holder.thumb, mOptions);

		addCommentView(holder, info, position);

		holder.time.setText(TimeUtils.formatForFragmentEvent(info.getShoottime()));

		holder.play.setTag(position);
		holder.play.setOnClickListener(this);

		// Only the row matching mCurrentPosition hides its play overlay, so a recycled row that
		// previously hosted video shows the overlay again.
		if (mCurrentPosition != position) {
			holder.play.setVisibility(View.VISIBLE);
		} else {
			holder.play.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Clears and rebuilds the row's comment TextViews because a recycled row still holds the views
	 * from its previous post.
	 */
	private void addCommentView(ViewHolder holder, SquareInfo info, int position) {
		holder.commentlayout.removeAllViews();
		if (info.getCommentlist() != null && info.getCommentlist().size() > 0) {
			List<Comment> comments = info.getCommentlist();
			// Shows at most three comments; for example, five comments produce three views, and
			// "look more" text is shown below them.
			int count = comments.size() > 3 ? 3 : comments.size();
			for (int i = 0; i < count; i++) {
				Comment commentinfo = comments.get(i);
				TextView commentview = new TextView(mContext);
				commentview.setBackgroundResource(R.drawable.selector_item_white);
				commentview.setMaxLines(2);
				commentview.setEllipsize(TextUtils.TruncateAt.END);
				commentview.setLineSpacing(Tools.dip2px(mContext, 2), 1);
				commentview.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.fragment_square_list_item_comment_text_size));
				// Every comment line shares this id so onClick handles them in one case; the
				// CommentTempInfo tag carries the post, the comment and the row position.
				commentview.setId(R.id.square_comment);
				CommentTempInfo commentTempInfo = new CommentTempInfo(info, commentinfo);
				commentTempInfo.setPosition(position);
				commentview.setTag(commentTempInfo);
				commentview.setOnClickListener(this);
				// A reply target of 0, or a reply to one's own user id, is shown in the plain
				// "name:content" form.
				if (commentinfo.getReplyuserid() == 0 || commentinfo.getUserid() == commentinfo.getReplyuserid()) {
					SpannableString spnableInfo = new SpannableString(commentinfo.getUsername() + ":" + commentinfo.getCommentcontent());
					// For username "Al" and content "hi" the text is "Al:hi": "Al" gets the title
					// color at 0–2, "hi" the content color at 3–5, and the colon at index 2 keeps
					// the default color.
					int startcomment = commentinfo.getUsername().length();
					spnableInfo.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.fragment_square_list_item_title_color)), 0, startcomment,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spnableInfo.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.fragment_square_list_item_time_and_comment_context_color)),
							startcomment + 1, spnableInfo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					commentview.setText(spnableInfo);
				} else {
					SpannableString spnableInfo = new SpannableString(commentinfo.getUsername() + mContext.getResources().getString(R.string.reply)
							+ commentinfo.getReplyusername() + ":" + commentinfo.getCommentcontent());
					int commentuserend = commentinfo.getUsername().length();
					int replytagstart = commentuserend;
					// Offsets treat the reply string as exactly two characters; with "Al", the
					// reply string and "Bo", the spans are 0–2, 2–4, 4–6, the colon is 6–7 and the
					// content starts at 7.
					int replytagend = replytagstart + 2;
					int replyuserstart = replytagend;
					int replayuserend = replyuserstart + commentinfo.getReplyusername().length();
					int colonstart = replayuserend;
					int colonend = colonstart + 1;
					int commentstart = colonend;

					spnableInfo.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.fragment_square_list_item_comment_username_color)), 0, commentuserend,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spnableInfo.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.fragment_square_list_item_title_color)), replytagstart, replytagend,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spnableInfo.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.fragment_square_list_item_comment_username_color)), replyuserstart,
							replayuserend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spnableInfo.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.fragment_square_list_item_title_color)), colonstart, colonend,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spnableInfo.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.fragment_square_list_item_time_and_comment_context_color)), commentstart,
							spnableInfo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					commentview.setText(spnableInfo);
				}
				holder.commentlayout.addView(commentview);
			}
			holder.commentlayout.setVisibility(View.VISIBLE);
			// Any comments switch the footer to the "look more" text; no comments hide the layout
			// and show the no-comment text.
			holder.commentmore.setText(mContext.getResources().getString(R.string.fragment_square_list_item_look_more_comment));
		} else {
			holder.commentlayout.setVisibility(View.GONE);
			holder.commentmore.setText(mContext.getResources().getString(R.string.fragment_square_list_item_no_comment));
		}
	}

	/**
	 * Public entry for the host to stop playback; it releases the player and resets the play
	 * state.
	 */
	public void stopVideoView() {
		dealPrePlay();
	}

	public int getCurrentPosition() {
		return mCurrentPosition;
	}

	/**
	 * Maps the adapter position to a child index by subtracting the first visible position; with
	 * current 7 and first visible 5 it returns child 2. Returns null when nothing is playing or
	 * the row is off screen.
	 */
	private View getCurrentItem() {
		if (mCurrentPosition != -1 && mCurrentPosition <= mListView.getLastVisiblePosition() && mCurrentPosition >= mListView.getFirstVisiblePosition()) {
			return mListView.getChildAt(mCurrentPosition - mListView.getFirstVisiblePosition());
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.fl_play:
				// The tapped overlay is hidden before playback starts so the video frame beneath
				// it shows.
				v.setVisibility(View.GONE);
				playVideo(v);
				break;
			case R.id.square_comment:
				if (mOnSquareAdapterListener != null) {
					mOnSquareAdapterListener.onCommentReply((CommentTempInfo) v.getTag(), v);
				}
				break;
			case R.id.tv_zan:
				if (mOnSquareAdapterListener != null) {
					// The tag set in getView is an Integer, so this cast unboxes it back to the
					// row position.
					mOnSquareAdapterListener.onZan((int) v.getTag());
				}
				break;
			case R.id.tv_share:
				if (mOnSquareAdapterListener != null) {
					mOnSquareAdapterListener.onShare((int) v.getTag());
				}
				break;
		}
	}

	/**
	 * Detaches the video view from the previous row and restores that row's overlay if it is on
	 * screen, then records the new position, attaches the view to the new row's frame and starts
	 * its URL.
	 */
	private void playVideo(View v) {
		int position = (int) v.getTag();
		if (mCurrentPosition != -1) {
			if (mVideoView.getParent() != null) {
				((ViewGroup) mVideoView.getParent()).removeAllViews();
			}
			View preVideo = getCurrentItem();
			if (preVideo != null) {
				ViewHolder holder = (ViewHolder) preVideo.getTag();
				holder.play.setVisibility(View.VISIBLE);
			}
		}
		// mCurrentPosition must be updated before getCurrentItem, because getCurrentItem looks up
		// the row by this field.
		mCurrentPosition = position;
		View view = getCurrentItem();
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.videoviewlayout.addView(mVideoView);
		mVideoView.start(mDataInfos.get(mCurrentPosition).getVediourl());
		if (mOnSquareAdapterListener != null) {
			// onPlay is reported only after the video has been attached and started.
			mOnSquareAdapterListener.onPlay(mCurrentPosition);
		}
	}

	/**
	 * Releases the player first, then detaches it and restores the play overlay on the row if that
	 * row is still visible.
	 */
	private void dealPrePlay() {
		mVideoView.release();
		if (mVideoView.getParent() != null) {
			((ViewGroup) mVideoView.getParent()).removeAllViews();
		}
		View preVideo = getCurrentItem();
		if (preVideo != null) {
			ViewHolder holder = (ViewHolder) preVideo.getTag();
			holder.play.setVisibility(View.VISIBLE);
		}
		// Resetting to -1 makes getView show the play overlay on every row.
		mCurrentPosition = -1;
	}

	/**
	 * The comment count is incremented before the visibility check, so an off-screen row picks up
	 * the new count at its next getView.
	 */
	public void updateComment(int position) {
		SquareInfo info = mDataInfos.get(position);
		info.setCommentcount(info.getCommentcount() + 1);
		if (position > mListView.getLastVisiblePosition() || position < mListView.getFirstVisiblePosition()) {
			return;
		}
		View view = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
		ViewHolder holder = (ViewHolder) view.getTag();
		// Rebuilding the comment lines lets a comment newly added to the post's list appear
		// without a full list refresh.
		addCommentView(holder, mDataInfos.get(position), position);
		// 增加评论数目
		holder.comment.setText("" + info.getCommentcount());
	}

	/**
	 * Returns before touching the data when the row is off screen, so the like count is
	 * incremented only for visible rows.
	 */
	public void updateZan(int position) {
		if (position > mListView.getLastVisiblePosition() || position < mListView.getFirstVisiblePosition()) {
			return;
		}
		View view = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
		ViewHolder holder = (ViewHolder) view.getTag();
		SquareInfo info = mDataInfos.get(position);
		info.setLovedcount(info.getLovedcount() + 1);
		holder.zan.setText("" + info.getLovedcount());
	}

	/**
	 * Like updateZan, the view count is changed only when the row is within the visible range.
	 */
	public void updatePlayNum(int position) {
		if (position > mListView.getLastVisiblePosition() || position < mListView.getFirstVisiblePosition()) {
			return;
		}
		View view = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
		ViewHolder holder = (ViewHolder) view.getTag();
		SquareInfo info = mDataInfos.get(position);
		info.setViewcount(info.getViewcount() + 1);
		holder.watch.setText("" + info.getViewcount());
	}

	/**
	 * Clears only the fragment reference; the shared video view is stopped through stopVideoView.
	 */
	public void release() {
		mFragmentSquare = null;
	}

	@Override
	public void onPlayComptition() {
		dealPrePlay();
	}

	/**
	 * Callbacks the host implements to react to row taps and to playback starting; positions are
	 * adapter positions into the data list.
	 */
	public interface OnSquareAdapterListener {
		public void onCommentReply(CommentTempInfo info, View view);

		public void onComment(int position);

		public void onZan(int position);

		public void onShare(int position);

		public void onPlay(int position);
	}

	/**
	 * Caches a row's child views, found by id in the inflated layout; the no-argument constructor
	 * leaves every field null.
	 */
	public static class ViewHolder {
		public ImageView face;
		public TextView nickname;
		public TextView time;
		public TextView watch;
		public TextView title;
		public TextView comment;
		public TextView zan;
		public TextView share;
		public TextView commentmore;
		public ImageView thumb;
		public FrameLayout play;
		public LinearLayout commentlayout;
		public LinearLayout topmodule;
		public FrameLayout videoviewlayout;
		public LinearLayout bottommodule;

		public ViewHolder(View convertView) {
			face = (ImageView) convertView.findViewById(R.id.iv_face);
			nickname = (TextView) convertView.findViewById(R.id.tv_name);
			time = (TextView) convertView.findViewById(R.id.tv_time);
			title = (TextView) convertView.findViewById(R.id.tv_title);
			comment = (TextView) convertView.findViewById(R.id.tv_comment);
			zan = (TextView) convertView.findViewById(R.id.tv_zan);
			share = (TextView) convertView.findViewById(R.id.tv_share);
			watch = (TextView) convertView.findViewById(R.id.tv_watch);
			commentmore = (TextView) convertView.findViewById(R.id.tv_comment_more);
			commentlayout = (LinearLayout) convertView.findViewById(R.id.ll_comment_layout);
			topmodule = (LinearLayout) convertView.findViewById(R.id.item_top);
			bottommodule = (LinearLayout) convertView.findViewById(R.id.item_bottom);
			videoviewlayout = (FrameLayout) convertView.findViewById(R.id.fl_videoview_layout);
			thumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
			play = (FrameLayout) convertView.findViewById(R.id.fl_play);
		}

		public ViewHolder() {
		}
	}

}
