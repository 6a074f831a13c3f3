/*
 * Footer for a paged list that shows a spinner and a status text and asks a listener for the next
 * page. The isrefresh flag gates refresh(): it is false at start, while loading and when nothing
 * more exists, and true after reSet, a successful page with more to come, or a failure. Each ready
 * state therefore allows one load request.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilalio.cartools.R;

public class FooterView extends RelativeLayout {
	private ProgressBar mProgressBar;
	private TextView mTvContent;
	private OnFooterViewRefreshListener mOnFooterViewRefreshListener;
	/**
	 * Starts false, so refresh() does nothing until reSet, refreshSuccess(true) or refreshFailed
	 * has run.
	 */
	private boolean isrefresh = false; 

	public void setOnFooterViewRefreshListener(
			OnFooterViewRefreshListener onFooterViewRefreshListener) {
		this.mOnFooterViewRefreshListener = onFooterViewRefreshListener;
	}

	public static interface OnFooterViewRefreshListener {
		public void onFooterViewRefresh();
	}

	public FooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FooterView(Context context) {
		super(context);
	}

	public FooterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mProgressBar = (ProgressBar) findViewById(R.id.footerview_progress);
		mTvContent = (TextView) findViewById(R.id.tv_footerview_content);
	}

	public void refresh() {
		// loading() clears the flag before the listener runs, so repeated calls during one load
		// reach the listener only once.
		if(isrefresh){
			loading();
			if (mOnFooterViewRefreshListener != null) {
				mOnFooterViewRefreshListener.onFooterViewRefresh();
			}
		}
	}

	public void reSet() {
		mProgressBar.setVisibility(View.GONE);
		mTvContent.setText(getResources().getString(
				R.string.footerview_loadingmore));
		isrefresh = true ;
	}

	private void loading() {
		mProgressBar.setVisibility(View.VISIBLE);
		mTvContent.setText(getResources()
				.getString(R.string.footerview_loading));
		isrefresh = false ;
	}

	public void refreshSuccess(boolean flag) {
		if (flag) {
			mProgressBar.setVisibility(View.GONE);
			mTvContent.setText(getResources().getString(
					R.string.footerview_loadingmore));
			isrefresh = true ;
		} else {
			mProgressBar.setVisibility(View.GONE);
			mTvContent.setText(getResources().getString(
					R.string.footerview_nomore));
			// With no more data the flag stays false, so later refresh() calls are ignored until
			// reSet is called.
			isrefresh = false ;
		}
	}
	
	public void setNoData(String txt){
		mProgressBar.setVisibility(View.GONE);
		mTvContent.setText(txt);
		isrefresh = false ;
	}
	
	public void refreshFailed() {
		mProgressBar.setVisibility(View.GONE);
		mTvContent.setText(getResources().getString(R.string.footerview_error));
		// Leaving the flag true lets the next refresh() retry the failed load.
		isrefresh = true ;
	}
	
	public void init(String str){
		// Only the text changes; the spinner and the flag keep their current state.
		mTvContent.setText(str);
	}
	public void init(){
		init("");
	}
}
