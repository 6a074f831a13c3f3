/*
 * Wraps a round progress bar and a status icon found among its inflated children, so callers can
 * push download progress and a status value that becomes the icon drawable's level.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.prilalio.cartools.R;

public class DownloadController extends FrameLayout{
	private RoundProgressBar mRoundProgressBar;
	private ImageView mIvDownloadStatus;

	public DownloadController(Context context) {
		super(context);
	}

	public DownloadController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DownloadController(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	protected void onFinishInflate() {
		// Both children exist only once inflation finishes, so setProgress and setDownloadStatus
		// need this to have run first or the fields are still null.
		super.onFinishInflate();
		mRoundProgressBar=(RoundProgressBar) findViewById(R.id.roundProgressBar);
		mIvDownloadStatus=(ImageView) findViewById(R.id.iv_download_status);
	}
	public void setProgress(int progress){
		mRoundProgressBar.setProgress(progress);
	}
	public void setDownloadStatus(int status){
		mIvDownloadStatus.getDrawable().setLevel(status);
	}
}
