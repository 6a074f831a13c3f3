/*
 * Bottom bar for a batch-selection mode: it shows or hides itself, displays how many items are
 * checked and forwards taps on its delete and download icons to a listener. Views are bound in
 * onFinishInflate, so the other methods depend on inflation having finished.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilalio.cartools.R;

public class FileManagerBatchBottom extends FrameLayout implements
		View.OnClickListener {
	private ImageView mIvDelete;
	private ImageView mIvDownload;
	private TextView mTvTotalChecked;
	private FileManagerBatchBottomListener mFileManagerBatchBottomListener;

	public static interface FileManagerBatchBottomListener {
		public void onBatchDelete();

		public void onBatchDownload();
	}

	public void setFileManagerBatchBottomListener(
			FileManagerBatchBottomListener fileManagerBatchBottomListener) {
		this.mFileManagerBatchBottomListener = fileManagerBatchBottomListener;
	}

	public FileManagerBatchBottom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FileManagerBatchBottom(Context context) {
		super(context);
	}

	public FileManagerBatchBottom(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mIvDelete = (ImageView) findViewById(R.id.iv_delete);
		mIvDownload = (ImageView) findViewById(R.id.iv_download);
		mTvTotalChecked = (TextView) findViewById(R.id.tv_total_checked);

		mIvDelete.setOnClickListener(this);
		mIvDownload.setOnClickListener(this);
	}

	/**
	 * Leaving batch mode also resets the count to 0, so when the bar is shown again it starts from
	 * 0 rather than the previous total.
	 */
	public void switchBatch(Boolean isBatch) {
		if (isBatch) {
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.GONE);
			setCheckTotalNum(0);
		}
	}

	public void setCheckTotalNum(int num) {
		// The string resource is used as a format pattern with num as its only argument; for num 5
		// the number 5 appears wherever the pattern places it.
		mTvTotalChecked.setText(String.format(
				getResources().getString(
						R.string.fragmentcloudvideomanager_check_total), num));
	}

	/**
	 * Hiding an icon keeps its click listener, but a gone view gets no taps, so the matching
	 * callback stops firing.
	 */
	public void setDeleteGone() {
		mIvDelete.setVisibility(View.GONE);
	}
	public void setDownloadGone(){
		mIvDownload.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_download:
			if (mFileManagerBatchBottomListener != null) {
				mFileManagerBatchBottomListener.onBatchDownload();
			}
			break;
		case R.id.iv_delete:
			if (mFileManagerBatchBottomListener != null) {
				mFileManagerBatchBottomListener.onBatchDelete();
			}
			break;
		}
	}
}
