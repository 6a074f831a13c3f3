/*
 * Shows photo records as a two-column list grouped under sticky date headers, with a section index
 * over the days. Each list row draws the items at indices 2*row and 2*row+1. To support this,
 * notifyDataSetChanged first pads every day's group with a blank PhotoInfo to an even count. It
 * then rebuilds the rows where each day begins and the matching day strings. Clicks on thumbnails
 * and check marks find their record through the item index stored in each view's tag and are
 * reported to an OnCloudFilePagerAdapterListener, while download callbacks update the status of
 * records matched by source path.
 */
package com.prilalio.cartools.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.prilalio.cartools.R;
import com.prilalio.cartools.api.NetworkUrls;
import com.prilalio.cartools.bean.PhotoInfo;
import com.prilalio.cartools.download.PhotoDownloadUtils;
import com.prilalio.cartools.util.FileUtils;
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
 * 用于sectionIndexer和StickyListHeaders的Adapter 这个类主要用来查找每个分类中第一个Item出现的位置.
 */
public class FragmentCloudPhotoManagerAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer
        , View.OnClickListener, PhotoDownloadUtils.PhotoDownloadListener {
    private final static String TAG = FragmentCloudPhotoManagerAdapter.class.getSimpleName();
    private final Context mContext;
    private LayoutInflater mInflater;
    private List<PhotoInfo> mDataLists;
    /**
     * Row index, not item index, at which each day's group starts; when the list is non-empty the
     * first entry is always 0.
     */
    private int[] mSectionIndices;
    /**
     * Day string in yyyy-MM-dd form for each entry of mSectionIndices, returned by getSections.
     */
    private String[] mSectionLetters;
    private View mCurrentView = null;
    private int mCurrentPosition = -1;
    private DisplayImageOptions mOptions;
    /**
     * Collects every row view handed out by getView; it is emptied on each notifyDataSetChanged
     * and by clearViewMap.
     */
    private HashSet<View> mViewMap;
    private ExpandableStickyListHeadersListView mListView;
    private OnCloudFilePagerAdapterListener mOnCloudFilePagerAdapterListener;

    /**
     * Receives photo taps and check toggles; clickItem gets the item index in the data list, not
     * the row position.
     */
    public interface OnCloudFilePagerAdapterListener {
        public void clickItem(int position);

        public void checkItem();
    }

    public void setOnCloudFilePagerAdapterListener(OnCloudFilePagerAdapterListener l) {
        this.mOnCloudFilePagerAdapterListener = l;

    }

    /**
     * The list is held by reference, so changes made through this adapter act on the caller's
     * list. Section indices must be built after mDataLists is set and before the letters, which
     * read them. No padding is applied here; the list is only padded once notifyDataSetChanged
     * runs.
     */
    public FragmentCloudPhotoManagerAdapter(Context context, List<PhotoInfo> lists, ExpandableStickyListHeadersListView listView) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        mDataLists = lists;
        mSectionIndices = getSectionIndices();
        mSectionLetters = getSectionLetters();
        mOptions = ImageUtils.getOptionsForVideo();
        this.mListView = listView;
        mViewMap = new HashSet<>();
    }

    /**
     * Walks the item list once, starting a new section whenever the day string changes, and
     * records the row of that item.
     */
    private int[] getSectionIndices() {
        int[] mSectionIndices;
        if (mDataLists.size() <= 0) {
            mSectionIndices = new int[0];
        } else {
            ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
            String lastFirstLetter = getTimeStr(mDataLists.get(0).getTime());
            sectionIndices.add(0);
            for (int i = 1; i < mDataLists.size(); i++) {
                String tempstr = getTimeStr(mDataLists.get(i).getTime());
                if (!tempstr.equals(lastFirstLetter)) {
                    lastFirstLetter = tempstr;
                    // Converts item index to row index. Because addBlanks pads each day to an even
                    // count, a new day starts at an even i and i / 2 is exact. For example, A and
                    // B on day 1 followed by C and a blank on day 2 give boundaries at items 0 and
                    // 2, which are rows 0 and 1.
                    sectionIndices.add(i / 2);
                }
            }
            mSectionIndices = new int[sectionIndices.size()];
            for (int i = 0; i < sectionIndices.size(); i++) {
                mSectionIndices[i] = sectionIndices.get(i);
            }
        }
        return mSectionIndices;
    }

    /**
     * Day key used for grouping, headers and section letters; items with equal strings fall in the
     * same section.
     */
    public static String getTimeStr(long l) {
        return TimeUtils.longToStr(l, "yyyy-MM-dd");
    }

    private String[] getSectionLetters() {
        String[] letters = new String[mSectionIndices.length];
        for (int i = 0; i < mSectionIndices.length; i++) {
            // section indices are row positions; each row holds two items
            letters[i] = getTimeStr(mDataLists.get(mSectionIndices[i] * 2).getTime());
        }
        return letters;
    }

    @Override
    public int getCount() {
        // Counts rows, not items: each row shows two records, so a padded list of 6 records gives
        // 3 rows.
        return mDataLists.size() / 2;
    }

    @Override
    public Object getItem(int position) {
        return mDataLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        RelativeLayout left, right;
        ImageView leftPhoto, rightPhoto;
        ImageView leftSelect, rightSelect;
        TextView lefttime, righttime;
        TextView leftsize, rightsize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.fragmentcloudphotomanager_list_item, parent, false);
            holder.left = (RelativeLayout) convertView.findViewById(R.id.rl_left);
            holder.right = (RelativeLayout) convertView.findViewById(R.id.rl_right);
            holder.leftPhoto = (ImageView) convertView.findViewById(R.id.iv_left_photo);
            holder.rightPhoto = (ImageView) convertView.findViewById(R.id.iv_right_photo);
            holder.lefttime = (TextView) convertView.findViewById(R.id.tv_left_time);
            holder.righttime = (TextView) convertView.findViewById(R.id.tv_right_time);
            holder.leftSelect = (ImageView) convertView.findViewById(R.id.iv_left_check);
            holder.rightSelect = (ImageView) convertView.findViewById(R.id.iv_right_check);
            holder.leftsize = (TextView) convertView.findViewById(R.id.tv_left_size);
            holder.rightsize = (TextView) convertView.findViewById(R.id.tv_right_size);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        mViewMap.add(convertView);

        // The pair for this row; once addBlanks has run the list length is even, so index
        // position*2+1 exists.
        PhotoInfo info1 = mDataLists.get(position * 2);
        PhotoInfo info2 = mDataLists.get(position * 2 + 1);
        // A blank placeholder only ever fills the second slot of a day's last pair, so only the
        // right half is hidden and the left record is drawn alone.
        if (info2.isBlank()) {
            holder.right.setVisibility(View.INVISIBLE);
            ImageLoader.getInstance().displayImage(NetworkUrls.CAR_HTTP_HOST_FILE + info1.getThumbnail(), holder.leftPhoto, mOptions);
            holder.lefttime.setText(TimeUtils.longToStr(info1.getTime(), "MM-dd HH:mm:ss"));
            setSelectStatus(info1, holder.leftSelect);
            setFileSize(info1, holder.leftsize);
        } else {
            holder.right.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(NetworkUrls.CAR_HTTP_HOST_FILE + info1.getThumbnail(), holder.leftPhoto, mOptions);
            ImageLoader.getInstance().displayImage(NetworkUrls.CAR_HTTP_HOST_FILE + info2.getThumbnail(), holder.rightPhoto, mOptions);
            holder.lefttime.setText(TimeUtils.longToStr(info1.getTime(), "MM-dd HH:mm:ss"));
            holder.righttime.setText(TimeUtils.longToStr(info2.getTime(), "MM-dd HH:mm:ss"));
            setSelectStatus(info1, holder.leftSelect);
            setSelectStatus(info2, holder.rightSelect);
            setFileSize(info1, holder.leftsize);
            setFileSize(info2, holder.rightsize);
        }

        // Tags carry the item index in mDataLists so onClick can find the record; they are set on
        // every bind because converted views are reused for other rows.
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

    private void setFileSize(PhotoInfo info, TextView leftSize) {
        // Sizes of zero or below show a fixed 0.00K instead of going through FileUtils.
        if (info.getFileSize() > 0)
            leftSize.setText(FileUtils.getFileSize(info.getFileSize()));
        else
            leftSize.setText("0.00K");
    }

    private void setSelectStatus(PhotoInfo info, ImageView select) {
        // The check mark appears only in batch mode, showing the record's current selected flag;
        // otherwise it is removed from the layout.
        if (info.isBatch()) {
            select.setVisibility(View.VISIBLE);
            select.setSelected(info.isselected());

        } else {
            select.setVisibility(View.GONE);
        }
    }

    class HeaderViewHolder {
        TextView text;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder = null;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.fragmentcloudfilepager_list_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.tv_time);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // The header text is the day of the row's left item, which matches the right item because
        // padded pairs never cross days.
        CharSequence headerChar = TimeUtils.longToStr(mDataLists.get(position * 2).getTime(), "yyyy-MM-dd");
        holder.text.setText(headerChar);
        return convertView;
    }

    // 这个地方设置这个是因为这个好像可以标保证每个Header每个值的唯一性
    @Override
    public long getHeaderId(int i) {
        // Parses the day string back to a long, so every row of the same calendar day gets the
        // same id and shares one sticky header, whatever the time of day.
        return TimeUtils.strToLong(getTimeStr(mDataLists.get(i * 2).getTime()), "yyyy-MM-dd");
    }

    @Override
    public int getPositionForSection(int section) {
        // With no sections, every section maps to row 0.
        if (mSectionIndices.length == 0) {
            return 0;
        }

        // Out-of-range sections are clamped to the first or last one instead of throwing.
        if (section >= mSectionIndices.length) {
            section = mSectionIndices.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return mSectionIndices[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Finds the first section that starts after the row and returns the one before it. With
        // indices [0, 3, 5], row 4 stops at i = 2 and returns 1. Rows at or past the last start
        // fall through to the last section.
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

    public void clear() {
        // notifyDataSetChanged recomputes the section arrays anyway; addBlanks does nothing on an
        // empty list, so both stay empty.
        mDataLists.clear();
        mSectionIndices = new int[0];
        mSectionLetters = new String[0];
        notifyDataSetChanged();
    }

    /**
     * Overrides the base call so every data change re-pads the list and rebuilds the sections
     * before the list view asks for rows again.
     */
    public void notifyDataSetChanged() {
        // 字母表的顺序需要重新得到
        addBlanks();
        mSectionIndices = getSectionIndices();
        mSectionLetters = getSectionLetters();
        mViewMap.clear();
        // Called last so the list view reads the new count and headers only after all derived
        // state is consistent.
        super.notifyDataSetChanged();
    }

    /**
     * 该方法主要是用来当有某个时间点出现是单个的，就自动补充一个数据进去
     */
    private void addBlanks() {
        // Old blanks are removed first so padding is recomputed from the real records, which keeps
        // repeated calls from stacking placeholders.
        List<PhotoInfo> templists = new ArrayList<PhotoInfo>();
        for (int i = 0; i < mDataLists.size(); i++) {
            if (mDataLists.get(i).isBlank())
                templists.add(mDataLists.get(i));
        }

        // 首先需要进行判定 把所有的补充的数据都删除
        mDataLists.removeAll(templists);

        // count tracks how many records of the current day have been passed, including inserted
        // blanks.
        if (mDataLists.size() > 0) {
            String timeStr = getTimeStr(mDataLists.get(0).getTime());
            int count = 1;
            int size = mDataLists.size();
            for (int i = 1; i < size; i++) {
                if (timeStr.equals(getTimeStr(mDataLists.get(i).getTime()))) {
                    count++;
                    if (count % 2 == 0) {
                    } else {
                        // The list ends on an odd-sized day, so a blank with that record's time
                        // closes the last pair.
                        if (i == size - 1) {
                            PhotoInfo info = new PhotoInfo();
                            info.setTime(mDataLists.get(i).getTime());
                            info.setIsBlank(true);
                            mDataLists.add(info);
                        }
                    }
                } else {
                    // The day changed after an even group, so counting restarts for the new day,
                    // which is padded at once if this is the last record.
                    if (count % 2 == 0) {
                        timeStr = getTimeStr(mDataLists.get(i).getTime());
                        count = 1;
                        if (i == size - 1) {
                            PhotoInfo info = new PhotoInfo();
                            info.setTime(mDataLists.get(i).getTime());
                            info.setIsBlank(true);
                            mDataLists.add(info);
                        }
                    } else {
                        // The day changed after an odd group, so a blank dated like the previous
                        // record is inserted at i, shifting the new day's first record to i + 1.
                        // count becomes even and size grows, so the next iteration meets that same
                        // record and takes the even branch. Example: A on day 1 and B on day 2
                        // become A, blank, B, blank.
                        PhotoInfo info = new PhotoInfo();
                        info.setTime(mDataLists.get(i - 1).getTime());
                        info.setIsBlank(true);
                        mDataLists.add(i, info);
                        count++;
                        size++;
                    }
                }
            }
            // A single record never enters the loop, so it is padded here.
            if (size == 1) {
                PhotoInfo info = new PhotoInfo();
                info.setTime(mDataLists.get(0).getTime());
                info.setIsBlank(true);
                mDataLists.add(info);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left_check:
            case R.id.iv_right_check:
                // Toggles the tagged record's selection, mirrors it on the check view, then
                // notifies the listener through checkItem.
                PhotoInfo infocheck = mDataLists.get((int) v.getTag());
                infocheck.setIsselected(!infocheck.isselected());
                v.setSelected(infocheck.isselected());
                if (mOnCloudFilePagerAdapterListener != null)
                    mOnCloudFilePagerAdapterListener.checkItem();
                break;
            case R.id.iv_left_photo:
            case R.id.iv_right_photo:
                PhotoInfo infoclick = mDataLists.get((int) v.getTag());
                // Photo taps open the item only outside batch mode; in batch mode selection
                // changes only through the check mark.
                if (mOnCloudFilePagerAdapterListener != null && !infoclick.isBatch()) {
                    mOnCloudFilePagerAdapterListener.clickItem((int) v.getTag());
                }
                break;
            // Toggles selection and swaps the drawable directly, without calling the listener.
            case R.id.iv_select:
                int position = (int) v.getTag();
                PhotoInfo info = mDataLists.get(position);
                info.setIsselected(!info.isselected());
                ((ImageView) v).setImageResource(info.isselected() ? R.drawable.ic_batch_checked : R.drawable
                        .ic_batch_unchecked);
                break;

            default:
                break;
        }

    }

    @Override
    public void downloadSuccess(PhotoInfo info) {
        // Marks the first record with the same source path as status 2; only the model changes, so
        // rows show it when they are next bound.
        for (int j = 0; j < mDataLists.size(); j++) {
            PhotoInfo temp = mDataLists.get(j);
            if (info.getSrcPath().equals(temp.getSrcPath())) {
                temp.setStatus(2);
                break;
            }
        }
    }

    @Override
    public void deleteLocal(List<PhotoInfo> lists) {
        // For each deleted record, the first entry with a matching source path is reset to status
        // 0, at the cost of one scan of the list per deleted record.
        for (int i = 0; i < lists.size(); i++) {
            PhotoInfo info = lists.get(i);
            for (int j = 0; j < mDataLists.size(); j++) {
                PhotoInfo temp = mDataLists.get(j);
                if (info.getSrcPath().equals(temp.getSrcPath())) {
                    temp.setStatus(0);
                    break;
                }
            }
        }

    }

    public void clearViewMap() {
        mViewMap.clear();
    }

}
