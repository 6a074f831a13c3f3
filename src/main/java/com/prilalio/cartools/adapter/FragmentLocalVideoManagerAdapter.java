/*
 * Backs a sticky-header list that shows video files two per row, grouped under date headers. One
 * flat list feeds the rows: row p draws entry 2p on the left and 2p+1 on the right. addBlanks pads
 * each run of same-day entries with blank placeholders so no row mixes two days, and
 * notifyDataSetChanged re-runs that padding and recomputes the date sections before the list
 * redraws. Download events arrive by file name, are matched to a list index and then to a row view
 * recorded by getView, so one row can be redrawn without rebinding the list. Clicks on a row's
 * check, play and download views carry the flat index as their tag and are forwarded to the
 * registered listener.
 */
package com.prilalio.cartools.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.prilalio.cartools.R;
import com.prilalio.cartools.bean.EventInfo;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.util.FileUtils;
import com.prilalio.cartools.util.ImageUtils;
import com.prilalio.cartools.util.TimeUtils;
import com.prilalio.cartools.widget.DownloadController;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * 本地文件列表适配器
 */
public class FragmentLocalVideoManagerAdapter extends BaseAdapter implements
        StickyListHeadersAdapter, SectionIndexer, View.OnClickListener,
        DownloadProgressListener, View.OnLongClickListener {

    /**
     * Registers the receiver of row actions. While none is set, play and download-controller
     * clicks are ignored, but check toggles still flip the entry's selection.
     */
    public void setOnCloudFilePagerAdapterListener(
            OnLocalVideoManagerAdapterListener mOnCloudFilePagerAdapterListener) {
        this.mOnCloudFilePagerAdapterListener = mOnCloudFilePagerAdapterListener;
    }

    private OnLocalVideoManagerAdapterListener mOnCloudFilePagerAdapterListener;

    /**
     * Callbacks raised from onClick. Every int argument is the flat index into the adapter's list
     * (row * 2, plus 1 for the right column), not the row position.
     */
    public interface OnLocalVideoManagerAdapterListener {
        public void download(int position);

        public void itemclick(int index);

        public void itemcheck();

        public void deleteItem(int position);
    }

    private final Context mContext;
    private LayoutInflater mInflater;
    private List<VideoFileInfo> mVideoInfos;
    /**
     * Row positions where each date group begins, parallel to mSectionLetters; rebuilt on every
     * notifyDataSetChanged.
     */
    private int[] mSectionIndices;
    /**
     * Day strings (yyyy-MM-dd) returned by getSections, one per entry of mSectionIndices.
     */
    private String[] mSectionLetters;
    private DisplayImageOptions mOptions;
    private ExpandableStickyListHeadersListView mListView;
    /**
     * Every row view handed out by getView since the last refresh. getViewHolder scans it to
     * redraw a row when a download event arrives, and it is emptied on refresh because all rows
     * are about to be bound again.
     */
    private HashSet<View> mViewMap;

    /**
     * Keeps the given list object itself, so padding in addBlanks, clear and deletions change the
     * caller's list too. Sections are computed here from the list as passed; blanks are inserted
     * only when notifyDataSetChanged runs.
     */
    public FragmentLocalVideoManagerAdapter(Context context, List<VideoFileInfo> list,
                                            ExpandableStickyListHeadersListView listview) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mVideoInfos = list;
        mSectionIndices = getSectionIndices();
        mSectionLetters = getSectionLetters();
        mOptions = ImageUtils.getOptionsForVideo();
        mListView = listview;
        mViewMap = new HashSet<View>();
    }

    /**
     * Finds the flat index where each new day starts and halves it to get the row position. The
     * halving relies on each day's run having even length, which addBlanks arranges: days
     * A,A,A,blank,B,blank start at flat 0 and 4, giving rows 0 and 2. An empty list yields no
     * sections.
     */
    private int[] getSectionIndices() {
        int[] result;
        if (mVideoInfos.size() <= 0) {
            result = new int[0];
        } else {
            ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
            String lastFirst = getTimeStr(mVideoInfos.get(0).getStarttime());
            sectionIndices.add(0);
            for (int i = 1; i < mVideoInfos.size(); i++) {
                String tempstr = getTimeStr(mVideoInfos.get(i).getStarttime());
                if (!tempstr.equals(lastFirst)) {
                    lastFirst = tempstr;
                    sectionIndices.add(i);
                }
            }
            result = new int[sectionIndices.size()];
            for (int i = 0; i < sectionIndices.size(); i++) {
                result[i] = sectionIndices.get(i) / 2;
            }
        }
        return result;
    }

    /**
     * Reduces a timestamp to its day, the key used for grouping, padding, sections and header ids.
     */
    private String getTimeStr(long time) {
        return TimeUtils.longToStr(time, "yyyy-MM-dd");
    }

    /**
     * Maps each section's row back to its left entry (row * 2) and uses that entry's day as the
     * section label.
     */
    private String[] getSectionLetters() {
        String[] letters = new String[mSectionIndices.length];
        for (int i = 0; i < mSectionIndices.length; i++) {
            letters[i] = getTimeStr(mVideoInfos.get(mSectionIndices[i] * 2).getStarttime());
        }
        return letters;
    }

    @Override
    public int getCount() {
        // Two entries per row, so six entries give three rows; with the padding every day
        // contributes an even count.
        return mVideoInfos.size() / 2;
    }

    @Override
    public Object getItem(int position) {
        return mVideoInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(
                    R.layout.fragmentlocalvideomanager_list_item, parent, false);
            holder.left = (RelativeLayout) convertView.findViewById(R.id.rl_left);
            holder.right = (RelativeLayout) convertView.findViewById(R.id.rl_right);
            holder.leftPhoto = (ImageView) convertView.findViewById(R.id.iv_left_photo);
            holder.rightPhoto = (ImageView) convertView.findViewById(R.id.iv_right_photo);
            holder.leftVideoType = (TextView) convertView.findViewById(R.id.tv_left_videotype);
            holder.rightVideoType = (TextView) convertView.findViewById(R.id.tv_right_videotype);
            holder.lefttime = (TextView) convertView.findViewById(R.id.tv_left_time);
            holder.righttime = (TextView) convertView.findViewById(R.id.tv_right_time);
            holder.leftSelect = (ImageView) convertView.findViewById(R.id.iv_left_check);
            holder.rightSelect = (ImageView) convertView.findViewById(R.id.iv_right_check);
            holder.leftDownloadcontroller = (DownloadController) convertView
                    .findViewById(R.id.left_controller);
            holder.rightDownloadcontroller = (DownloadController) convertView
                    .findViewById(R.id.right_controller);
            holder.leftPlay = (ImageView) convertView.findViewById(R.id.iv_left_play);
            holder.rightPlay = (ImageView) convertView.findViewById(R.id.iv_right_play);
            holder.leftSize = (TextView) convertView.findViewById(R.id.tv_left_size);
            holder.rightSize = (TextView) convertView.findViewById(R.id.tv_right_size);
            holder.leftDuration = (TextView) convertView.findViewById(R.id.tv_left_duration);
            holder.rightDuration = (TextView) convertView.findViewById(R.id.tv_right_duration);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Recorded so download callbacks can find this view later; being a set, it stores a
        // recycled view only once.
        mViewMap.add(convertView);
        final VideoFileInfo info1 = mVideoInfos.get(position * 2);
        final VideoFileInfo info2 = mVideoInfos.get(position * 2 + 1);
        // A blank right entry is padding from addBlanks. Only the left half is filled, and the
        // right half is made INVISIBLE rather than GONE, so the left cell keeps its width.
        if (info2.isBlank()) {
            holder.right.setVisibility(View.INVISIBLE);
            setDownloadStatus(info1, holder.leftPlay,
                    holder.leftDownloadcontroller);//下载状态
            // 缩略图；
            displayThumbnail(holder.leftPhoto, info1);
            // 视频类型
            setVideoType(info1, holder.leftVideoType);
            // 时间
            holder.lefttime.setText(TimeUtils.longToStr(info1.getStarttime(),
                    "MM-dd HH:mm:ss"));
            // 选中状态
            setSelectStatus(info1, holder.leftSelect);
            // 文件大小
            setFileSize(info1, holder.leftSize);
            // 时长
            holder.leftDuration.setText(TimeUtils
                    .getDuration(info1.getEndtime() - info1.getStarttime()));
            // 左控件的下载进度
            setDownloadProgress(holder.leftDownloadcontroller,
                    info1.getCurrentsize(), info1.getSize());
        } else {
            // Both halves hold real files, so each goes through the same binding steps.
            holder.right.setVisibility(View.VISIBLE);// 显示
            setDownloadStatus(info1, holder.leftPlay,
                    holder.leftDownloadcontroller);//下载状态
            setDownloadStatus(info2, holder.rightPlay,
                    holder.rightDownloadcontroller);
            // 缩略图；
            displayThumbnail(holder.leftPhoto, info1);
            displayThumbnail(holder.rightPhoto, info2);
            // 视频类型
            setVideoType(info1, holder.leftVideoType);
            setVideoType(info2, holder.rightVideoType);
            // 时间
            holder.lefttime.setText(TimeUtils.longToStr(info1.getStarttime(),
                    "MM-dd HH:mm:ss"));
            holder.righttime.setText(TimeUtils.longToStr(info2.getStarttime(),
                    "MM-dd HH:mm:ss"));
            // 选中状态
            setSelectStatus(info1, holder.leftSelect);
            setSelectStatus(info2, holder.rightSelect);
            // 文件大小
            setFileSize(info1, holder.leftSize);
            setFileSize(info2, holder.rightSize);
            // 时长
            holder.leftDuration.setText(TimeUtils
                    .getDuration(info1.getEndtime() - info1.getStarttime()));
            holder.rightDuration.setText(TimeUtils
                    .getDuration(info2.getEndtime() - info2.getStarttime()));
            // 下载进度
            setDownloadProgress(holder.leftDownloadcontroller,
                    info1.getCurrentsize(), info1.getSize());
            setDownloadProgress(holder.rightDownloadcontroller,
                    info2.getCurrentsize(), info2.getSize());
        }

        // Tags carry the flat list index that onClick reads back to pick the entry. They are reset
        // on every bind because recycled views arrive with a previous row's tags.
        holder.leftDownloadcontroller.setTag(position * 2);
        holder.rightDownloadcontroller.setTag(position * 2 + 1);
        holder.leftDownloadcontroller.setOnClickListener(this);
        holder.rightDownloadcontroller.setOnClickListener(this);
        //控件标记为filename，便于多条记录时查找位置
        holder.lefttime.setTag(info1.getFilename());
        holder.righttime.setTag(info2.getFilename());
        holder.leftSelect.setTag(position * 2);
        holder.rightSelect.setTag(position * 2 + 1);
        holder.leftSelect.setOnClickListener(this);
        holder.rightSelect.setOnClickListener(this);
        holder.leftPlay.setTag(position * 2);
        holder.rightPlay.setTag(position * 2 + 1);
        holder.leftPlay.setOnClickListener(this);
        holder.rightPlay.setOnClickListener(this);
        // Long presses go to onLongClick, which does not consume them.
        holder.leftPlay.setOnLongClickListener(this);
        holder.rightPlay.setOnLongClickListener(this);
        return convertView;
    }

    /**
     * 下载缩略图并保存在本地
     */
    public void displayThumbnail(ImageView thumbimageview, final VideoFileInfo info) {
        // Without a local copy, the remote thumbnail URL is loaded, and the loaded bitmap is
        // handed to saveThumbnailToSD so later binds of matching entries read from disk.
        if (TextUtils.isEmpty(info.getLocalthumbnail())) {
            ImageLoader.getInstance().displayImage(
                    info.getThumbnail(),
                    thumbimageview,
                    mOptions,
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                                      View view, Bitmap loadedImage) {
                            saveThumbnailToSD(imageUri, loadedImage);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri,
                                                       View view) {
                        }
                    });
        } else {
            ImageLoader.getInstance().displayImage(
                    "file://" + info.getLocalthumbnail(), thumbimageview,
                    mOptions);
        }
    }

    /**
     * Writes the bitmap to the cache file derived from its URL, then records that path on each
     * non-blank entry with the same thumbnail URL and saves each one to the database. One download
     * thus serves every entry sharing that thumbnail.
     */
    public void saveThumbnailToSD(final String thumbnailUrl, final Bitmap bitmap) {
        // Decoding and writing the bitmap run on the thread pool rather than the UI thread. The
        // list and database update run on the UI thread afterwards.
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                String url = params[0];
                String path = VideoFileInfo.getCachFileThumbnailName(mContext,
                        url);
                try {
                    // Quality is 100. A failed write is only logged; the path is still returned
                    // and recorded on the entries below.
                    ImageUtils.saveImageToSD(mContext, path, bitmap, 100);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return path;
            }

            @Override
            protected void onPostExecute(String path) {
                for (int i = 0; i < mVideoInfos.size(); i++) {
                    VideoFileInfo info = mVideoInfos.get(i);
                    // isBlank is tested first, so padding entries are not asked for a thumbnail.
                    if (!info.isBlank() && info.getThumbnail().equals(thumbnailUrl)) {
                        info.setLocalthumbnail(path);
                        Dao<VideoFileInfo, Integer> dao = VideoFileInfo.getDao();
                        try {
                            dao.update(info);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, thumbnailUrl);

    }

    /**
     * 显示文件大小
     */
    private void setFileSize(VideoFileInfo info, TextView leftSize) {
        // Entries with a zero or negative size show a fixed 0.00M instead of a formatted value.
        if (info.getSize() > 0) {
            leftSize.setText(FileUtils.getFileSize(info.getSize()));
        } else {
            leftSize.setText("0.00M");
        }
    }

    /**
     * 设置选中状态
     */
    private void setSelectStatus(VideoFileInfo info, ImageView select) {
        // The check mark appears only in batch mode, with its selected state mirroring the entry's
        // flag. Outside batch mode the view is removed from layout.
        if (info.isBatch()) {
            select.setVisibility(View.VISIBLE);
            select.setSelected(info.isselected());
        } else {
            select.setVisibility(View.GONE);
        }
    }

    /**
     * 根据视频类型显示图标
     */
    private void setVideoType(VideoFileInfo info, TextView videotype) {
        Drawable drawable;
        // Picks label and icon by event type; any type not listed falls back to the normal-video
        // label and icon.
        if (info.getEventtype() == EventInfo.EVENT_TYPE_BRAKE) {
            videotype.setText(mContext.getResources().getString(
                    R.string.brake));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_braking);
        } else if (info.getEventtype() == EventInfo.EVENT_TYPE_LOCK) {
            videotype.setText(mContext.getResources().getString(
                    R.string.lockvideo));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_lockvideo);
        } else if (info.getEventtype() == EventInfo.EVENT_TYPE_START) {
            videotype.setText(mContext.getResources().getString(
                    R.string.startcar));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_fireball);
        } else if (info.getEventtype() == EventInfo.EVENT_TYPE_STOP) {
            videotype.setText(mContext.getResources().getString(
                    R.string.stopcar));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_flameout);
        } else if (info.getEventtype() == EventInfo.EVENT_TYPE_SPEED_FAST) {
            videotype.setText(mContext.getResources().getString(
                    R.string.speedfast));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_speedfast);
        } else if (info.getEventtype() == EventInfo.EVENT_TYPE_SPEED_SLOW) {
            videotype.setText(mContext.getResources().getString(
                    R.string.speedslow));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_speedslow);
        } else if (info.getEventtype() == EventInfo.EVENT_TYPE_NORMAL) {
            videotype.setText(mContext.getResources().getString(
                    R.string.normalvideo));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_speednormal);
        } else {
            videotype.setText(mContext.getResources().getString(
                    R.string.normalvideo));
            drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_speednormal);
        }
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // intrinsic size first; without this the icon would not show.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        videotype.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * 设置下载状态
     */
    private void setDownloadStatus(VideoFileInfo info, ImageView play,
                                   DownloadController downloadcontroller) {
        // Status 3 means downloaded: the controller is hidden and the play icon shown. Any other
        // status shows the controller with that status and blanks the play image, so a bind resets
        // both views either way.
        if (info.getStatus() == 3) {// 已经下载
            downloadcontroller.setVisibility(View.GONE);
            play.setImageResource(R.drawable.ic_fragmentvideoplayer_play);
        } else {
            downloadcontroller.setVisibility(View.VISIBLE);//显示下载控制控件
            downloadcontroller.setDownloadStatus(info.getStatus());
            play.setImageResource(R.color.transparent);
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // The header is built from the row's left entry, which shares its day with the right entry
        // because of the padding.
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(
                    R.layout.fragmentcloudfilepager_list_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.tv_time);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // 头部显示当前行的日期
        CharSequence headerChar = TimeUtils.longToStr(
                mVideoInfos.get(position * 2).getStarttime(), "yyyy-MM-dd");
        holder.text.setText(headerChar);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // 以日期对应的时间戳作为头部ID
        long time;
        // Formatting to a day and parsing back drops the time of day. Entries hours apart on one
        // day therefore give the same id, and the sticky list groups their rows under one header.
        time = TimeUtils.strToLong(
                getTimeStr(mVideoInfos.get(position * 2).getStarttime()),
                "yyyy-MM-dd");
        return time;
    }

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

    class HeaderViewHolder {
        TextView text;
    }

    /**
     * Cached views for one row; each widget comes in a left and a right copy, one per column.
     */
    class ViewHolder {
        RelativeLayout left;
        RelativeLayout right;
        ImageView leftPhoto;
        ImageView rightPhoto;
        TextView leftVideoType;
        TextView rightVideoType;
        ImageView leftSelect;
        ImageView rightSelect;
        TextView lefttime;
        TextView righttime;
        TextView leftSize;
        TextView rightSize;
        ImageView leftPlay;
        ImageView rightPlay;
        TextView leftDuration;
        TextView rightDuration;
        DownloadController leftDownloadcontroller;
        DownloadController rightDownloadcontroller;
    }

    /**
     * 清空
     */
    public void clear() {
        // Empties the shared list and the section arrays. The refresh that follows recomputes them
        // from the empty list, leaving zero rows.
        mVideoInfos.clear();
        mSectionIndices = new int[0];
        mSectionLetters = new String[0];
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        mViewMap.clear();
        addBlanks();
        mSectionIndices = getSectionIndices();
        mSectionLetters = getSectionLetters();
        super.notifyDataSetChanged();
    }

    /**
     * 添加空白文件
     */
    private void addBlanks() {
        // Old padding is removed first so repeated refreshes do not pile up blanks.
        List<VideoFileInfo> templists = new ArrayList<VideoFileInfo>();
        for (int i = 0; i < mVideoInfos.size(); i++) {
            if (mVideoInfos.get(i).isBlank()) {
                templists.add(mVideoInfos.get(i));
            }
        }
        mVideoInfos.removeAll(templists);
        // Walks runs of adjacent same-day entries; count is the run length so far, inserted blanks
        // included. Every odd run gets one blank so each day fills whole rows. A day that
        // reappears later in the list starts a new run. Example: days A,A,A,B. At B the run of
        // three is odd, so a blank goes in before B. B then begins a new run as the last entry and
        // gets a blank appended, giving A,A,A,blank,B,blank.
        if (mVideoInfos.size() > 0) {
            String timeStr = getTimeStr(mVideoInfos.get(0).getStarttime());
            int count = 1;
            int size = mVideoInfos.size();
            for (int i = 1; i < size; i++) {
                if (timeStr.equals(getTimeStr(mVideoInfos.get(i)
                        .getStarttime()))) {
                    count++;
                    if (count % 2 == 0) {
                        //当前位置的时间不变，则右侧不能为空
                    } else {
                        //当前位置的时间不变，则右侧为空，如果是最后一个，则创建并添加到最后
                        if (i == size - 1) {//是最后一个
                            VideoFileInfo info = new VideoFileInfo();
                            // The blank takes the entry's start time so it counts toward the same
                            // day for sections and headers.
                            info.setStarttime(mVideoInfos.get(i).getStarttime());
                            info.setIsBlank(true);
                            mVideoInfos.add(info);
                        }
                    }
                } else {
                    if (count % 2 == 0) {
                        //前面已经是结对的，左右分别显示
                        timeStr = getTimeStr(mVideoInfos.get(i)
                                .getStarttime());
                        count = 1;
                        if (i == size - 1) {
                            //只剩下一个了，右侧添加空白
                            VideoFileInfo info = new VideoFileInfo();
                            info.setStarttime(mVideoInfos.get(i).getStarttime());
                            info.setIsBlank(true);
                            mVideoInfos.add(info);
                        }
                    } else {
                        //前面是一个，当前是另一个，需要补齐
                        VideoFileInfo info = new VideoFileInfo();
                        info.setStarttime(mVideoInfos.get(i - 1).getStarttime());
                        info.setIsBlank(true);
                        // Inserting at i shifts the new-day entry to i+1. count becomes even and
                        // size grows, so the next pass reaches that entry and starts its run
                        // fresh.
                        mVideoInfos.add(i, info);
                        count++;
                        size++;
                    }
                }
            }
            // A single entry never enters the loop, so it is padded here.
            if (size == 1) {//只有一个，右侧添加空白
                VideoFileInfo info = new VideoFileInfo();
                info.setStarttime(mVideoInfos.get(0).getStarttime());
                info.setIsBlank(true);
                mVideoInfos.add(info);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_download:
                if (mOnCloudFilePagerAdapterListener != null) {
                    mOnCloudFilePagerAdapterListener.download((Integer) v
                            .getTag());
                }
                break;
            // Toggles the entry and swaps the image directly, without notifying the listener.
            case R.id.iv_select:
                int position = (Integer) v.getTag();
                VideoFileInfo info = mVideoInfos.get(position);
                info.setIsselected(!info.isselected());
                ((ImageView) v).setImageResource(info.isselected() ? R.drawable.ic_batch_checked : R.drawable.ic_batch_unchecked);
                break;
            case R.id.iv_left_check:
            case R.id.iv_right_check:
                // Toggles selection, shows it through the view's selected state, then notifies the
                // listener without an index.
                VideoFileInfo infocheck = mVideoInfos.get((Integer) v
                        .getTag());
                infocheck.setIsselected(!infocheck.isselected());
                v.setSelected(infocheck.isselected());
                if (mOnCloudFilePagerAdapterListener != null) {
                    mOnCloudFilePagerAdapterListener.itemcheck();
                }
                break;
            case R.id.iv_left_play:
            case R.id.iv_right_play:
                if (mOnCloudFilePagerAdapterListener != null) {
                    VideoFileInfo infoclick = mVideoInfos.get((Integer) v
                            .getTag());
                    if (!infoclick.isBatch()) {//非批量模式时才响应播放点击
                        mOnCloudFilePagerAdapterListener.itemclick((Integer) v
                                .getTag());
                    }
                }
                break;
            case R.id.left_controller:
            case R.id.right_controller:
                if (mOnCloudFilePagerAdapterListener != null) {
                    int downloadposition = (Integer) v.getTag();
                    // Status 4 sends deleteItem for that index; any other status asks the listener
                    // to download it.
                    if (mVideoInfos.get(downloadposition).getStatus() == 4) {
                        mOnCloudFilePagerAdapterListener.deleteItem(downloadposition);
                    } else {
                        mOnCloudFilePagerAdapterListener.download(downloadposition);
                    }
                }
                break;
            default:
        }
    }

    /**
     * Linear search for the first entry with this name, or -1 when none matches. The argument must
     * be non-null, since equals is called on it.
     */
    private int getViewPosition(String filename) {
        int viewposition = -1;
        for (int i = 0; i < mVideoInfos.size(); i++) {
            if (filename.equals(mVideoInfos.get(i).getFilename())) {
                viewposition = i;
                break;
            }
        }
        return viewposition;
    }

    /**
     * 设置当前下载控件的大小
     *
     * @param filename 文件名作为标记
     * @param size     文件大小
     */
    @Override
    public void setFileSize(String filename, int size) {
        // Only the model is updated. The new size shows when the row is next bound or when a
        // progress event redraws it.
        int position = getViewPosition(filename);
        if (position > -1) {
            VideoFileInfo info = mVideoInfos.get(position);
            info.setSize(size);
        }
    }

    /**
     * 当前下载控件的进度百分比
     *
     * @param filename    文件名称，做标记
     * @param currentsize 文件当前大小
     */
    @Override
    public void onDownloadProgress(String filename, int currentsize) {
        int position = getViewPosition(filename);
        if (position > -1) {
            VideoFileInfo info = mVideoInfos.get(position);
            info.setCurrentsize(currentsize);
            // If no recorded view shows this file, only the model changes, and the next bind shows
            // the progress.
            ViewHolder holder = getViewHolder(position, filename);
            if (holder != null) {
                // Even flat indices are left-column entries and odd ones right: index 5 is the
                // right half of row 2.
                if (position % 2 == 0) {
                    setDownloadProgress(holder.leftDownloadcontroller,
                            info.getCurrentsize(), info.getSize());
                } else {
                    setDownloadProgress(holder.rightDownloadcontroller,
                            info.getCurrentsize(), info.getSize());
                }
            }
        }
    }

    /**
     * 设置当前下载进度
     *
     * @param controller  控制控件
     * @param currentsize 当前下载的存储大小
     * @param totalsize   文件总大小
     */
    private void setDownloadProgress(DownloadController controller,
                                     int currentsize, int totalsize) {
        int progress = 0;
        if (totalsize > 0) {
            // Multiplying by 1.0 forces floating-point division so partial progress does not
            // truncate to 0: 512 of 2048 gives 25. A zero or negative total leaves progress at 0.
            progress = (int) (currentsize * 1.0 / totalsize * 100);
        }
        controller.setProgress(progress);
    }

    /**
     * 当前下载控件的状态
     *
     * @param filename 文件名称，做标记
     * @param status   下载状态
     */
    @Override
    public void setDownloadStatus(String filename, int status) {
        int position = getViewPosition(filename);
        if (position > -1) {
            VideoFileInfo info = mVideoInfos.get(position);
            info.setStatus(status);
            // Redraws only if a recorded view shows this file; the even or odd index picks the
            // column.
            ViewHolder holder = getViewHolder(position, filename);
            if (holder != null) {
                if (position % 2 == 0) {
                    setDownloadStatus(info, holder.leftDownloadcontroller, holder.leftPlay);
                } else {
                    setDownloadStatus(info, holder.rightDownloadcontroller, holder.rightPlay);
                }
            }

        }
    }

    /**
     * 设置下载状态
     *
     * @param info               文件信息
     * @param downloadcontroller 显示下载信息的控制控件
     * @param play               视频播放控件
     */
    private void setDownloadStatus(VideoFileInfo info,
                                   DownloadController downloadcontroller, ImageView play) {
        if (info.getStatus() == 3) {// 已经下载
            downloadcontroller.setVisibility(View.GONE);
            play.setImageResource(R.drawable.ic_fragmentvideoplayer_play);
        }
        downloadcontroller.setDownloadStatus(info.getStatus());
    }

    @Override
    public void onDeleteDownload(List<String> files) {
        // Removes the named entries unless they are already downloaded (status 3), then refreshes
        // once, which re-pads the days so rows stay paired. Unknown names are skipped, and nothing
        // refreshes when no entry qualifies.
        List<VideoFileInfo> infos = new ArrayList<VideoFileInfo>();
        for (int i = 0; i < files.size(); i++) {
            int position = getViewPosition(files.get(i));
            if (position > -1) {
                VideoFileInfo info = mVideoInfos.get(position);
                if (info.getStatus() != 3) {
                    infos.add(info);
                }
            }
        }
        if (infos.size() > 0) {
            mVideoInfos.removeAll(infos);
            notifyDataSetChanged();
        }
    }

    /**
     * 查找文件名对应的ViewHolder
     *
     * @param position 文件位置
     * @param filename 文件名称，作为位置标记
     * @return 找不到时返回null
     */
    private ViewHolder getViewHolder(int position, String filename) {
        // Matches by the file-name tags on the time views rather than by position. Views in the
        // set are retagged on every bind, so the match follows what each view was last bound to.
        ViewHolder viewholder;
        for (View view : mViewMap) {
            if (view == null) {//防止意外滑动时的view影响，排除
                continue;
            }
            viewholder = (ViewHolder) view.getTag();
            if (filename.equals(viewholder.lefttime.getTag())
                    || filename.equals(viewholder.righttime
                    .getTag())) {
                return viewholder;
            }
        }
        return null;
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * Drops the recorded views. Download callbacks then redraw nothing until getView records rows
     * again.
     */
    public void clearViewMap() {
        mViewMap.clear();
    }
}
