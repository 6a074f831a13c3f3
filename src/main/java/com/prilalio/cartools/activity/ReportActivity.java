/*
 * Lets the user pick one of five report categories and report a square video with it. Tapping a
 * category text shows the marker image at the same index and stores that index in mType. Submit
 * sends the "id" intent extra and mType through ApiClient.reportSquareVideo. ReportListener shows
 * the progress dialog when the request starts and dismisses it on every outcome. It closes the
 * screen only when the server answers error 0.
 */
package com.prilalio.cartools.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.prilalio.cartools.R;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.api.listener.BaseListener;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.widget.CustomActionBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广场 举报页面
 * 
 */
public class ReportActivity extends BaseActivity implements CustomActionBar.OnMenuClickListener {
	/**
	 * mTvTypes and mIvTags are parallel arrays: index i in each belongs to the same category, so
	 * both must keep the same order and length.
	 */
	private TextView[] mTvTypes;
	private ImageView[] mIvTags;
	/**
	 * Index of the selected category, 0 to 4, sent as the report type.
	 */
	private int mType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		
		initView();
	}

	/**
	 * 获取控件 初始化
	 */
	private void initView() {
		mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
		mCustomActionBar.setOnMenuClickListener(this);
		mCustomActionBar.setTitle(getResources().getString(R.string.report));
		mCustomActionBar.setHomeButtonEnabled(true);
		
		// The array order fixes the type number: the first view is 0 and the last is 4.
		mTvTypes = new TextView[] {(TextView)findViewById(R.id.tv_zhapian), (TextView)findViewById(R.id.tv_sex_ad), (TextView)findViewById(R.id.tv_eyi_yinxiao), (TextView)findViewById(R.id.tv_yaoyin), (TextView)findViewById(R.id.tv_renshen_gongji),};
		for (int i = 0; i < mTvTypes.length; i++) {
			// The tag holds the view's index so onClick can turn a tapped view back into a type
			// number.
			mTvTypes[i].setTag(i);
			mTvTypes[i].setOnClickListener(this);
		}
		
		mIvTags = new ImageView[] {(ImageView) findViewById(R.id.iv_zhapian_tag), (ImageView) findViewById(R.id.iv_sex_ad_tag), (ImageView) findViewById(R.id.iv_eyi_yinxiao_tag), (ImageView) findViewById(R.id.iv_yaoyin_tag), (ImageView) findViewById(R.id.iv_renshen_gongji_tag),};
		// Preselects the first category so a marker is visible and mType is valid even if the user
		// submits without choosing.
		selectTag(0);
		
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}
	
	@Override
	public void onMenuClick(int menuId) {
		switch (menuId) {
		case R.id.iv_customactionbar_back:
			finish();
			break;
		}
	}

	/**
	 * 为view 添加事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_zhapian:
		case R.id.tv_sex_ad:
		case R.id.tv_eyi_yinxiao:
		case R.id.tv_yaoyin:	
		case R.id.tv_renshen_gongji:
			//选择标签
			int type = (Integer) v.getTag();
			selectTag(type);
			break;
		case R.id.btn_submit:
			//提交
			ApiClient.reportSquareVideo(getIntent().getIntExtra("id", 0), mType, new ReportListener());
			break;
		}
	}

	/**@param type 选择标签
	 * 获取当前选中 类型  将其他的隐藏
	 */
	private void selectTag(int type) {
		// Hides every marker first so only the chosen one remains visible.
		for (int i = 0; i < mIvTags.length; i++) {
			mIvTags[i].setVisibility(View.GONE);
		}
		
		// type must be a valid index into mIvTags, 0 to 4 here.
		mIvTags[type].setVisibility(View.VISIBLE);
		mType = type;
	}
	
	/**
	 * 举报视频
	 */
	private class ReportListener extends BaseListener {

		@Override
		public void onNoNetWork() {
			ToastUtils.showMsg(mContext, getResources().getString(R.string.no_network));
			mProgressDialog.dismiss();
		}

		@Override
		public void onErrorResponse(VolleyError volleyError) {
			ToastUtils.showMsg(mContext, getResources().getString(R.string.req_error));
			mProgressDialog.dismiss();
		}

		@Override
		public void onResponse(JSONObject response) {
			try {
				int error = response.getInt("error");
				// Any nonzero error code goes to onErrorResponse, so it gets the same generic
				// toast and dialog dismissal as a network failure.
				switch (error) {
				case 0:
					mProgressDialog.dismiss();
					ToastUtils.showMsg(mContext, getResources().getString(R.string.report_square_video_success));
					finish();
					break;
				default:
					onErrorResponse(new VolleyError());
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				onErrorResponse(new VolleyError());
			}
		}

		@Override
		public void onReqStart() {
			mProgressDialog.show();
			mProgressDialog.setMessage(getResources().getString(R.string.uploading));
		}
		
	}
}
