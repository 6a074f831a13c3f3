/*
 * Feeds a sticky-header list that shows cloud videos two per row, with one header per calendar
 * day. The backing list is flat: row n shows entries 2n and 2n+1. notifyDataSetChanged pads each
 * day with blank entries so that no row mixes two days, then rebuilds the section tables that the
 * section indexer reads. getView binds each row and tags its clickable views with flat list
 * indices, which onClick uses to toggle selection or to report taps through
 * OnCloudFilePagerAdapterListener. Download callbacks find an entry by file name, update it, and
 * redraw its status in place through the row views kept in mViewMap.
 */
package com.prilalio.cartools.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import com.prilalio.cartools.api.NetworkUrls;
import com.prilalio.cartools.bean.EventInfo;
import com.prilalio.cartools.bean.VideoInfo;
import com.prilalio.cartools.util.FileUtils;
import com.prilalio.cartools.util.GlobalLog;
import com.prilalio.cartools.util.ImageUtils;
import com.prilalio.cartools.util.TimeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Acts as list adapter, header source, section indexer, click handler and download listener at
 * once, so all of these roles share the same flat list and row arithmetic.
 */
public class FragmentCloudVideoManagerAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer,
        OnClickListener, DownloadProgressListener {
    private static final String TAG = FragmentCloudVideoManagerAdapter.class.getSimpleName();
    private View mCurrentView = null;
    private int mCurrentPosition = -1;
    private final Context mContext;
    private LayoutInflater mInflater;
    private List<VideoInfo> mVideoInfos;
    /**
     * Row index at which each day group starts, in list order; every row index here is half of an
     * even flat index.
     */
    private int[] mSectionIndices;
    /**
     * Day string for each entry of mSectionIndices, at the same index; getSections returns this
     * array.
     */
    private String[] mSectionLetters;
    private DisplayImageOptions mOptions;
    private OnCloudFilePagerAdapterListener mOnCloudFilePagerAdapterListener;
    private ExpandableStickyListHeadersListView mListView;

    /**
     * Row views handed out by getView since the last refresh. setDownloadStatus searches it to
     * update a visible row without rebinding the whole list.
     */
    private HashSet<View> mViewMap;

    public FragmentCloudVideoManagerAdapter(Context context, List<VideoInfo> infos,
                                            ExpandableStickyListHeadersListView listview) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mVideoInfos = infos;
        // The constructor does not insert blanks, so the row arithmetic here assumes the list is
        // already paired per day until notifyDataSetChanged is first called.
        mSectionIndices = getSectionIndices();
        mSectionLetters = getSectionLetters();
        mOptions = ImageUtils.getOptionsForVideo();
        mListView = listview;
        mViewMap = new HashSet<View>();
    }

    /**
     * 设置接口
     */
    public void setOnCloudFilePagerAdapterListener(OnCloudFilePagerAdapterListener onCloudFilePagerAdapterListener) {
        mOnCloudFilePagerAdapterListener = onCloudFilePagerAdapterListener;
    }


    /**
     * 分组
     */
    private int[] getSectionIndices() {
        // Groups are runs of consecutive entries with the same day string, so entries of one day
        // must be adjacent for them to share a header.
        int[] sections = null;
        String tempstr;
        if (mVideoInfos.size() <= 0) {
            sections = new int[0];
        } else {
            ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
            String lastFirst = getTimeStr(mVideoInfos.get(0).getStartTime());
            sectionIndices.add(0);
            for (int i = 1; i < mVideoInfos.size(); i++) {
                tempstr = getTimeStr(mVideoInfos.get(i).getStartTime());
                if (!tempstr.equals(lastFirst)) {
                    lastFirst = tempstr;
                    // Stores a row index rather than a flat index. After padding, each day starts
                    // at an even flat index, so i / 2 is exact: in A,A,A,blank,B,blank the change
                    // at i = 4 records row 2, giving sections [0, 2].
                    sectionIndices.add(i / 2);
                }
            }
            sections = new int[sectionIndices.size()];
            for (int i = 0; i < sectionIndices.size(); i++) {
                sections[i] = sectionIndices.get(i);
            }
        }
        return sections;
    }

    /**
     * Day key shared by grouping, padding and header ids. Two times fall in the same group exactly
     * when this string is equal.
     */
    public static String getTimeStr(long time) {
        return TimeUtils.longToStr(time, "yyyy-MM-dd");
    }

    /**
     * 返回每组的时间的String数组
     */
    private String[] getSectionLetters() {
        String[] letters = new String[mSectionIndices.length];
        for (int i = 0; i < mSectionIndices.length; i++) {
            // 分组下标按行计算，每行两个
            letters[i] = getTimeStr(mVideoInfos.get(mSectionIndices[i] * 2).getStartTime());
        }
        return letters;
    }

    @Override
    public int getCount() {
        // 每行显示两个
        return mVideoInfos.size() / 2;
    }

    @Override
    public Object getItem(int position) {
        // The position is used directly as a flat list index, so it does not address the same
        // entry as a row position.
        return mVideoInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.fragmentcloudvideomanager_list_item, parent, false);
            holder.left = (RelativeLayout) convertView.findViewById(R.id.rl_left);
            holder.right = (RelativeLayout) convertView.findViewById(R.id.rl_right);
            holder.leftPhoto = (ImageView) convertView.findViewById(R.id.iv_left_photo);
            holder.rightPhoto = (ImageView) convertView.findViewById(R.id.iv_right_photo);
            holder.leftVideoType = (TextView) convertView.findViewById(R.id.tv_left_videotype);
            holder.rightVideoType = (TextView) convertView.findViewById(R.id.tv_right_videotype);
            holder.leftStatus = (TextView) convertView.findViewById(R.id.tv_left_status);
            holder.rightStatus = (TextView) convertView.findViewById(R.id.tv_right_status);
            holder.lefttime = (TextView) convertView.findViewById(R.id.tv_left_time);
            holder.righttime = (TextView) convertView.findViewById(R.id.tv_right_time);
            holder.leftSelect = (ImageView) convertView.findViewById(R.id.iv_left_check);
            holder.rightSelect = (ImageView) convertView.findViewById(R.id.iv_right_check);
            holder.leftSize = (TextView) convertView.findViewById(R.id.tv_left_size);
            holder.rightSize = (TextView) convertView.findViewById(R.id.tv_right_size);
            holder.leftDuration = (TextView) convertView.findViewById(R.id.tv_left_duration);
            holder.rightDuration = (TextView) convertView.findViewById(R.id.tv_right_duration);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Remembers this row for later in-place status updates. The set is emptied on each
        // refresh, so views from before a refresh are not searched.
        mViewMap.add(convertView);
        VideoInfo info1 = mVideoInfos.get(position * 2);
        VideoInfo info2 = mVideoInfos.get(position * 2 + 1);
        // A blank right slot means the day ends on an odd entry. INVISIBLE rather than GONE keeps
        // its space, so the left cell keeps half the width.
        if (info2.isBlank()) {

            holder.right.setVisibility(View.INVISIBLE);
            // 设置图片
            ImageLoader.getInstance().displayImage(NetworkUrls.CAR_HTTP_HOST_FILE + info1.getThumbnail(),
                    holder.leftPhoto, mOptions);
            holder.lefttime.setText(TimeUtils.longToStr(info1.getStartTime(), "MM-dd HH:mm:ss"));
            setVideoType(info1, holder.leftVideoType);
            setDownloadStatus(info1, holder.leftStatus);
            setSelectStatus(info1, holder.leftSelect);
            setFileSize(info1, holder.leftSize);

            holder.leftDuration.setText(TimeUtils.longToStr(info1.getDuration(), "mm:ss"));

            // The filename tags on the time views are what getViewHolder matches. The empty tag on
            // the right keeps a recycled view from matching a file it no longer shows.
            holder.lefttime.setTag(info1.getFilename());
            holder.righttime.setTag("");
        } else {
            holder.right.setVisibility(View.VISIBLE);
            // 设置图片
            ImageLoader.getInstance().displayImage(NetworkUrls.CAR_HTTP_HOST_FILE + info1.getThumbnail(),
                    holder.leftPhoto, mOptions);
            ImageLoader.getInstance().displayImage(NetworkUrls.CAR_HTTP_HOST_FILE + info2.getThumbnail(),
                    holder.rightPhoto, mOptions);

            holder.lefttime.setText(TimeUtils.longToStr(info1.getStartTime(), "MM-dd HH:mm:ss"));
            holder.righttime.setText(TimeUtils.longToStr(info2.getStartTime(), "MM-dd HH:mm:ss"));

            // 设置类型
            setVideoType(info1, holder.leftVideoType);
            setVideoType(info2, holder.rightVideoType);

            // 设置下载状态
            setDownloadStatus(info1, holder.leftStatus);
            setDownloadStatus(info2, holder.rightStatus);

            setSelectStatus(info1, holder.leftSelect);
            setSelectStatus(info2, holder.rightSelect);

            // 设置文件大小
            setFileSize(info1, holder.leftSize);
            setFileSize(info2, holder.rightSize);

            holder.lefttime.setTag(info1.getFilename());
            holder.righttime.setTag(info2.getFilename());

            holder.leftDuration.setText(TimeUtils.longToStr(info1.getDuration(), "mm:ss"));
            holder.rightDuration.setText(TimeUtils.longToStr(info2.getDuration(), "mm:ss"));
        }

        // Select and photo views carry flat list indices (2n and 2n+1), which onClick uses
        // directly with mVideoInfos.
        holder.leftSelect.setTag(position * 2);
        holder.rightSelect.setTag(position * 2 + 1);
        holder.leftSelect.setOnClickListener(this);
        holder.rightSelect.setOnClickListener(this);

        holder.leftPhoto.setTag(position * 2);
        holder.rightPhoto.setTag(position * 2 + 1);
        holder.leftPhoto.setOnClickListener(this);
        holder.rightPhoto.setOnClickListener(this);
        return convertView;
    }

    /**
     * 设置文件大小
     *
     * @param info      info
     * @param leftSize  leftSize
     */
    private void setFileSize(VideoInfo info, TextView leftSize) {
        // A size of zero or less shows the fixed "0.00M" text rather than passing through the size
        // formatter.
        if (info.getFileSize() > 0) {
            leftSize.setText(FileUtils.getFileSize(info.getFileSize()));
        } else {
            leftSize.setText("0.00M");
        }
    }

    /**
     * 设置选择框状态
     *
     * @param info   info
     * @param select select
     */
    private void setSelectStatus(VideoInfo info, ImageView select) {
        // The checkbox is shown only while the entry is in batch mode. GONE otherwise removes it
        // from the layout.
        if (info.isBatch()) {
            select.setVisibility(View.VISIBLE);
            select.setSelected(info.isselected());
        } else {
            select.setVisibility(View.GONE);
        }

    }

    /**
     * 设置下载状态
     *
     * @param info   info
     * @param status status
     */
    private void setDownloadStatus(VideoInfo info, TextView status) {
        // Any code outside 0 to 4 leaves the text as it is, so a recycled view keeps whatever
        // status text it showed before.
        switch (info.getStatus()) {
            case 0:
                status.setText("");
                break;
            // 下载中
            case 1:
                status.setText(mContext.getString(R.string.downloading));
                break;
            // 已暂停
            case 2:
                status.setText(mContext.getString(R.string.pause));
                break;
            // 已经下载
            case 3:
                status.setText(mContext.getString(R.string.downloaded));
                break;
            // 已被删除
            case 4:
                status.setText(mContext.getString(R.string.deleted));
                break;
            default:
                break;
        }
    }

    /**
     * 根据EventType显示eventType描述
     *
     * @param info      info
     * @param videotype videotype
     */
    private void setVideoType(VideoInfo info, TextView videotype) {
        Drawable drawable;
        if (info.getEventType() == EventInfo.EVENT_TYPE_BRAKE) {
            videotype.setText(mContext.getResources().getString(R.string.brake));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_braking);
        } else if (info.getEventType() == EventInfo.EVENT_TYPE_LOCK) {
            videotype.setText(mContext.getResources().getString(R.string.lockvideo));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_lockvideo);
        } else if (info.getEventType() == EventInfo.EVENT_TYPE_START) {
            videotype.setText(mContext.getResources().getString(R.string.startcar));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_fireball);
        } else if (info.getEventType() == EventInfo.EVENT_TYPE_STOP) {
            videotype.setText(mContext.getResources().getString(R.string.stopcar));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_flameout);
        } else if (info.getEventType() == EventInfo.EVENT_TYPE_SPEED_FAST) {
            videotype.setText(mContext.getResources().getString(R.string.speedfast));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_speedfast);
        } else if (info.getEventType() == EventInfo.EVENT_TYPE_SPEED_SLOW) {
            videotype.setText(mContext.getResources().getString(R.string.speedslow));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_speedslow);
        } else if (info.getEventType() == EventInfo.EVENT_TYPE_NORMAL) {
            videotype.setText(mContext.getResources().getString(R.string.normalvideo));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_speednormal);
        } else {
            videotype.setText(mContext.getResources().getString(R.string.normalvideo));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_speednormal);
        }
        // 设置图标属性
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        videotype.setCompoundDrawables(drawable, null, null, null);
    }


    /**
     * Holds the views of both halves of one row. The left fields always belong to flat index 2n
     * and the right fields to 2n+1.
     */
    class ViewHolder {
        RelativeLayout left;
        RelativeLayout right;
        ImageView leftPhoto;
        ImageView rightPhoto;
        TextView leftVideoType;
        TextView rightVideoType;
        TextView leftStatus;
        TextView rightStatus;
        TextView lefttime;
        TextView righttime;
        ImageView leftSelect;
        ImageView rightSelect;
        TextView leftSize;
        TextView rightSize;
        TextView leftDuration;
        TextView rightDuration;
    }

    @Override
    public View getHeaderView(final int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.fragmentcloudfilepager_list_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.tv_time);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // Uses the row's left entry, which padding guarantees is on the same day as the right
        // entry.
        CharSequence headerChar = TimeUtils.longToStr(mVideoInfos.get(position * 2).getStartTime(), "yyyy-MM-dd");
        holder.text.setText(headerChar);
        return convertView;
    }

    /**
     * Rows of the same day get the same id, which is what makes the list place them under one
     * header.
     */
    @Override
    public long getHeaderId(int position) {
        // 以所在日期的时间值作为分组id
        return TimeUtils.strToLong(getTimeStr(mVideoInfos.get(position * 2).getStartTime()), "yyyy-MM-dd");
    }

    class HeaderViewHolder {
        TextView text;
    }

    @Override
    public int getPositionForSection(int section) {
        // With no data there is no section to look up, so every section maps to row 0.
        if (mSectionIndices.length == 0) {
            return 0;
        }

        // Out-of-range sections are clamped: with indices [0, 2], section 5 returns row 2 and
        // section -1 returns row 0.
        if (section >= mSectionIndices.length) {
            section = mSectionIndices.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return mSectionIndices[section];
    }

    /**
     * Returns the section before the first start row that lies past the position. With [0, 3, 5],
     * position 4 stops at i = 2 and returns 1. A position at or past the last start returns the
     * last section.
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
     * Clears the caller's list itself, because mVideoInfos is the list that was passed in, not a
     * copy. The refresh then pads nothing and rebuilds empty tables.
     */
    public void clear() {
        mVideoInfos.clear();
        mSectionIndices = new int[0];
        mSectionLetters = new String[0];
        notifyDataSetChanged();
    }

    /**
     * The order matters: blanks must be in place before the section tables are rebuilt, because
     * both tables assume each day starts at an even flat index.
     */
    @Override
    public void notifyDataSetChanged() {
        addBlanks();
        mSectionIndices = getSectionIndices();
        mSectionLetters = getSectionLetters();
        mViewMap.clear();
        for (int i = 0; i < mVideoInfos.size(); i++) {
            GlobalLog.V("blank", "i=" + i + " :" + getTimeStr(mVideoInfos.get(i).getStartTime()) + ":"
                    + mVideoInfos.get(i).isBlank());
        }

        super.notifyDataSetChanged();
    }

    /**
     * 添加空数据，保证每行两个 由于是两列显示，如果有一个为空，就需要补空数据，保证每天一组两列显示
     */
    private void addBlanks() {
        // Strips the blanks left by an earlier call first, so repeated refreshes re-pad from the
        // real entries instead of piling up blanks.
        List<VideoInfo> templists = new ArrayList<VideoInfo>();
        for (int j = 0; j < mVideoInfos.size(); j++) {
            if (mVideoInfos.get(j).isBlank()) {
                templists.add(mVideoInfos.get(j));
            }
        }
        mVideoInfos.removeAll(templists);

        if (mVideoInfos.size() > 0) {
            String timeStr = getTimeStr(mVideoInfos.get(0).getStartTime());
            int count = 1;
            int size = mVideoInfos.size();

            for (int i = 1; i < size; i++) {
                if (timeStr.equals(getTimeStr(mVideoInfos.get(i).getStartTime()))) {
                    count++;
                    // Pads when the list ends on the last day with an odd count. For A,A,A, at i =
                    // 2 the count is 3, so a blank is appended.
                    if (count % 2 != 0 && i == (size - 1)) {
                        VideoInfo info = new VideoInfo();
                        info.setStartTime(mVideoInfos.get(i).getStartTime());
                        info.setIsBlank(true);
                        mVideoInfos.add(info);
                    }
                } else {
                    // Even count for the previous day: start counting the new day at 1. If this
                    // entry is last, the new day has a single entry and is padded at the end.
                    if (count % 2 == 0) {
                        timeStr = getTimeStr(mVideoInfos.get(i).getStartTime());
                        count = 1;
                        if (i == (size - 1)) {
                            VideoInfo info = new VideoInfo();
                            info.setStartTime(mVideoInfos.get(i).getStartTime());
                            info.setIsBlank(true);
                            mVideoInfos.add(info);
                        }
                    } else {
                        // 给前一天补空数据
                        VideoInfo info = new VideoInfo();
                        info.setStartTime(mVideoInfos.get(i - 1).getStartTime());
                        info.setIsBlank(true);
                        mVideoInfos.add(i, info);
                        count++;
                        size++;
                    }
                }
            }

            // size still equals the original count here only when there was one entry, since
            // inserts only happen in the loop. A lone entry gets its partner blank.
            if (size == 1) {
                // 只有一条时补空数据
                VideoInfo info = new VideoInfo();
                info.setStartTime(mVideoInfos.get(0).getStartTime());
                info.setIsBlank(true);
                mVideoInfos.add(info);
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left_check:
            case R.id.iv_right_check:
                // The tag is the flat index set in getView. Toggling selection updates both the
                // data and the view, then the listener is told about the change.
                VideoInfo infocheck = mVideoInfos.get((Integer) v.getTag());
                infocheck.setIsselected(!infocheck.isselected());
                v.setSelected(infocheck.isselected());

                if (mOnCloudFilePagerAdapterListener != null) {
                    mOnCloudFilePagerAdapterListener.checkItem();
                }

                break;
            case R.id.iv_select:
                // Expects an Integer flat index in the tag and swaps the image resource rather
                // than the selected state.
                int position = (Integer) v.getTag();
                VideoInfo info = mVideoInfos.get(position);
                info.setIsselected(!info.isselected());
                ImageView img = (ImageView) v;
                img.setImageResource(info.isselected() ? R.drawable.ic_batch_checked : R.drawable.ic_batch_unchecked);
                break;

            case R.id.iv_left_photo:
            case R.id.iv_right_photo:
                VideoInfo infoclick = mVideoInfos.get((Integer) v.getTag());
                // Taps on a thumbnail are reported only outside batch mode, so during selection a
                // tap on the photo does nothing.
                if (mOnCloudFilePagerAdapterListener != null && !infoclick.isBatch()) {
                    mOnCloudFilePagerAdapterListener.clickItem((Integer) v.getTag());
                }

                break;
            case R.id.fl_download:
                if (mOnCloudFilePagerAdapterListener != null) {
                    mOnCloudFilePagerAdapterListener.download((Integer) v.getTag());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setFileSize(String filename, int size) {
        // Matching is by file name through a linear scan. An unknown name (-1) is ignored.
        int position = getViewPosition(filename);
        if (position > -1) {
            VideoInfo info = mVideoInfos.get(position);
            info.setSize(size);
        }
    }

    @Override
    public void onDownloadProgress(String filename, int size) {
    }

    @Override
    public void setDownloadStatus(String filename, int status) {
        int position = getViewPosition(filename);
        if (position > -1) {
            final VideoInfo info = mVideoInfos.get(position);
            info.setStatus(status);
            // Even flat indices sit in the left half and odd ones in the right, which picks the
            // status view to redraw. If no remembered row shows the file, only the data changes.
            ViewHolder viewHolder = getViewHolder(position, filename);
            if (viewHolder != null) {
                if (position % 2 == 0) {
                    setDownloadStatus(info, viewHolder.leftStatus);
                } else {
                    setDownloadStatus(info, viewHolder.rightStatus);
                }
            }
        }
    }

    @Override
    public void onDeleteDownload(List<String> files) {
        List<VideoInfo> infos = new ArrayList<VideoInfo>();
        for (int i = 0; i < files.size(); i++) {
            int position = getViewPosition(files.get(i));
            if (position > -1) {
                VideoInfo info = mVideoInfos.get(position);
                // Resets the download state of each matched file. The list is refreshed once, and
                // only if at least one name matched.
                info.setStatus(0);
                info.setSize(0);
                info.setCurrentsize(0);
                infos.add(info);
            }
        }
        if (infos.size() > 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the first remembered row whose left or right time view is tagged with the file name,
     * or null if no such row is found.
     */
    private ViewHolder getViewHolder(int position, String filename) {
        ViewHolder vh = null;
        for (View view : mViewMap) {
            if (view == null) {
                continue;
            }
            vh = (ViewHolder) view.getTag();

            if (filename.equals(vh.lefttime.getTag()) || filename.equals(vh.righttime.getTag())) {
                return vh;
            }
        }
        return null;
    }

    private int getViewPosition(String filename) {
        for (int i = 0; i < mVideoInfos.size(); i++) {
            // Returns the first entry with this file name, so with duplicate names only the
            // earliest one is updated.
            if (filename.equals(mVideoInfos.get(i).getFilename())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Lets the owner drop the remembered rows, for example when they stop being shown, so that
     * status updates no longer touch them.
     */
    public void clearViewMap() {
        mViewMap.clear();
    }

    /**
     * Callbacks from the adapter. The positions passed are flat list indices taken from view tags,
     * not row positions.
     */
    public interface OnCloudFilePagerAdapterListener {
        public void clickItem(int position);

        public void download(int position);

        public void checkItem();
    }
}
