/*
 * Shows locally stored photos in a sticky-header list, two photos per row, grouped by calendar day
 * with the newest first. notifyDataSetChanged sorts the shared list by descending time. It then
 * pads each day with blank PhotoInfo entries so every day has an even count and no row spans two
 * days, and rebuilds the section arrays from row numbers. getView and the header methods map row n
 * to list items 2n and 2n+1. Click handlers read the list index stored in each view's tag and
 * either toggle selection or report a photo tap to the listener. The list passed in is changed in
 * place by sorting, padding, clearing and downloads.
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
import com.prilalio.cartools.bean.PhotoInfo;
import com.prilalio.cartools.download.PhotoDownloadUtils;
import com.prilalio.cartools.util.FileUtils;
import com.prilalio.cartools.util.ImageUtils;
import com.prilalio.cartools.util.TimeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class FragmentLocalPhotoManagerAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer, View.OnClickListener, PhotoDownloadUtils.PhotoDownloadListener {

    private static final String TAG = FragmentLocalPhotoManagerAdapter.class.getSimpleName();
    private final Context mContext;
    private LayoutInflater mInflater; //得到一个LayoutInfalater对象用来导入布局
    /**
     * 分組总数据
     */
    private List<PhotoInfo> mDataLists;
    /**
     * 每个分组首个数据的日期
     */
    private String[] mSectionLetters;
    /**
     * 每个分组首个数据所在的行
     */
    private int[] mSectionIndices;
    /**
     * Display options from ImageUtils.getOptionsForVideo, used for every thumbnail load in
     * getView.
     */
    private DisplayImageOptions mOptions;
    private OnCloudFilePagerAdapterListener mOnCloudFilePagerAdapterListener;
    private ExpandableStickyListHeadersListView mListView;
    private View mCurrentView = null;
    /**
     * Collects every row view that getView hands out; it is emptied by notifyDataSetChanged and
     * clearViewMap.
     */
    private HashSet<View> mViewMap;
    private int mCurrentPosition = -1;
    /**
     * Puts newer times first: returns 1 when lhs is older, so lhs sorts after rhs. Equal times
     * give 0, and Collections.sort is stable, so such items keep their current relative order.
     */
    private Comparator comparator = new Comparator<PhotoInfo>() {
        @Override
        public int compare(PhotoInfo lhs, PhotoInfo rhs) {
            if (lhs.getTime() < rhs.getTime()){
                return  1;
            }else if (lhs.getTime() > rhs.getTime()){
                return -1;
            }else {
                return  0;
            }
        }
    };

    public void setOnCloudFilePagerAdapterListener(OnCloudFilePagerAdapterListener listener) {
        this.mOnCloudFilePagerAdapterListener = listener;
    }

    /**
     * The section arrays are built from the list exactly as given. Sorting and blank padding
     * happen only in notifyDataSetChanged, so until then the row arithmetic assumes the caller's
     * list is already ordered and padded.
     */
    public FragmentLocalPhotoManagerAdapter(Context context, List<PhotoInfo> mDataLists,ExpandableStickyListHeadersListView listview) {
        super();
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context); // 初始化 LayoutInflater 对象
        this.mDataLists = mDataLists;
        this.mSectionIndices = getSectionIndices();
        this.mSectionLetters = getSectionLetters();
        this.mOptions = ImageUtils.getOptionsForVideo();
        this.mListView = listview;
        this.mViewMap = new HashSet<>();
    }

    /**
     * Returns the row number where each day group starts, not the list index; an empty list gives
     * an empty array.
     */
    private int[] getSectionIndices() {

        final int[] sections;
        if (mDataLists.size() <= 0) {
            sections = new int[0];
        } else {
            ArrayList<Integer> sectionIndices = new ArrayList<>();
            String lastFirstChar = getTimeStr(mDataLists.get(0).getTime()); //第一个的时间
            sectionIndices.add(0);
            for (int i = 1; i < mDataLists.size(); i++) {
                String tempstr = getTimeStr(mDataLists.get(i).getTime());
                if (!tempstr.equals(lastFirstChar)) {
                    lastFirstChar = tempstr;
                    // Because addBlanks makes every earlier group even, a new day always starts at
                    // an even list index, so i / 2 is its exact row. Example: 3 photos on day A
                    // padded to 4, then day B at index 4, gives row 2.
                    int toAdd = i / 2;
                    sectionIndices.add(toAdd);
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
     * The yyyy-MM-dd string is the grouping key shared by padding, section starts, section labels
     * and header ids.
     */
    public static String getTimeStr(long time) {
        return TimeUtils.longToStr(time, "yyyy-MM-dd");

    }

    private String[] getSectionLetters() {
        String[] letters = new String[mSectionIndices.length];
        for (int i = 0; i < mSectionIndices.length; i++) {
            // 分组位置按行计，每行两个数据
            letters[i] = getTimeStr(mDataLists.get(mSectionIndices[i] * 2).getTime());
        }
        return letters;
    }

    @Override
    public int getCount() {

        // One row per pair. Padding makes the size even whenever the list is not empty, so 6 items
        // give 3 rows and no photo is dropped.
        return mDataLists.size() / 2 ;
    }

    @Override
    public Object getItem(int position) {
        return mDataLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A recycled row already holds its looked-up children in the tag, so inflation and
        // findViewById run only for new rows.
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
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The same view can be added more than once as it is recycled; the set keeps only one
        // entry.
        mViewMap.add(convertView);
        // Row 2, for example, binds list items 4 and 5.
        final PhotoInfo info1 = mDataLists.get(position * 2);
        final PhotoInfo info2 = mDataLists.get(position * 2 + 1);
        // A blank can only be the second item of a pair, because padding always follows an odd
        // group's last photo. INVISIBLE, unlike GONE, keeps the right cell's space in the row.
        if (info2.isBlank()){ /**如果为空*/
            holder.right.setVisibility(View.INVISIBLE);
            ImageLoader.getInstance().displayImage("file://" + info1.getLocalpath(), holder.leftPhoto, mOptions);
            holder.lefttime.setText(TimeUtils.longToStr(info1.getTime(), "MM-dd HH:mm:ss"));
            setSelectStatus(info1, holder.leftSelect);
            setFileSize(info1,holder.leftsize);

        } else {
            holder.right.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage("file://" + info1.getLocalpath(), holder.leftPhoto, mOptions);
            ImageLoader.getInstance().displayImage("file://" + info2.getLocalpath(), holder.rightPhoto, mOptions);
            holder.lefttime.setText(TimeUtils.longToStr(info1.getTime(), "MM-dd HH:mm:ss"));
            holder.righttime.setText(TimeUtils.longToStr(info2.getTime(), "MM-dd HH:mm:ss"));
            setSelectStatus(info1, holder.leftSelect);
            setSelectStatus(info2, holder.rightSelect);
            setFileSize(info1,holder.leftsize);
            setFileSize(info2,holder.rightsize);

        }
        // The tags hold list indices rather than row numbers, so onClick can fetch the PhotoInfo
        // directly. Listeners are reattached on every bind because rows are recycled.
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

    private void setFileSize(PhotoInfo info,TextView leftsize) {
        // A size of zero or less shows a fixed "0.00K" instead of calling FileUtils.
        if (info.getFileSize() > 0){
            leftsize.setText(FileUtils.getFileSize(info.getFileSize()));
        }else {
            leftsize.setText("0.00K");
        }
    }

    private void setSelectStatus(PhotoInfo info, ImageView select) {
        // The check icon is shown only in batch mode; otherwise it is GONE and cannot be tapped.
        if (info.isBatch()){
            select.setVisibility(View.VISIBLE);
            select.setSelected(info.isselected());
        }else {
            select.setVisibility(View.GONE);
        }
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
        // The header text uses the left item of the row, which padding guarantees is on the same
        // day as the right item.
        final CharSequence headerChar = TimeUtils.longToStr(mDataLists.get(position * 2).getTime(), "yyyy-MM-dd");

        holder.text.setText(headerChar);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Turning the day string back into a long gives every row of the same day an equal id,
        // which is how the sticky list decides which rows share a header.
        return TimeUtils.strToLong(getTimeStr(mDataLists.get(position * 2).getTime()),"yyyy-MM-dd");
    }

    @Override
    public int getPositionForSection(int section) {
        // With no sections, every lookup points to row 0.
        if (mSectionIndices.length == 0) {
            return 0;
        }
        // Out-of-range sections are clamped to the first or last section instead of throwing.
        if (section >= mSectionIndices.length) {
            section = mSectionIndices.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return mSectionIndices[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the section before the first start that lies past the position. Example: starts
        // [0,2,5] and row 3 stop at 5, giving section 1; row 7 falls through to the last section,
        // 2. An empty array gives -1.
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
     * Empties the shared list and both section arrays. The refresh then runs sort and padding on
     * an empty list, which leave it empty.
     */
    public void clear() {
        mDataLists.clear();
        mSectionIndices = new int[0];
        mSectionLetters = new String[0];
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {

        // Sorting must come first, because padding counts runs of equal days and needs them next
        // to each other. The section arrays are rebuilt last, since they depend on the padded
        // indices.
        Collections.sort(mDataLists,comparator);
        addBlanks();
        mSectionIndices = getSectionIndices();
        mSectionLetters = getSectionLetters();
        // 清除View图片的Map
        mViewMap.clear();

        super.notifyDataSetChanged();
    }

    /**
     * Inserts blanks so that every day group in the sorted list has an even size. k counts the
     * photos seen so far in the current day.
     */
    private void addBlanks(){
        //确认是否包含空数据
        List<PhotoInfo> templists = new ArrayList<>();
        for (int i = 0;i<mDataLists.size();i++){
            /**将空数据移除List，并保留在templists*/
            if (mDataLists.get(i).isBlank()){
                templists.add(mDataLists.get(i));
            }
        }
        // Old blanks are removed first, so repeated refreshes do not pile up padding.
        mDataLists.removeAll(templists);
        if (mDataLists.size() > 0){
            String timeStr = getTimeStr(mDataLists.get(0).getTime());
            int k = 1;
            PhotoInfo info = null;
            int size = mDataLists.size();
            for (int i = 1;i<size;i++){
                String tempstr = getTimeStr(mDataLists.get(i).getTime());
                if (timeStr.equals(tempstr)){
                    k++;
                    // The list ends on an odd group, so a blank of the same day is appended.
                    if (k%2 != 0 && i == size-1){
                         info = new PhotoInfo();
                        info.setTime(mDataLists.get(i).getTime());
                        info.setIsBlank(true);
                        mDataLists.add(info);
                    }
                }else {
                    // The previous day was even, so the new day starts counting at 1. If this lone
                    // photo is the last one, it gets a blank partner.
                    if (k%2 == 0){
                        timeStr = getTimeStr(mDataLists.get(i).getTime());
                        k = 1;
                        if (i == size -1) {
                            info = new PhotoInfo();
                            info.setTime(mDataLists.get(i).getTime());
                            info.setIsBlank(true);
                            mDataLists.add(info);
                        }
                    }else {
                        // The previous day ended odd, so a blank with that day's time is inserted
                        // before the new day. k becomes even and size grows, so the next pass
                        // re-reads the shifted new-day photo and takes the even branch. Example:
                        // A,A,A,B becomes A,A,A,blank,B,blank.
                        info = new PhotoInfo();
                        info.setTime(mDataLists.get(i-1).getTime());
                        info.setIsBlank(true);
                        mDataLists.add(i,info);
                        k++;
                        size++;
                    }
                }
            }

         /**只有一个的应当变成右侧的白数据*/
            if (size == 1){
                // A single photo never enters the loop, so it is paired with a blank here.
                info = new PhotoInfo();
                info.setTime(mDataLists.get(0).getTime());
                info.setIsBlank(true);
                mDataLists.add(info);
            }


        }
    }


    class HeaderViewHolder {
        TextView text;
    }
    class ViewHolder {
        RelativeLayout left;
        RelativeLayout right;

        ImageView leftPhoto;
        ImageView rightPhoto;

        TextView lefttime;
        TextView righttime;

        ImageView leftSelect;
        TextView leftsize;
        ImageView rightSelect;
        TextView rightsize;
    }

    public void clearViewMap() {
        mViewMap.clear();
    }

    /**
     * clickItem receives the list index of the tapped photo, not the row; checkItem only signals
     * that some selection changed.
     */
    public interface OnCloudFilePagerAdapterListener {

        void clickItem(int position);

        void checkItem();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left_check:
            case R.id.iv_right_check:
                // Flips the stored selection and mirrors it on the icon, so the state survives
                // when the row is recycled and rebound.
                int position = (int) v.getTag();
                PhotoInfo result = mDataLists.get(position);
                result.setIsselected(!result.isselected());
                v.setSelected(result.isselected());
                if (mOnCloudFilePagerAdapterListener != null) {
                    mOnCloudFilePagerAdapterListener.checkItem();
                }
                break;
            case R.id.iv_select:
                int position1 = (int) v.getTag();
                PhotoInfo result1 = mDataLists.get(position1);
                result1.setIsselected(!result1.isselected());
                ((ImageView) v).setImageResource(result1.isselected() ? R.drawable.ic_batch_checked : R.drawable.ic_batch_unchecked
                );
                break;
            case R.id.iv_left_photo:
            case R.id.iv_right_photo:
                // Photo taps are passed on only outside batch mode; in batch mode they do nothing
                // here.
                PhotoInfo info = mDataLists.get((Integer) v.getTag());
                /**只有在非批量情况下，才回调点击*/
                if (mOnCloudFilePagerAdapterListener != null && !info.isBatch()) {
                    mOnCloudFilePagerAdapterListener.clickItem((Integer) v.getTag());
                }
                break;
        }
    }

    @Override
    public void downloadSuccess(PhotoInfo info) {
        // A downloaded photo copies the batch mode of the first current item and starts
        // unselected; into an empty list it goes with batch mode off.
        if (mDataLists.size()> 0){
            info.setBatch(mDataLists.get(0).isBatch());
            info.setIsselected(false);
        }else {
            info.setBatch(false);
            info.setIsselected(false);
        }
        // Inserting at the front is enough, because notifyDataSetChanged re-sorts by time and
        // re-pads the list anyway.
        mDataLists.add(0,info);
        notifyDataSetChanged();
    }

    @Override
    public void deleteLocal(List<PhotoInfo> lists) {

    }


}
