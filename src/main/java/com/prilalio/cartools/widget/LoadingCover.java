/*
 * Overlay that covers content while data loads, shows a status text, and lets the user tap its
 * icon to ask a listener to load again. It stays visible through failure and no-network states and
 * hides itself only in refreshSuccess.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilalio.cartools.R;

public class LoadingCover extends RelativeLayout implements View.OnClickListener{
	private TextView mTvStatus;
	private ImageView mIvLoading;
	private OnLoadingCoverRefreshListener mOnLoadingCoverRefreshListener;
	public void setOnLoadingCoverRefreshListener(
			OnLoadingCoverRefreshListener mOnLoadingCoverRefreshListener) {
		this.mOnLoadingCoverRefreshListener = mOnLoadingCoverRefreshListener;
	}

	public LoadingCover(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoadingCover(Context context) {
		super(context);
	}
	
	public LoadingCover(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTvStatus = (TextView) findViewById(R.id.tv_loading_status);
		mIvLoading = (ImageView) findViewById(R.id.iv_loading_icon);
		mIvLoading.setOnClickListener(this);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consuming every touch keeps the views underneath from receiving taps while the cover is
		// shown.
		return true;
	}
	
	public void startLoading(){
		startLoading("加载中...");
	}
	
	public void startLoading(String title){
		mTvStatus.setText(title);
		// The cover is non-clickable while loading; the failure and no-network states make it
		// clickable again.
		setClickable(false);
	}
	
	public void refreshSuccess(){
		setVisibility(View.GONE);
		// Clickability is restored so the cover does not keep its loading state once hidden.
		setClickable(true);
	}
	
	public void onNoNetWork(){
		onNoNetWork(getResources().getString(R.string.no_network2));
	}
	
	public void onNoNetWork(String nonetwork){
		mTvStatus.setText(nonetwork);
		setClickable(true);
	}
	
	public void onRefreshFailed(){
		onRefreshFailed(getResources().getString(R.string.req_error));
	}
	
	public void onRefreshFailed(String refreshfailed){
		mTvStatus.setText(refreshfailed);
		setClickable(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_loading_icon:
			if (mOnLoadingCoverRefreshListener != null) {
				// The listener is told first and the loading text is shown after; with no listener
				// the tap changes nothing.
				mOnLoadingCoverRefreshListener.onLoadingCoverRefresh();
				startLoading();
			}
			break;
		}
	}
	public static interface OnLoadingCoverRefreshListener{
		public void onLoadingCoverRefresh();
	}
}
