/*
 * Backs a ListView of recorded events in which every row contains its own player view, along with
 * the time, address, type label with icon and collect icon. When a row's play control is tapped,
 * onPlayClick makes that row's player the active one, stops any previously active player, and
 * records its position. The stored player and position are cleared again by stopVideoView, which
 * also runs before rows are rebound and when a recycled row holding the active player is bound to
 * another position. The full-screen callbacks hide the row's top and bottom bars, set the player's
 * height to the screen width, remember the list's scroll offset and switch the activity to
 * landscape. adjustForHorizontalScreen and adjustForVerticalScreen re-select the playing row, or
 * restore the default height, bars and saved scroll offset.
 */
package com.prilalio.cartools.adapter;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilalio.cartools.R;
import com.prilalio.cartools.bean.EventInfo;
import com.prilalio.cartools.util.ImageUtils;
import com.prilalio.cartools.util.TimeUtils;
import com.prilalio.cartools.util.Tools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoViewOldFullScreen;
import tv.danmaku.ijk.media.example.widget.media.IjkVideoViewOldSimple;

public class FragmentEventAdapterBk extends BaseAdapter implements View.OnClickListener,
        IjkVideoViewOldSimple.OnPlayClickListener, IjkVideoViewOldFullScreen.FullScreenListener,
        IjkVideoViewOldFullScreen.BackClickListener {

    private static final String TAG = FragmentEventAdapterBk.class.getSimpleName();
    /**
     * Position of the row whose player is active, or -1 after stopVideoView.
     */
    private int mCurrentPosition = -1;
    private Activity mContext;
    private List<EventInfo> mEventInfos;
    private LayoutInflater mInflater;
    private OnEventAdapterClickListener mOnEventAdapterClickListener;
    private ListView mListView;
    private DisplayImageOptions mOptions;
    /**
     * mVideoDefaultHeight comes from a dimension resource and is restored in portrait.
     * mScreenWidth is measured once in the constructor and used as the player height when
     * expanding.
     */
    private int mVideoDefaultHeight;
    private int mScreenWidth;
    /**
     * The first visible position and the top offset of the first child, saved by onExpend and
     * passed to setSelectionFromTop by adjustForVerticalScreen.
     */
    private int mScrollY;
    private int mPreSelectedPosition;
    /**
     * The row player currently playing, or null when none is active; onPlayClick sets it and
     * stopVideoView clears it.
     */
    public IjkVideoViewOldSimple mVideoView;

    public void setOnEventAdapterClickListener(OnEventAdapterClickListener onEventAdapterClickListener) {
        this.mOnEventAdapterClickListener = onEventAdapterClickListener;
    }

    public FragmentEventAdapterBk(Activity context, List<EventInfo> eventInfos, ListView listView) {
        this.mContext = context;
        mEventInfos = eventInfos;
        mInflater = LayoutInflater.from(context);
        mListView = listView;
        mOptions = ImageUtils.getOptionsForVideo();
        mScreenWidth = Tools.getScreenWidth(context);
        mVideoDefaultHeight = context.getResources().getDimensionPixelOffset(R.dimen.fragment_event_video_height);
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

    /**
     * Unlike the shared-player adapter, each row inflates its own player. The holder fields are
     * looked up once and cached in the row's tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fragment_event_list_item_bk, null);
            holder = new ViewHolder();
            holder.player = (IjkVideoViewOldSimple) convertView.findViewById(R.id.custom_videoplayer_standard);
            holder.location = (TextView) convertView.findViewById(R.id.tv_location);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.type = (TextView) convertView.findViewById(R.id.tv_eventtype);
            holder.share = (TextView) convertView.findViewById(R.id.tv_share);
            holder.detail = (TextView) convertView.findViewById(R.id.tv_detail);
            holder.collection = (TextView) convertView.findViewById(R.id.tv_collection);
            holder.flcollection = (RelativeLayout) convertView.findViewById(R.id.fl_collection);
            holder.ivcollection = (ImageView) convertView.findViewById(R.id.iv_collection);
            holder.top = (RelativeLayout) convertView.findViewById(R.id.rl_top_mode);
            holder.bottom = (LinearLayout) convertView.findViewById(R.id.ll_bottom_mode);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EventInfo info = mEventInfos.get(position);
        // A recycled row still holding the active player is being bound to a different position.
        // For example, if position 2 is playing and its view is reused for position 9, playback
        // stops so the video does not continue under the other row's data.
        if (holder.player == mVideoView && mCurrentPosition != position) {
            stopVideoView();
        }
        // The player's tag holds the row position, which onPlayClick reads into mCurrentPosition.
        holder.player.setVideoPath(info.getKey_video_url());
        holder.player.setOnPlayClickListener(this);
        holder.player.setTag(position);
        ImageLoader.getInstance().displayImage(info.getKey_thum_url(), holder.player.thumbImageView, mOptions);
        holder.time.setText(TimeUtils.formatForFragmentEvent(info.getEvent_time()));
        holder.location.setText(info.getAddress());

        holder.share.setTag(position);
        holder.share.setOnClickListener(this);

        holder.detail.setTag(position);
        holder.detail.setOnClickListener(this);

        // Chooses the type label and icon. Any unrecognised type falls back to the normal-video
        // label and icon.
        Drawable drawable;

        if (info.getEvent_type() == EventInfo.EVENT_TYPE_BRAKE) {
            holder.type.setText(mContext.getResources().getString(R.string.brake));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_fragmentevent_brake);
        } else if (info.getEvent_type() == EventInfo.EVENT_TYPE_LOCK) {
            holder.type.setText(mContext.getResources().getString(R.string.lockvideo));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_fragmentevent_lock);
        } else if (info.getEvent_type() == EventInfo.EVENT_TYPE_START) {
            holder.type.setText(mContext.getResources().getString(R.string.startcar));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_fragmentevent_fireball);
        } else if (info.getEvent_type() == EventInfo.EVENT_TYPE_STOP) {
            holder.type.setText(mContext.getResources().getString(R.string.stopcar));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_fragmentevent_flameout);
        } else if (info.getEvent_type() == EventInfo.EVENT_TYPE_SPEED_FAST) {
            holder.type.setText(mContext.getResources().getString(R.string.speedfast));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_fragmentevent_speedfast);
        } else if (info.getEvent_type() == EventInfo.EVENT_TYPE_SPEED_SLOW) {
            holder.type.setText(mContext.getResources().getString(R.string.speedslow));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_fragmentevent_speedslow);
        } else if (info.getEvent_type() == EventInfo.EVENT_TYPE_NORMAL) {
            holder.type.setText(mContext.getResources().getString(R.string.normalvideo));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_fragmentevent_normal);
        } else {
            holder.type.setText(mContext.getResources().getString(R.string.normalvideo));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_fragmentevent_normal);
        }

        // setCompoundDrawables only draws a drawable that has bounds, so the bounds are set to its
        // intrinsic size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        holder.type.setCompoundDrawables(drawable, null, null, null);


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
     * There is no play case here, because playback starts inside the row's player and reaches this
     * adapter through onPlayClick. Each remaining case reads the row position from the view's tag
     * and is skipped when no listener is set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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
     * Refreshes only the address of a visible row, leaving playback untouched; rows that are off
     * screen rebind from the list later.
     */
    public void updateView(int position) {
        ViewHolder holder = getViewHolder(position);
        EventInfo info = mEventInfos.get(position);
        if (holder != null) {
            holder.location.setText(info.getAddress());
        }
    }

    /**
     * When the row becomes collected, the icon scales 1 to 1.3 and fades to 0.7 alpha over 800 ms
     * with a shared interpolator. Rows that are off screen are skipped.
     */
    public void refreshCollection(int position) {
        ViewHolder holder = getViewHolder(position);
        EventInfo info = mEventInfos.get(position);
        if (holder != null) {
            if (info.getIsLoved() == 1) {
                holder.ivcollection.setImageResource(R.drawable.ic_fragmentevent_collection);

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
     * Maps an adapter position to a child index by subtracting the first visible position; for
     * example, position 7 with first visible 5 gives child 2. Returns null outside the visible
     * range.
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
     * Repeated taps on the already active player are ignored. Switching players first stops the
     * old one, which also resets the position, then records the new player and its tagged
     * position, logging the analytics event once per switch.
     */
    @Override
    public void onPlayClick(IjkVideoViewOldSimple view) {
        if (mVideoView != view) {
            stopVideoView();
            mVideoView = view;
            mCurrentPosition = (Integer) mVideoView.getTag();
            MobclickAgent.onEvent(mContext, "event_video_play");
        }
    }

    @Override
    public void onExpend() {
        // Saves the first visible position and the first child's top offset, so portrait mode can
        // restore the same scroll; this reads child 0, so the list must have a visible child.
        mScrollY = mListView.getChildAt(0).getTop();
        mPreSelectedPosition = mListView.getFirstVisiblePosition();

        // The playing row is found from mCurrentPosition. If it is off screen, only the
        // orientation request below runs.
        View view = getCurrentItem();
        if (view != null) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder != null) {
                holder.top.setVisibility(View.GONE);
                holder.bottom.setVisibility(View.GONE);
                LinearLayout.LayoutParams videoparams = (LinearLayout.LayoutParams) holder.player.getLayoutParams();
                videoparams.height = mScreenWidth;

                // After the height change and orientation request, the playing row is selected 300
                // ms later.
                mListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListView.setSelection(getCurrentPosition());
                    }
                }, 300);
            }
        }
        // Full screen is reached by forcing landscape on the hosting activity.
        mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Only requests portrait. Restoring the row's height, bars and scroll is done by
     * adjustForVerticalScreen.
     */
    @Override
    public void onShrik() {
        mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Selects the playing row 500 ms after being called. With no active player, the position
     * passed is -1.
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
     * Undoes onExpend on the playing row by restoring the default height and both bars.
     */
    public void adjustForVerticalScreen() {
        View view = getCurrentItem();
        if (view != null) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder != null) {
                LinearLayout.LayoutParams videoparams = (LinearLayout.LayoutParams) holder.player.getLayoutParams();
                videoparams.height = mVideoDefaultHeight;
                holder.top.setVisibility(View.VISIBLE);
                holder.bottom.setVisibility(View.VISIBLE);
                // The scroll offset saved in onExpend is restored in a posted runnable.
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
     * Returns the visible row view for the current position, or null when nothing is playing or
     * that row is off screen.
     */
    private View getCurrentItem() {
        int position = getCurrentPosition();
        if (position <= mListView.getLastVisiblePosition() && position >= mListView.getFirstVisiblePosition()) {
            return mListView.getChildAt(position - mListView.getFirstVisiblePosition());
        }
        return null;
    }

    /**
     * The player's back control finishes the hosting activity.
     */
    @Override
    public void onBackClick() {
        mContext.finish();
    }

    /**
     * 停止VideoView播放
     */
    public void stopVideoView() {
        // Stops and releases the active player, ends its background play, and clears the stored
        // position and player. Calling it with no active player does nothing.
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
     * Any active player is stopped before rows are rebound, so no video keeps playing under a row
     * whose data changed.
     */
    @Override
    public void notifyDataSetChanged() {
        stopVideoView();
        super.notifyDataSetChanged();
    }

    public interface OnEventAdapterClickListener {
        void onShare(int position);

        void onDetail(int position);

        void onCollection(int position);
    }

    /**
     * Fields are filled once in getView when a row is inflated and reused whenever that row is
     * recycled.
     */
    private class ViewHolder {
        public IjkVideoViewOldSimple player;
        public TextView location;
        public TextView time;
        public TextView share;
        public TextView type;
        public TextView detail;
        public TextView collection;
        public RelativeLayout flcollection;
        public ImageView ivcollection;
        public RelativeLayout top;
        public LinearLayout bottom;
    }
}
