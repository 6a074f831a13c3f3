/*
 * Binds VideoFileInfo recordings to an expandable sticky-header list that groups consecutive items
 * by calendar day. Each row shows a thumbnail, name, time and an event-type label with an icon; in
 * batch mode a select icon toggles the entry's selection through onClick. Section start indices
 * and their day labels are computed in the constructor and recomputed on every
 * notifyDataSetChanged. Callers that change the held list must call notifyDataSetChanged or clear
 * before the index methods are used again. Sticky headers group by getHeaderId, while the
 * SectionIndexer methods read the precomputed arrays.
 */
package com.prilalio.cartools.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.prilalio.cartools.R;
import com.prilalio.cartools.bean.EventInfo;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.util.TimeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class FragmentFileLoadPagerAdapter extends android.widget.BaseAdapter implements StickyListHeadersAdapter, SectionIndexer,
        View.OnClickListener {
    private final Context mContext;
    /**
     * Ascending list positions where a new day starts; when the list is non-empty the first entry
     * is 0.
     */
    private int[] mSectionIndices;
    private LayoutInflater mInflater;
    private List<VideoFileInfo> mVideoInfos;
    /**
     * Day label for each entry of mSectionIndices, in the same order and of the same length.
     */
    private String[] mSectionLetters;
    private DisplayImageOptions mOptions;
    private ExpandableStickyListHeadersListView mListView;
    private OnCloudFilePagerAdapterListener mOnCloudFilePagerAdapterListener;

    public FragmentFileLoadPagerAdapter(Context context, List<VideoFileInfo> infos,
            ExpandableStickyListHeadersListView listview) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mVideoInfos = infos;
        // The section arrays depend on mVideoInfos, so it must be assigned before these two calls,
        // and the letters must be built after the indices.
        mSectionIndices = getSectionIndices();
        mSectionLetters = getSectionLetters();
        mOptions = createImageOptions();
        mListView = listview;

    }

    private DisplayImageOptions createImageOptions() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.gray) // 设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.color.gray)// 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.color.gray) // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.ARGB_8888) // 设置图片以何种编码方式显示
                .build();
        return options;
    }

    /**
     * Walks the list once and records each index whose day string differs from the previous
     * item's, e.g. days A,A,B,B,B,C give [0,2,5]. Only neighbours are compared, so each day forms
     * one section only if the list is already grouped by day; an empty list gives an empty array.
     */
    private int[] getSectionIndices() {
        if (mVideoInfos.size() <= 0) {
            return new int[]{};
        }
        ArrayList<Integer> sectionIndices = new ArrayList<Integer>();

        String lastFirst = getTimeStr(mVideoInfos.get(0).getTimestamp());
        sectionIndices.add(0);
        for (int i = 1; i < mVideoInfos.size(); i++) {
            String tempstr = getTimeStr(mVideoInfos.get(i).getTimestamp());
            if (!tempstr.equals(lastFirst)) {
                lastFirst = tempstr;
                sectionIndices.add(i);
            }

        }

        int[] sections = new int[sectionIndices.size()];
        for (int i = 0; i < sectionIndices.size(); i++) {
            sections[i] = sectionIndices.get(i);
        }
        return sections;
    }

    private String getTimeStr(long time) {
        return TimeUtils.longToStr(time, "yyyy-MM-dd");
    }

    /**
     * Each label is the day of the first item in its section.
     */
    private String[] getSectionLetters() {
        String[] letters = new String[mSectionIndices.length];
        for (int i = 0; i < mSectionIndices.length; i++) {
            letters[i] = getTimeStr(mVideoInfos.get(mSectionIndices[i]).getTimestamp());
        }
        return letters;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.fragmentcloudfilepager_list_item_layout, parent, false);
            holder.thumbpic = (ImageView) convertView.findViewById(R.id.iv_pic);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.videotype = (TextView) convertView.findViewById(R.id.tv_video_type);
            holder.downloadstatus = (ImageView) convertView.findViewById(R.id.iv_download_status);
            holder.downloadpercent = (FrameLayout) convertView.findViewById(R.id.fl_download_percent);
            holder.download = (FrameLayout) convertView.findViewById(R.id.fl_download);
            holder.select = (ImageView) convertView.findViewById(R.id.iv_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        VideoFileInfo info = mVideoInfos.get(position);
        ImageLoader.getInstance().displayImage(info.getThumbnail(), holder.thumbpic, mOptions);
        holder.title.setText(info.getFilename());
        holder.time.setText(TimeUtils.longToStr(info.getTimestamp(), "MM-dd HH:mm:ss"));

        // Each known event type picks its label and left icon, and any other type falls back to
        // the normal-video pair, so drawable is assigned on every path.
        Drawable drawable;
        if (info.getEventtype() == EventInfo.EVENT_TYPE_BRAKE) {
            holder.videotype.setText(mContext.getResources().getString(R.string.brake));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_braking);
        } else if (info.getEventtype() == EventInfo.EVENT_TYPE_LOCK) {
            holder.videotype.setText(mContext.getResources().getString(R.string.lockvideo));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_lockvideo);
        } else if (info.getEventtype() == EventInfo.EVENT_TYPE_START) {
            holder.videotype.setText(mContext.getResources().getString(R.string.startcar));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_fireball);
        } else if (info.getEventtype() == EventInfo.EVENT_TYPE_STOP) {
            holder.videotype.setText(mContext.getResources().getString(R.string.stopcar));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_flameout);
        } else if (info.getEventtype() == EventInfo.EVENT_TYPE_SPEED_FAST) {
            holder.videotype.setText(mContext.getResources().getString(R.string.speedfast));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_speedfast);
        } else if (info.getEventtype() == EventInfo.EVENT_TYPE_SPEED_SLOW) {
            holder.videotype.setText(mContext.getResources().getString(R.string.speedslow));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_speedslow);
        } else if (info.getEventtype() == EventInfo.EVENT_TYPE_NORMAL) {
            holder.videotype.setText(mContext.getResources().getString(R.string.normalvideo));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_speednormal);
        } else {
            holder.videotype.setText(mContext.getResources().getString(R.string.normalvideo));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_speednormal);
        }
        // setCompoundDrawables draws nothing without bounds, so the drawable is first sized to its
        // intrinsic width and height.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        holder.videotype.setCompoundDrawables(drawable, null, null, null);

        // Only the select icon depends on batch mode here; the download frame is hidden on every
        // path by the line after this block.
        if (!info.isBatch()) {
            holder.select.setVisibility(View.GONE);
        } else {
            holder.download.setVisibility(View.GONE);
            holder.select.setVisibility(View.VISIBLE);
            if (info.isselected()) {
                holder.select.setImageResource(R.drawable.ic_batch_checked);
            } else {
                holder.select.setImageResource(R.drawable.ic_batch_unchecked);
            }
            holder.select.setTag(position);
            holder.select.setOnClickListener(this);
        }
        holder.download.setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.fragmentcloudfilepager_list_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.tv_time);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // header text is the item's date
        CharSequence headerChar = TimeUtils.longToStr(mVideoInfos.get(position).getTimestamp(), "yyyy-MM-dd");
        holder.text.setText(headerChar);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Formats the timestamp to its day and parses that text back to a long, so every item with
        // the same day string shares one header id whatever its time of day.
        return TimeUtils.strToLong(getTimeStr(mVideoInfos.get(position).getTimestamp()), "yyyy-MM-dd");
    }

    @Override
    public int getCount() {
        return mVideoInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mVideoInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Out-of-range section numbers are clamped to the first or last section, e.g. with [0,2,5],
     * section 7 returns 5 and -1 returns 0; an empty list returns 0.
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
     * Returns the section of the last start not greater than the position: with [0,2,5], position
     * 3 first fails against 5 at index 2 and returns 1. Positions at or past the last start give
     * the last section, and an empty list gives -1.
     */
    @Override
    public int getSectionForPosition(int position) {
        for (int i = 0; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) {
                return i - 1;
            }
        }
        return mSectionIndices.length - 1;
    }

    @Override
    public Object[] getSections() {
        return mSectionLetters;
    }

    /**
     * Empties the held list; the arrays reset here are rebuilt anyway by the overridden
     * notifyDataSetChanged.
     */
    public void clear() {
        mVideoInfos.clear();
        mSectionIndices = new int[0];
        mSectionLetters = new String[0];
        notifyDataSetChanged();
    }

    /**
     * Section data is rebuilt before observers are told, so views queried during the refresh see
     * indices that match the current list.
     */
    @Override
    public void notifyDataSetChanged() {
        mSectionIndices = getSectionIndices();
        mSectionLetters = getSectionLetters();
        super.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Both clickable views share this listener and are told apart by id; the row position
        // comes from the view's tag.
        switch (v.getId()) {
            case R.id.fl_download:
                if (mOnCloudFilePagerAdapterListener != null) {
                    int position = (int) v.getTag();
                    mOnCloudFilePagerAdapterListener.download(position);
                }
                break;
            // Selection toggles here with no listener check, and the tapped icon is updated
            // directly.
            case R.id.iv_select:
                int position = (int) v.getTag();
                VideoFileInfo info = mVideoInfos.get(position);
                info.setIsselected(!info.isselected());
                ((ImageView) v).setImageResource(info.isselected() ? R.drawable.ic_batch_checked :
                        R.drawable.ic_batch_unchecked);
                break;
        }
    }

    public interface OnCloudFilePagerAdapterListener {
        void download(int position);
    }

    /**
     * Child views of one row, stored on the row's tag by getView.
     */
    class ViewHolder {
        ImageView thumbpic;
        ImageView select;
        TextView title;
        TextView time;
        TextView videotype;
        ImageView downloadstatus;
        FrameLayout downloadpercent;
        FrameLayout download;
    }

    /**
     * Holds the date text view of a recycled header row.
     */
    class HeaderViewHolder {
        TextView text;
    }

    public void setOnCloudFilePagerAdapterListener(OnCloudFilePagerAdapterListener listener) {
        mOnCloudFilePagerAdapterListener = listener;
    }


}
