/*
 * Backs an expandable sticky-header list of cloud video files grouped by the calendar day of each
 * file's start time. getSectionIndices finds where each day's run begins, and these positions
 * drive both the section index and the header ids. getView binds each row, tags the title with the
 * filename and the time with the position, and records the row in mViewMap. The
 * DownloadProgressListener callbacks find an item by filename, update its VideoInfo and repaint
 * only the matching visible row. notifyDataSetChanged recomputes the sections and empties the view
 * set, so it must run after any change to the shared list.
 */
package com.prilalio.cartools.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import java.util.Iterator;
import java.util.List;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * 类描述：
 *          云文件列表的Adapter，浏览模式为列表，外层显示日期，相同日期的文件放在一起
 *
 */
public class FragmentCloudFilePagerAdapter extends BaseAdapter implements
        StickyListHeadersAdapter, SectionIndexer, View.OnClickListener,DownloadProgressListener{
	private static final String TAG = FragmentCloudFilePagerAdapter.class.getSimpleName();
	private final Context mContext;
	private LayoutInflater mInflater;
	private List<VideoInfo> mVideoInfos;
	private View mCurrentView = null;
	private int mCurrentPosition = -1;
	/**
	 * Positions where each new day begins, in list order; rebuilt together with mSectionLetters on
	 * every notifyDataSetChanged.
	 */
	private int[] mSectionIndices;
	/**
	 * One yyyy-MM-dd string per entry of mSectionIndices, in the same order and of the same
	 * length; returned as the section objects.
	 */
	private String[] mSectionLetters;
	private DisplayImageOptions mOptions;
	private ExpandableStickyListHeadersListView mListView;
	/**
	 * Row views handed out by getView since the last data change. It is searched to repaint a
	 * single row in place on progress or status updates without rebinding the whole list.
	 */
	private HashSet<View> mViewMap;

	/**
	 * The list is kept by reference, so later changes made by the caller take effect in the
	 * sections only after notifyDataSetChanged.
	 */
	public FragmentCloudFilePagerAdapter(Context context, List<VideoInfo> infos,ExpandableStickyListHeadersListView listview) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mVideoInfos = infos;
		mSectionIndices = getSectionIndices();
		// Must follow getSectionIndices, because the letters are read at the positions that call
		// produces.
		mSectionLetters = getSectionLetters();
		mOptions =  createImageOptions();
		mListView = listview;
		mViewMap = new HashSet<View>();
	}
	
	
	private OnCloudFilePagerAdapterListener mOnCloudFilePagerAdapterListener;
	public void setOnCloudFilePagerAdapterListener(OnCloudFilePagerAdapterListener listener){
		mOnCloudFilePagerAdapterListener = listener;
	}
	
	/**
	 * Receives the list position of a row whose download area was tapped, as read from that view's
	 * Integer tag.
	 */
	public interface OnCloudFilePagerAdapterListener{
		public void download(int position);
	}
	
	/**
	 * Gray placeholder while loading, for an empty URI and on failure; images are cached in memory
	 * and on disk.
	 */
	private DisplayImageOptions createImageOptions(){
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.color.gray)
				.showImageForEmptyUri(R.color.gray)
				.showImageOnFail(R.color.gray).cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888).build();
		return options;
	}

	/**
	 * The list has to be sorted by start time
	 * 
	 * @return the first position number of each section
	 */
	private int[] getSectionIndices() {
		int[] sectionIndices;
		// An empty list yields zero sections, so getPositionForSection returns 0 and
		// getSectionForPosition returns -1.
		if (mVideoInfos.size() <= 0) {
			sectionIndices = new int[0];
		} else {
			ArrayList<Integer> sectionIndicesList = new ArrayList<Integer>();
			// Days are compared as yyyy-MM-dd strings, so a section opens at each index whose day
			// differs from the previous item's; days A,A,B,B,A give sections at 0, 2 and 4, which
			// is why the list must be sorted.
			String lastFirstTime = getTimeStr(mVideoInfos.get(0).getStartTime());
			sectionIndicesList.add(0);
			for (int i = 1; i < mVideoInfos.size(); i++) {
				String tempstr = getTimeStr(mVideoInfos.get(i).getStartTime());
				if (!tempstr.equals(lastFirstTime)) {
					lastFirstTime = tempstr;
					sectionIndicesList.add(i);
				}
			}
			sectionIndices = new int[sectionIndicesList.size()];
			for (int i = 0; i < sectionIndicesList.size(); i++) {
				sectionIndices[i] = sectionIndicesList.get(i);
			}
		}
		return sectionIndices;
	}

	/**
	 * The same day format is used for sections, header text and header ids, so the three agree on
	 * grouping.
	 */
	private String getTimeStr(long time){
		return TimeUtils.longToStr(time, "yyyy-MM-dd");
	}
	
	private String[] getSectionLetters() {
		String[] letters = new String[mSectionIndices.length];
		for (int i = 0; i < mSectionIndices.length; i++) {
			letters[i] = getTimeStr(mVideoInfos.get(mSectionIndices[i]).getStartTime());
		}
		return letters;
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflate and look up the children only when no recycled row is given; a recycled row
		// carries its holder as its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.fragmentcloudfilepager_list_item_layout, parent,
					false);
			holder.thumbpic = (ImageView) convertView.findViewById(R.id.iv_pic);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.videotype = (TextView) convertView.findViewById(R.id.tv_video_type);
			holder.downloadstatus = (ImageView) convertView.findViewById(R.id.iv_download_status);
			holder.downloadpercent = (FrameLayout) convertView.findViewById(R.id.fl_download_percent);
			holder.download = (FrameLayout) convertView.findViewById(R.id.fl_download);
			holder.select  = (ImageView) convertView.findViewById(R.id.iv_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The set keeps each view once, but a recycled view may now be bound to another position,
		// so lookups check both tags.
		mViewMap.add(convertView);
		VideoInfo info = mVideoInfos.get(position);
		ImageLoader.getInstance().displayImage(NetworkUrls.CAR_HTTP_HOST_FILE+info.getThumbnail(), holder.thumbpic,mOptions);
		holder.title.setText(FileUtils.getFileName(info.getSrcPath()));
		holder.time.setText(TimeUtils.longToStr(info.getStartTime(),"MM-dd HH:mm:ss"));
		Drawable drawable = null;
		if (info.getEventType() == EventInfo.EVENT_TYPE_BRAKE) {
			holder.videotype.setText(mContext.getResources().getString(R.string.brake));
			drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_braking);
		} else if (info.getEventType() == EventInfo.EVENT_TYPE_LOCK){
			holder.videotype.setText(mContext.getResources().getString(R.string.lockvideo));
			drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_lockvideo);
		}else if(info.getEventType() == EventInfo.EVENT_TYPE_START){
			holder.videotype.setText(mContext.getResources().getString(R.string.startcar));
			drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_fireball);
		}else if(info.getEventType() == EventInfo.EVENT_TYPE_STOP){
			holder.videotype.setText(mContext.getResources().getString(R.string.stopcar));
			drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_flameout);
		}else if(info.getEventType() == EventInfo.EVENT_TYPE_SPEED_FAST){
			holder.videotype.setText(mContext.getResources().getString(R.string.speedfast));
			drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_speedfast);
		}else if(info.getEventType() == EventInfo.EVENT_TYPE_SPEED_SLOW){
			holder.videotype.setText(mContext.getResources().getString(R.string.speedslow));
			drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_speedslow);
		}else if(info.getEventType() == EventInfo.EVENT_TYPE_NORMAL){
			holder.videotype.setText(mContext.getResources().getString(R.string.normalvideo));
			drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_speednormal);
		}else{
			holder.videotype.setText(mContext.getResources().getString(R.string.normalvideo));
			drawable = mContext.getResources().getDrawable(R.drawable.ic_cloudfile_speednormal);
		}
		// Bounds are set explicitly because setCompoundDrawables, unlike the WithIntrinsicBounds
		// variant, draws using the drawable's current bounds.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		holder.videotype.setCompoundDrawables(drawable, null, null, null); 
		// The download status number is applied as the drawable level, which selects the status
		// icon's state.
		holder.downloadstatus.getDrawable().setLevel(info.getStatus());
		holder.downloadpercent.setBackgroundDrawable(ImageUtils.getShapeDrawable(mContext, info.getSize(), info.getCurrentsize()));
		// The position tag is read back in onClick and passed to the listener.
		holder.download.setTag(position);
		holder.download.setOnClickListener(this);
		holder.title.setTag(info.getFilename());  // 文件名和位置的tag用于getViewHolder查找对应的view
		holder.time.setTag(position);
		// Batch mode swaps the download button for a selection box; only in that mode is the
		// select listener attached.
		if(!info.isBatch()){
			holder.select.setVisibility(View.GONE);
			holder.download.setVisibility(View.VISIBLE);
		}else{
			holder.download.setVisibility(View.GONE);
			holder.select.setVisibility(View.VISIBLE);
			if(info.isselected()){
				holder.select.setImageResource(R.drawable.ic_batch_checked);
			}else{
				holder.select.setImageResource(R.drawable.ic_batch_unchecked);
			}
			holder.select.setTag(position);
			holder.select.setOnClickListener(this);
		}
		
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
		// set header text as the date of the item
		CharSequence headerChar =TimeUtils.longToStr(mVideoInfos.get(position).getStartTime(),"yyyy-MM-dd");
		holder.text.setText(headerChar);
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// The day string is parsed back to a long, so every item on the same day gets the same id;
		// 10:00 and 18:00 on one day map to one header.
		return TimeUtils.strToLong(getTimeStr(mVideoInfos.get(position).getStartTime()),"yyyy-MM-dd");
	}

	@Override
	public int getPositionForSection(int section) {
		int posstion = 0;
		// Out-of-range sections are clamped: with indices {0,2,4}, section 7 gives 4 and -1 gives
		// 0.
		if (mSectionIndices.length == 0) {
			posstion = 0;
		}else{
			if (section >= mSectionIndices.length) {
				section = mSectionIndices.length - 1;
			} else if (section < 0) {
				section = 0;
			}
			posstion = mSectionIndices[section];
		}
		return posstion;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns one less than the first section that starts after position; with {0,2,4},
		// position 3 stops at i=2 and returns 1, and position 5 falls through to 2.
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

	static class HeaderViewHolder {
		TextView text;
	}

	static class ViewHolder{
		ImageView thumbpic;
		TextView title;
		TextView time;
		TextView videotype;
		ImageView downloadstatus;
		FrameLayout downloadpercent;
		FrameLayout download;
		ImageView select;
	}

	public void clear(){
		// The list is shared with the caller, so the caller's list is emptied too.
		mVideoInfos.clear();
		mSectionIndices = new int[0];
		mSectionLetters = new String[0];
		this.notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Sections are rebuilt before the base notify, so the list reads fresh headers; the view
		// set is emptied because every row will be rebound.
		mSectionIndices = getSectionIndices();
		mSectionLetters = getSectionLetters();
		mViewMap.clear();
		super.notifyDataSetChanged();
	}

	

	@Override
	public void onClick(View v) {
		// Both clickable children carry their list position as an Integer tag, set in getView.
		switch (v.getId()) {
		case R.id.fl_download:
			if(null != mOnCloudFilePagerAdapterListener){
				mOnCloudFilePagerAdapterListener.download((Integer)v.getTag());
			}
			break;
		case R.id.iv_select:
			int pos =(Integer) v.getTag();
			VideoInfo info =  mVideoInfos.get(pos);
			// Toggles the item's flag and repaints only the tapped image, without notifying the
			// adapter.
			info.setIsselected(!info.isselected());
			((ImageView)v).setImageResource(info.isselected()?R.drawable.ic_batch_checked:R.drawable.ic_batch_unchecked);
			break;
		default:
			break;
		}
	}
	
	
	@Override
	public void setFileSize(final String fileName, int size) {//设置文件长度
		// Only the model size is updated; the bar picks it up on the next progress callback or
		// rebind.
		int position = getViewPosition(fileName);
		if(position >-1){
			final VideoInfo info =  mVideoInfos.get(position);
			info.setSize(size);
		}
	}
	@Override
	public void onDownloadProgress(String fileName, int size) {
		int position = getViewPosition(fileName);
		if(position >-1){
			VideoInfo info =  mVideoInfos.get(position);
			info.setCurrentsize(size);
			// The percent background is redrawn only when a view currently bound to this name and
			// position is found.
			ViewHolder holder=getViewHolder(position,fileName);
			if (null != holder) {
				holder.downloadpercent.setBackgroundDrawable(ImageUtils.getShapeDrawable(mContext, info.getSize(), size));
			}
			GlobalLog.V(TAG,"view size:" +mViewMap.size());
		}
	}
	@Override
	public void setDownloadStatus(String fileName ,int status) {
		int position = getViewPosition(fileName);
		if(position >-1){
			final VideoInfo info =  mVideoInfos.get(position);
			info.setStatus(status);
			ViewHolder holder=getViewHolder(position,fileName);
			if (null != holder) {
				holder.downloadstatus.getDrawable().setLevel(info.getStatus());
			}
		}
	}
	@Override
	public void onDeleteDownload(List<String> files) {
		// Each listed name that matches an item has its status, size and downloaded size reset to
		// zero; unmatched names are skipped, and one notify afterwards rebinds every row.
		for(int i=0; i< files.size(); i++){
			int position = getViewPosition(files.get(i));
			if(position >-1){
				final VideoInfo info =  mVideoInfos.get(position);
				info.setStatus(0);
				info.setSize(0);
				info.setCurrentsize(0);
			}
		}
		this.notifyDataSetChanged();
	}
	
	private  ViewHolder getViewHolder(int position, String fileName){
		Iterator<View> it = mViewMap.iterator();
		while(it.hasNext()){
			View view =  it.next();
			if (null != view) {
				ViewHolder tag = (ViewHolder)view.getTag();
				// Both the filename and the position must match, since a recycled view in the set
				// may still carry an older binding.
				if(fileName.equals((String)tag.title.getTag()) && position == (Integer)tag.time.getTag()){
					return tag;
				}
			}
		}
		return null;
	}
	
	private int getViewPosition(String name){
		// Linear scan that returns the first item whose filename equals name, or -1; with
		// duplicate filenames only the first is ever updated.
		for(int i =0; i< mVideoInfos.size(); i++){
			if(name.equals(mVideoInfos.get(i).getFilename())){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Drops the recorded row views, so later progress updates repaint nothing until getView
	 * records rows again.
	 */
	public void clearViewMap(){
		mViewMap.clear();
	}
}
