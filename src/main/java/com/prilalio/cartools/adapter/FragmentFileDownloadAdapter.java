/*
 * Binds a list of VideoFileInfo download entries to ListView rows and updates those rows in place
 * as download callbacks arrive. getView fills each row from its entry. It routes taps on the
 * download frame and, in batch mode, on the select icon to onClick, which either passes the tap to
 * the registered listener or flips the entry's selection. Size, progress and status callbacks find
 * the entry by file name, write the new value into the shared list, then redraw only the on-screen
 * row that getViewHolder returns; rows scrolled out of view pick up the value on their next
 * getView. The list passed in is held by reference, so removals here change the caller's list.
 */
package com.prilalio.cartools.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilalio.cartools.R;
import com.prilalio.cartools.bean.VideoFileInfo;
import com.prilalio.cartools.util.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.List;

public class FragmentFileDownloadAdapter extends android.widget.BaseAdapter implements View.OnClickListener, DownloadProgressListener {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<VideoFileInfo> mVideoFileInfos;
    private DisplayImageOptions mOptions;
    /**
     * List view this adapter fills; getViewHolder reads its visible range to reach the live row
     * for an in-place update.
     */
    private ListView mListView;
    private OnFileDownloadAdapterListener mOnFileDownloadAdapterListener;

    public FragmentFileDownloadAdapter(Context context, List<VideoFileInfo> infos, ListView listview) {
        mVideoFileInfos = infos;
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mListView = listview;
        mOptions = createImageOptions();
    }

    /**
     * One options instance is built per adapter and reused for every thumbnail request made in
     * getView.
     */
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

