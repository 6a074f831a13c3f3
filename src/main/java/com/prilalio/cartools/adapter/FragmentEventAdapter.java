/*
 * Backs a ListView of recorded events, binding each row's thumbnail, time, address, type label
 * with icon, and a filled or outline collect icon from a shared list of EventInfo. It owns a
 * single player view that moves into whichever row is playing. mCurrentPosition records that row
 * and ties getView, playVideo and dealPrePlay together. Tapping a row's play button detaches the
 * player from its previous row, attaches it to the tapped row and starts that row's video URL.
 * Share, detail and collect taps pass the row position to an external listener. Playback
 * completion, stopVideoView and notifyDataSetChanged all go through dealPrePlay, which releases
 * the player, restores the play button and resets the position to -1.
 */
package com.prilalio.cartools.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilalio.cartools.R;
import com.prilalio.cartools.bean.EventInfo;
import com.prilalio.cartools.util.ImageUtils;
import com.prilalio.cartools.util.TimeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoViewSimple;

public class FragmentEventAdapter extends BaseAdapter implements View.OnClickListener,
        IjkVideoViewSimple.VideoPlayComptitionListener {

    private static final String TAG = FragmentEventAdapter.class.getSimpleName();
    /**
     * Adapter position of the row currently holding the player, or -1 when nothing is playing;
     * getCurrentItem returns null while it is -1.
     */
    private int mCurrentPosition = -1;
    private Activity mContext;
    private List<EventInfo> mEventInfos;
    private LayoutInflater mInflater;
    private OnEventAdapterClickListener mOnEventAdapterClickListener;
    private ListView mListView;
    private DisplayImageOptions mOptions;
    /**
     * One player instance shared by all rows. A view can have only one parent, so every move first
     * removes it from its current container.
     */
    private IjkVideoViewSimple mVideoView;

    public void setOnEventAdapterClickListener(OnEventAdapterClickListener onEventAdapterClickListener) {
        this.mOnEventAdapterClickListener = onEventAdapterClickListener;
    }

    /**
     * The list is kept by reference, so getCount and getView always read its current contents.
     * Registering this adapter as the player's completion listener makes a finished video reset
     * the playback state through dealPrePlay.
     */
    public FragmentEventAdapter(Activity context, List<EventInfo> eventInfos, ListView listView) {
        this.mContext = context;
        mEventInfos = eventInfos;
        mInflater = LayoutInflater.from(context);
        mListView = listView;
        mOptions = ImageUtils.getOptionsForVideo();
        mVideoView = new IjkVideoViewSimple(context);
        mVideoView.setVideoPlayComptitionListener(this);
    }

    @Override
    public int getCount() {
        return mEventInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The ViewHolder is stored in the row's tag. Recycled rows then skip findViewById, and
        // getViewHolder, getCurrentItem and playVideo read the holder back from that tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fragment_event_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EventInfo info = mEventInfos.get(position);
        ImageLoader.getInstance().displayImage(info.getKey_thum_url(), holder.thumb, mOptions);
        holder.time.setText(TimeUtils.formatForFragmentEvent(info.getEvent_time()));
        holder.location.setText(info.getAddress());

        // One listener serves every row, so each clickable child carries its row position in its
        // tag for onClick to read. The tag is rewritten on every bind because a recycled row may
        // now show a different position.
        holder.share.setTag(position);
        holder.share.setOnClickListener(this);

        holder.detail.setTag(position);
        holder.detail.setOnClickListener(this);

        holder.play.setTag(position);
        holder.play.setOnClickListener(this);

        //设置事件类型
        setEventType(holder.type,info);

        //如果不是当前需要播放的video 显示播放按钮
        if (mCurrentPosition != position) {
            // This row is not the playing one, but as a recycled view it may still hold the
            // player. For example, if position 3 is playing and its view is reused for position
            // 12, the player is taken out of this container and the play button is shown again.
            holder.play.setVisibility(View.VISIBLE);
            if (mVideoView.getParent() == holder.videoviewlayout) {
                holder.videoviewlayout.removeView(mVideoView);
            }
        } else {
            // This row is the playing one: the play button is hidden, and the player is pulled
            // from whatever container holds it and added here. This is how it follows its row when
            // views are recycled during scrolling.
            holder.play.setVisibility(View.GONE);
            if (mVideoView.getParent() != holder.videoviewlayout) {
                if (mVideoView.getParent() != null) {
                    ((ViewGroup) mVideoView.getParent()).removeView(mVideoView);
                }
                holder.videoviewlayout.addView(mVideoView);
            }
        }

        // An isLoved value of 1 shows the filled icon, and any other value shows the outline icon.
        if (info.getIsLoved() == 1) {
            holder.ivcollection.setImageResource(R.drawable.ic_fragmentevent_collection);
        } else {
            holder.ivcollection.setImageResource(R.drawable.ic_fragmentevent_uncollection);
        }

        holder.flcollection.setTag(position);
        holder.flcollection.setOnClickListener(this);

        return convertView;
    }

    /**
     * 设置事件类型
     *
     * @param eventTypeTextView
     * @param info
     */
    private void setEventType(TextView eventTypeTextView, EventInfo info) {
        // Chooses the label and left icon by event type. A type matching none of the constants
        // gets the same label and icon as the normal type.
        Drawable drawable;

        if (info.getEvent_type() == EventInfo.EVENT_TYPE_BRAKE) {
            eventTypeTextView.setText(mContext.getResources().getString(R.string.brake));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_fragmentevent_brake);
        } else if (info.getEvent_type() == EventInfo.EVENT_TYPE_LOCK) {
            eventTypeTextView.setText(mContext.getResources().getString(R.string.lockvideo));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_fragmentevent_lock);
        } else if (info.getEvent_type() == EventInfo.EVENT_TYPE_START) {
            eventTypeTextView.setText(mContext.getResources().getString(R.string.startcar));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_fragmentevent_fireball);
        } else if (info.getEvent_type() == EventInfo.EVENT_TYPE_STOP) {
            eventTypeTextView.setText(mContext.getResources().getString(R.string.stopcar));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_fragmentevent_flameout);
        } else if (info.getEvent_type() == EventInfo.EVENT_TYPE_SPEED_FAST) {
            eventTypeTextView.setText(mContext.getResources().getString(R.string.speedfast));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_fragmentevent_speedfast);
        } else if (info.getEvent_type() == EventInfo.EVENT_TYPE_SPEED_SLOW) {
            eventTypeTextView.setText(mContext.getResources().getString(R.string.speedslow));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_fragmentevent_speedslow);
        } else if (info.getEvent_type() == EventInfo.EVENT_TYPE_NORMAL) {
            eventTypeTextView.setText(mContext.getResources().getString(R.string.normalvideo));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_fragmentevent_normal);
        } else {
            eventTypeTextView.setText(mContext.getResources().getString(R.string.normalvideo));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_fragmentevent_normal);
        }

        // setCompoundDrawables draws nothing unless the drawable has bounds, so the bounds are set
        // to its intrinsic size first.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        eventTypeTextView.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Dispatches by view id and reads the row position from the view's tag. Share, detail and
     * collect taps are dropped when no listener has been set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_play:
                // The clicked view is the row's play button itself. It is hidden before playVideo
                // because playVideo only makes the previous row's button visible again.
                v.setVisibility(View.GONE);
                playVideo(v);
                break;

            case R.id.fl_collection:
                if (mOnEventAdapterClickListener != null) {
                    mOnEventAdapterClickListener.onCollection((Integer) v.getTag());
                }
                break;

            case R.id.tv_share:
                if (mOnEventAdapterClickListener != null) {
                    mOnEventAdapterClickListener.onShare((Integer) v.getTag());
                }
                break;

            case R.id.tv_detail:
                if (mOnEventAdapterClickListener != null) {
                    mOnEventAdapterClickListener.onDetail((Integer) v.getTag());
                }
                break;

            default:
                break;
        }
    }

    /**
     * playVideo relies on the clicked row being on screen, so getCurrentItem finds it once
     * mCurrentPosition has been set.
     */
    private void playVideo(View v) {
        int position = (Integer) v.getTag();

        //之前播放过视频
        if (mCurrentPosition != -1) {
            // removeAllViews clears the player's old container completely, not just the player.
            if (mVideoView.getParent() != null) {
                ((ViewGroup) mVideoView.getParent()).removeAllViews();
            }
            //显示之前播放过视频的播放按钮
            View preVideo = getCurrentItem();
            // mCurrentPosition still holds the previous row here, so getCurrentItem returns that
            // row if it is still visible, and its play button is shown again. This must run before
            // the position is updated below.
            if (preVideo != null) {
                ViewHolder holder = (ViewHolder) preVideo.getTag();
                holder.play.setVisibility(View.VISIBLE);
            }
        }

        mCurrentPosition = position;
        View view = getCurrentItem();
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.videoviewlayout.addView(mVideoView);

        mVideoView.start(mEventInfos.get(mCurrentPosition).getKey_video_url());

        MobclickAgent.onEvent(mContext, "event_video_play");

    }

    /**
     * Order matters in dealPrePlay: getCurrentItem must run while mCurrentPosition still names the
     * playing row. If the reset to -1 ran first, the play button of that row would never be shown
     * again.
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

        mCurrentPosition = -1;
    }

    /**
     * Updates only the address of a visible row in place, without a full notifyDataSetChanged,
     * which would also stop playback. A row that is off screen picks up the new address from the
     * list on its next getView.
     */
    public void updateView(int position) {
        ViewHolder holder = getViewHolder(position);
        EventInfo info = mEventInfos.get(position);
        if (holder != null) {
            holder.location.setText(info.getAddress());
        }
    }

    /**
     * Sets the collect icon for a visible row from its isLoved value. When the row becomes
     * collected, the icon plays a short pulse; off-screen rows do nothing.
     */
    public void refreshCollection(int position) {
        ViewHolder holder = getViewHolder(position);
        EventInfo info = mEventInfos.get(position);
        if (holder != null) {
            if (info.getIsLoved() == 1) {
                holder.ivcollection.setImageResource(R.drawable.ic_fragmentevent_collection);

                // The icon scales from 1 to 1.3 around its centre while its alpha goes from 1 to
                // 0.7, both over 800 ms. AnimationSet(true) makes the two parts share one
                // interpolator.
                ScaleAnimation sAnima = new ScaleAnimation(1, 1.3f, 1, 1.3f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                sAnima.setDuration(800);
                AlphaAnimation alpha = new AlphaAnimation(1, 0.7f);
                alpha.setDuration(800);
                AnimationSet set = new AnimationSet(true);
                set.addAnimation(alpha);
                set.addAnimation(sAnima);
                holder.ivcollection.startAnimation(set);

            } else {
                holder.ivcollection.setImageResource(R.drawable.ic_fragmentevent_uncollection);
            }
        }
    }

    /**
     * ListView children are indexed from the first visible position. For example, with first
     * visible 5 and position 7, the row is child 2. Positions outside the visible range return
     * null.
     */
    private ViewHolder getViewHolder(int position) {
        int firstvisiableposition = mListView.getFirstVisiblePosition();
        int lastvisiableposition = mListView.getLastVisiblePosition();
        if (position >= firstvisiableposition && position <= lastvisiableposition) {
            View convertview = mListView.getChildAt(position - firstvisiableposition);
            if (convertview != null) {
                return (ViewHolder) convertview.getTag();
            }
        }
        return null;
    }

    /**
     * Uses the same visible-range mapping for the playing row. Returns null when nothing is
     * playing or that row has scrolled off screen.
     */
    private View getCurrentItem() {
        if (mCurrentPosition != -1 && mCurrentPosition <= mListView.getLastVisiblePosition() && mCurrentPosition >= mListView.getFirstVisiblePosition()) {
            return mListView.getChildAt(mCurrentPosition - mListView.getFirstVisiblePosition());
        }
        return null;
    }

    /**
     * Called when playback finishes, and resets the list exactly as a manual stop does.
     */
    @Override
    public void onPlayComptition() {
        dealPrePlay();
    }

    /**
     * 停止VideoView播放
     */
    public void stopVideoView() {
        dealPrePlay();
    }


    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * Playback is stopped before the rows are rebound. Otherwise the player could stay attached to
     * a position that now holds different data.
     */
    @Override
    public void notifyDataSetChanged() {
        stopVideoView();
        super.notifyDataSetChanged();
    }

    /**
     * Each callback receives the adapter position taken from the tapped view's tag.
     */
    public interface OnEventAdapterClickListener {
        void onShare(int position);

        void onDetail(int position);

        void onCollection(int position);
    }

    /**
     * Caches the child views of a row. The no-argument constructor leaves every field null, and
     * the view-taking constructor fills them from the inflated layout.
     */
    private class ViewHolder {
        public ImageView thumb;
        public TextView location;
        public TextView time;
        public TextView share;
        public TextView type;
        public TextView detail;
        public TextView collection;
        public RelativeLayout flcollection;
        public ImageView ivcollection;
        public FrameLayout play;
        public RelativeLayout top;
        public LinearLayout bottom;
        public FrameLayout videoviewlayout;

        public ViewHolder() {
        }

        public ViewHolder(View convertView) {
            location = (TextView) convertView.findViewById(R.id.tv_location);
            time = (TextView) convertView.findViewById(R.id.tv_time);
            type = (TextView) convertView.findViewById(R.id.tv_eventtype);
            share = (TextView) convertView.findViewById(R.id.tv_share);
            detail = (TextView) convertView.findViewById(R.id.tv_detail);
            collection = (TextView) convertView.findViewById(R.id.tv_collection);
            flcollection = (RelativeLayout) convertView.findViewById(R.id.fl_collection);
            ivcollection = (ImageView) convertView.findViewById(R.id.iv_collection);
            top = (RelativeLayout) convertView.findViewById(R.id.rl_top_mode);
            bottom = (LinearLayout) convertView.findViewById(R.id.ll_bottom_mode);
            videoviewlayout = (FrameLayout) convertView.findViewById(R.id.fl_videoview_layout);
            thumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
            play = (FrameLayout) convertView.findViewById(R.id.fl_play);
        }
    }
}
