/*
 * Groups a list of EventInfo records into date sections for a sticky-header list, and binds each
 * record to a row showing a video player, a thumbnail, an event-type icon, the time of day and the
 * download status. The date is the first ten characters of each event time. The constructor and
 * notifyDataSetChanged derive the section start indices and labels from it, so after any change to
 * the records the sections must be rebuilt through notifyDataSetChanged. Every row view handed out
 * by getView is also kept in mViewMap, and download callbacks search it by the filename and
 * position tags set during binding to update a status label in place. Taps on a row's detail or
 * download area go to VideoActionListener with the row position.
 */
package com.prilalio.cartools.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.prilalio.cartools.R;
import com.prilalio.cartools.bean.EventInfo;
import com.prilalio.cartools.util.GlobalLog;
import com.prilalio.cartools.util.TimeUtils;
import com.prilalio.cartools.util.WifiUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class FragmentVideoAdapter2 extends BaseAdapter implements
        StickyListHeadersAdapter, SectionIndexer, OnClickListener, DownloadProgressListener {

    private LayoutInflater mInflater;
    private List<EventInfo> mEventInfos;

    /**
     * Position of the first record of each date section, in ascending order; derived from
     * mEventInfos and rebuilt with it.
     */
    private int[] mSectionIndices;
    /**
     * Date label of each section, index-aligned with mSectionIndices and returned as the indexer's
     * sections.
     */
    private String[] mSectionLetters;
    private final Context mContext;
    private DisplayImageOptions mOptions;
    private static final String TAG = FragmentVideoAdapter2.class.getSimpleName();

    /**
     * Row views bound since the last notifyDataSetChanged or clearViewMap; being a set, it holds a
     * recycled row once however often the row is rebound.
     */
    private HashSet<View> mViewMap;

    /**
     * Holds a row's child views; time carries the bound position and downloadstatus the bound
     * filename as tags, which getViewHolder matches on.
     */
    class ViewHolder {
        private JCVideoPlayerStandard player;//视频播放窗口
        private RelativeLayout detail;//详情
        private RelativeLayout loaddown;//下载
        private ImageView eventtype;//事件类型
        private TextView time;//事件时间
        private TextView downloadstatus;//下载状态
    }

    class HeaderViewHolder {
        TextView text;
    }

    private ExpandableStickyListHeadersListView mListView;

    private VideoActionListener videoActionListener;

    public VideoActionListener getVideoActionListener() {
        return videoActionListener;
    }

    public void setVideoActionListener(VideoActionListener videoActionListener) {
        this.videoActionListener = videoActionListener;
    }

    /**
     * The list is kept by reference, so clear() also empties the caller's list; sections are
     * computed here so the first display already has them.
     */
    public FragmentVideoAdapter2(Context context, List<EventInfo> infos, ExpandableStickyListHeadersListView listview) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mEventInfos = infos;
        mSectionIndices = getSectionIndices();
        mSectionLetters = getSectionLetters();
        mListView = listview;
        mOptions = createImageOptions();
        mViewMap = new HashSet<View>();
    }

    @SuppressWarnings("deprecation")
    private DisplayImageOptions createImageOptions() {
        // Shows a gray color while loading, for an empty URI and on failure, and caches decoded
        // thumbnails in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.gray)
                .showImageForEmptyUri(R.color.gray)
                .showImageOnFail(R.color.gray).cacheInMemory(true)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        return options;
    }

    /**
     * Returns the date part of an event time; the time must be at least ten characters long, or
     * substring throws.
     */
    private String getTimeStr(String time) {
        return time.substring(0, 10);
    }

    /**
     * Walks the records once and records each index whose date differs from the previous record's,
     * so dates A, A, B, B, B, C give [0, 2, 5]. Equal dates that are not adjacent start separate
     * sections, so records must arrive grouped by date. An empty list gives an empty array.
     */
    private int[] getSectionIndices() {
        int[] sections = null;
        if (mEventInfos.size() <= 0) {
            sections = new int[0];
        } else {
            ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
            String lasttime = getTimeStr(mEventInfos.get(0).getEvent_time());
            sectionIndices.add(0);
            // Starting at 0 adds no extra entry, because record 0 equals lasttime.
            for (int i = 0; i < mEventInfos.size(); i++) {
                String newtime = getTimeStr(mEventInfos.get(i).getEvent_time());
                if (!lasttime.equals(newtime)) {
                    lasttime = newtime;
                    sectionIndices.add(i);
                }
            }
            sections = new int[sectionIndices.size()];
            for (int i = 0; i < sectionIndices.size(); i++) {
                sections[i] = sectionIndices.get(i);
                GlobalLog.V(TAG, "getSectionIndices:" + i + ":" + sections[i]);
            }
            for (int i = 0; i < mEventInfos.size(); i++) {
                GlobalLog.V(TAG, "mEventInfos:" + i + ":" + getTimeStr(mEventInfos.get(i).getEvent_time()));
            }
        }
        return sections;
    }

    /**
     * Must run after getSectionIndices, since it reads mSectionIndices to pick the first record of
     * each section.
     */
    private String[] getSectionLetters() {
        String[] list = new String[mSectionIndices.length];
        for (int i = 0; i < mSectionIndices.length; i++) {
            list[i] = getTimeStr(mEventInfos.get(mSectionIndices[i])
                    .getEvent_time());
        }
        return list;
    }

    @Override
    public int getCount() {
        return mEventInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mEventInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one row, reusing a recycled view's holder when one is offered. Every returned view is
     * added to mViewMap, and its tags are rewritten on each bind, so a recycled view only matches
     * the record it now shows.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = mInflater.inflate(
                    R.layout.fragmentvideopager_list_item_layout2, parent, false);
            holder.detail = (RelativeLayout) convertView.findViewById(R.id.rl_video_detail);
            holder.loaddown = (RelativeLayout) convertView.findViewById(R.id.rl_video_loaddown);
            holder.player = (JCVideoPlayerStandard) convertView.findViewById(R.id.custom_videoplayer_standard);
            holder.eventtype = (ImageView) convertView.findViewById(R.id.iv_event_type);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.downloadstatus = (TextView) convertView.findViewById(R.id.tv_video_download);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        mViewMap.add(convertView);
        EventInfo info = mEventInfos.get(position);
        holder.player.setUp(info.getKey_video_url(), JCVideoPlayerStandard.SCREEN_LAYOUT_LIST, "");
        ImageLoader.getInstance().displayImage(info.getKey_thum_url(), holder.player.thumbImageView, mOptions);
        holder.detail.setTag(position);
        holder.detail.setOnClickListener(this);
        holder.loaddown.setTag(position);
        holder.loaddown.setOnClickListener(this);
        // The position tag and the filename tag together identify the record a view shows;
        // getViewHolder requires both to match.
        holder.time.setTag(position);
        holder.downloadstatus.setTag(info.getFilename());
        //设置视频的类型
        switch (info.getEvent_type()) {
            // Types 0 and 7 share the normal-speed icon; any other value, such as 4, leaves the
            // icon as it was.
            case 0:
                holder.eventtype.setImageResource(R.drawable.ic_fragmentvideopager_speednormal);
                break;
            case 1:
                holder.eventtype.setImageResource(R.drawable.ic_fragmentvideopager_fireball);
                break;
            case 2:
                holder.eventtype.setImageResource(R.drawable.ic_fragmentvideopager_flameout);
                break;
            case 3:
                holder.eventtype.setImageResource(R.drawable.ic_fragmentvideopager_emergencybrake);
                break;
            case 5:
                holder.eventtype.setImageResource(R.drawable.ic_fragmentvideopager_speedfast);
                break;
            case 6:
                holder.eventtype.setImageResource(R.drawable.ic_fragmentvideopager_speedslow);
                break;
            case 7:
                holder.eventtype.setImageResource(R.drawable.ic_fragmentvideopager_speednormal);
                break;

        }
        String timestr = mEventInfos.get(position).getEvent_time();
        // Takes characters 11 to 15, the five characters after the ten-character date and one
        // separator, so the event time must be at least 16 characters long.
        holder.time.setText(timestr.substring(11, 16));
        setDowloadStatus(holder.downloadstatus, info);
        return convertView;
    }

    /**
     * Maps status 0 to download, 1 to downloading or ordered depending on
     * WifiUtils.isConnectToCar, 2 to pause and 3 to downloaded; any other value leaves the text
     * unchanged.
     */
    private void setDowloadStatus(TextView downloadstatus, EventInfo info) {
        switch (info.getStatus()) {
            case 0:
                downloadstatus.setText(mContext.getResources().getString(R.string.download));
                break;
            case 1:
                if (WifiUtils.isConnectToCar(mContext)) {
                    downloadstatus.setText(mContext.getResources().getString(R.string.downloading));
                } else {
                    downloadstatus.setText(mContext.getResources().getString(R.string.ordered));
                }
                break;
            case 2:
                downloadstatus.setText(mContext.getResources().getString(R.string.pause));
                break;
            case 3:
                downloadstatus.setText(mContext.getResources().getString(R.string.downloaded));
                break;
        }
    }

    /**
     * Shows the date of the record at this position, using the same date part that getHeaderId
     * groups by.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.fragmentvideopager_list_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.tv_header_time);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // header text is the event date
        String headerChar = getTimeStr(mEventInfos.get(position).getEvent_time());
        holder.text.setText(headerChar);
        return convertView;
    }

    /**
     * Parses the date part with the pattern yyyy-MM-dd, so records on the same date return equal
     * ids.
     */
    @Override
    public long getHeaderId(int position) {
        // events of the same day share one header
        long time = TimeUtils.strToLong(getTimeStr(mEventInfos.get(position).getEvent_time()), "yyyy-MM-dd");
        GlobalLog.V(TAG, "getHeaderId:" + position + " :" + time);
        return time;
    }

    /**
     * Clamps out-of-range sections to the first or the last one: with [0, 2, 5], section 7 gives 5
     * and section -1 gives 0. With no sections it returns 0.
     */
    @Override
    public int getPositionForSection(int section) {
        if (mSectionIndices.length == 0) {
            return 0;
        }

        if (section >= mSectionIndices.length) {
            section = mSectionIndices.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return mSectionIndices[section];
    }

    /**
     * Returns the index of the last section starting at or before the position: with [0, 2, 5],
     * position 3 stops at index 2 and returns 1, and position 6 falls through to 2. A negative
     * position, or an empty array, returns -1.
     */
    @Override
    public int getSectionForPosition(int position) {

        for (int i = 0; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) { return i - 1; }
        }
        return mSectionIndices.length - 1;
    }

    @Override
    public Object[] getSections() {
        return mSectionLetters;
    }

    /**
     * notifyDataSetChanged then rebuilds the section arrays from the now empty list, which yields
     * empty arrays again.
     */
    public void clear() {
        mEventInfos.clear();
        mSectionIndices = new int[0];
        mSectionLetters = new String[0];
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the section arrays before observers are notified, so the list's header and section
     * queries see the new grouping. It also drops the retained row views, which getView refills as
     * rows are rebound.
     */
    public void notifyDataSetChanged() {
        mSectionIndices = getSectionIndices();
        mSectionLetters = getSectionLetters();
        mViewMap.clear();
        super.notifyDataSetChanged();
    }

    /**
     * Finds a retained row whose tags show both this filename and this position, or returns null
     * when none does; the record's new state then appears at that row's next getView.
     */
    private ViewHolder getViewHolder(int position, String filename) {
        Iterator<View> iterator = mViewMap.iterator();
        View view = null;
        while (iterator.hasNext()) {
            view = iterator.next();
            if (view == null) {
                continue;
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            if (filename.equals((String) holder.downloadstatus.getTag()) && position == (Integer) holder.time.getTag()) {
                return holder;
            }
        }
        return null;
    }

    /**
     * The tags read here are the row positions set in getView; clicks are ignored while no
     * listener is set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_video_detail:
                if (videoActionListener != null) {
                    videoActionListener.detailOfVideo((Integer) v.getTag());
                }
                break;
            case R.id.rl_video_loaddown:
                if (videoActionListener != null) {
                    videoActionListener.downVideo((Integer) v.getTag());
                }
                break;
        }
    }

    @Override
    public void onDownloadProgress(String filename, int progress) {
    }

    @Override
    public void setFileSize(String filename, int filesize) {
    }

    /**
     * Stores the new status on the first record with this filename, so later binds show it. The
     * label of that record's row is rewritten directly if the row is retained, with no full
     * notifyDataSetChanged. Unknown filenames are ignored.
     */
    @Override
    public void setDownloadStatus(String filename, int status) {
        int position = getViewPosition(filename);
        if (position > -1) {
            EventInfo info = mEventInfos.get(position);
            info.setStatus(status);
            ViewHolder holder = getViewHolder(position, filename);
            if (holder != null) {
                setDowloadStatus(holder.downloadstatus, info);
            }
        }
    }

    /**
     * Receives the row position of a tapped download or detail area; positions index the adapter's
     * record list.
     */
    public interface VideoActionListener {
        void downVideo(int position);

        void detailOfVideo(int position);
    }

    /**
     * Resets each named record to status 0, the download label, through the same lookup as
     * setDownloadStatus; names that are not found are skipped.
     */
    @Override
    public void onDeleteDownload(List<String> filenames) {
        for (int i = 0; i < filenames.size(); i++) {
            String filename = filenames.get(i);
            int position = getViewPosition(filename);
            if (position > -1) {
                EventInfo info = mEventInfos.get(position);
                info.setStatus(0);
                ViewHolder holder = getViewHolder(position, filename);
                if (holder != null) {
                    setDowloadStatus(holder.downloadstatus, info);
                }
            }
        }
    }

    /**
     * Linear search for the first record with an equal filename, returning -1 if there is none;
     * filename must not be null, since equals is called on it.
     */
    private int getViewPosition(String filename) {
        for (int i = 0; i < mEventInfos.size(); i++) {
            if (filename.equals(mEventInfos.get(i).getFilename())) { return i; }
        }
        return -1;
    }

    /**
     * Lets callers drop retained rows without rebinding; until getView runs again, status
     * callbacks update only the records.
     */
    public void clearViewMap() {
        mViewMap.clear();
    }
}