    @Override
    public int getCount() {
        return mVideoFileInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mVideoFileInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: when a row is first inflated its child views are looked up once and
        // kept in a ViewHolder on the row's tag, and later passes reuse them; getViewHolder relies
        // on this same tag to reach a live row.
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.fragmentfiledownload_list_item_layout, null);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.iv_pic);
            holder.select = (ImageView) convertView.findViewById(R.id.iv_select);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.percent = (TextView) convertView.findViewById(R.id.tv_percent);
            holder.downloadstatus = (ImageView) convertView.findViewById(R.id.iv_download_status);
            holder.downloadpercent = (FrameLayout) convertView.findViewById(R.id.fl_download_percent);
            holder.download = (FrameLayout) convertView.findViewById(R.id.fl_download);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        VideoFileInfo info = mVideoFileInfos.get(position);
        //显示缩略图
        ImageLoader.getInstance().displayImage(info.getThumbnail(), holder.thumbnail, mOptions);
        holder.title.setText(info.getFilename());

        //设置下载状态
        holder.downloadstatus.getDrawable().setLevel(info.getStatus());
        //设置下载百分比
        holder.percent.setTag(info.getFilename());//通过Tag,可以快速定位下载View
        // Sizes are bytes shown as megabytes with two decimals, e.g. 524288 of 2097152 bytes reads
        // 0.50/2.00M.
        holder.percent.setText(getFileSize(info.getCurrentsize()) + "/" + getFileSize(info.getSize()) + "M");
        // The progress background is built from the total size and the downloaded size of the
        // entry.
        holder.downloadpercent.setBackgroundDrawable(ImageUtils.getShapeDrawable(mContext, info.getSize(), info.getCurrentsize()));
        // The position is stored on the clickable views so the shared onClick knows which entry
        // was tapped; it is rewritten on every bind because recycled rows move between positions.
        holder.download.setTag(position);
        holder.download.setOnClickListener(this);

        // Batch mode swaps the download button for a checkbox icon; each branch sets both
        // visibilities because a recycled row may still carry the other mode's state.
        if (!info.isBatch()) {
            holder.select.setVisibility(View.GONE);
            holder.download.setVisibility(View.VISIBLE);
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

        return convertView;
    }

    private String getPercentStr(int total, int download) {
        return "";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_download:
                if (mOnFileDownloadAdapterListener != null) {
                    int position = (int) v.getTag();
                    mOnFileDownloadAdapterListener.onDownLoad(position);
                }
                break;
            case R.id.iv_select:
                // Selection toggles only while a listener is registered, and the icon is changed
                // directly on the tapped view rather than by rebinding the list.
                if (mOnFileDownloadAdapterListener != null) {
                    int position = (int) v.getTag();
                    VideoFileInfo info = mVideoFileInfos.get(position);
                    info.setIsselected(!info.isselected());
                    ((ImageView) v).setImageResource(info.isselected() ? R.drawable.ic_batch_checked : R.drawable.ic_batch_unchecked);
                }
                break;
        }
    }

    @Override
    public void setFileSize(String filename, int size) {
        onSetFileSize(filename, size);
    }

    @Override
    public void onDownloadProgress(String filename, int length) {
        // Progress is matched by file name; a name not in the list gives -1 and the call is
        // ignored.
        int position = getViewPosition(filename);
        if (position != -1) {
            VideoFileInfo info = mVideoFileInfos.get(position);
            // The entry is updated even when its row is off screen, so the next getView shows
            // current progress.
            info.setCurrentsize(length);

            ViewHolder holder = getViewHolder(position);
            if (holder != null) {
                // The percent tag holds the file name the row was last bound to; comparing it
                // keeps a recycled row that now shows another file from receiving this update.
                String viewfilename = (String) holder.percent.getTag();
                if (filename.equals(viewfilename)) {
                    holder.percent.setText(getFileSize(length) + "/" + getFileSize(info.getSize()) + "M");

                    holder.downloadpercent.setBackgroundDrawable(ImageUtils.getShapeDrawable(mContext, info
                            .getSize(), length));
                }
            }
        }
    }

    @Override
    public void setDownloadStatus(String filename, int downloadstatus) {
        reSetDownloadStatus(filename, downloadstatus);
    }

    /**
     * Stores the total size and shows 0 as the downloaded amount; the progress background is left
     * unchanged.
     */
    public void onSetFileSize(String filename, int size) {
        int position = getViewPosition(filename);
        if (position != -1) {
            VideoFileInfo info = mVideoFileInfos.get(position);
            info.setSize(size);

            ViewHolder holder = getViewHolder(position);
            if (holder != null) {
                String viewfilename = (String) holder.percent.getTag();
                if (filename.equals(viewfilename)) {
                    holder.percent.setText(getFileSize(0) + "/" + getFileSize(size) + "M");
                }
            }
        }
    }


    /**
     * Status 3 rebinds the whole list because every later position shifts; any other status
     * updates the entry and redraws only the visible row's status icon.
     */
    public void reSetDownloadStatus(String filename, int downloadstatus) {
        int position = getViewPosition(filename);
        if (position != -1) {
            // status 3 drops the entry from the list
            if (downloadstatus == 3) {
                mVideoFileInfos.remove(position);
                notifyDataSetChanged();
            } else {
                VideoFileInfo info = mVideoFileInfos.get(position);
                info.setStatus(downloadstatus);

                ViewHolder holder = getViewHolder(position);
                if (holder != null) {
                    String viewfilename = (String) holder.percent.getTag();
                    if (filename.equals(viewfilename)) {
                        holder.downloadstatus.getDrawable().setLevel(info.getStatus());
                    }
                }
            }
        }
    }

    /**
     * The ListView holds child views only for visible rows, so the child index is the position
     * minus the first visible position, e.g. with rows 10 to 15 visible, position 12 is child 2.
     * An off-screen position, or a missing child, gives null.
     */
    private ViewHolder getViewHolder(int position) {
        int firstvisiableposition = mListView.getFirstVisiblePosition();
        int lastvisiableposition = mListView.getLastVisiblePosition();
        if (position >= firstvisiableposition && position <= lastvisiableposition) {
            View convertview = mListView.getChildAt(position - firstvisiableposition);
            if (convertview != null) {
                return (ViewHolder) convertview.getTag();
            } else {
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Converts bytes to megabytes with two decimals; multiplying by 1.0 forces floating division,
     * so 1572864 gives 1.50 instead of 1.00.
     */
    private String getFileSize(int size) {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        return decimalFormat.format(size * 1.0 / 1024 / 1024);
    }

    /**
     * Linear search that returns the first entry with this file name, or -1. With duplicate names
     * only the first entry is ever updated, and a null name throws because equals is called on it.
     */
    private int getViewPosition(String filename) {
        int index = -1;
        for (int i = 0; i < mVideoFileInfos.size(); i++) {
            if (filename.equals(mVideoFileInfos.get(i).getFilename())) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void setOnFileDownloadAdapterListener(OnFileDownloadAdapterListener listener) {
        mOnFileDownloadAdapterListener = listener;
    }

    /**
     * Child views of one row, stored on the row's tag by getView.
     */
    private static class ViewHolder {
        public ImageView thumbnail;
        public ImageView select;
        public TextView title;
        public TextView percent;
        public ImageView downloadstatus;
        public FrameLayout download;
        public FrameLayout downloadpercent;
    }

    @Override
    public void onDeleteDownload(List<String> filenameList) {
    }

    /**
     * Receives the position of a row whose download frame was tapped.
     */
    public interface OnFileDownloadAdapterListener {
        void onDownLoad(int position);
    }
}
