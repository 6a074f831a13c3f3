/*
 * Shows the about screen: the version label, a share popup, the guide, the feature introduction
 * and the license page opened in BrowserActivity. The activity itself listens for clicks on the
 * action bar, the views and the share popup, and uses mCustomActionBar and mContext from
 * BaseActivity. A hidden tap gesture on the icon toggles the "peference_wifi_connect_test"
 * preference.
 */
package com.prilalio.cartools.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prilalio.cartools.R;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.util.PreferenceUtil;
import com.prilalio.cartools.util.ShareUtils;
import com.prilalio.cartools.util.ToastUtils;
import com.prilalio.cartools.util.Tools;
import com.prilalio.cartools.widget.CustomActionBar;
import com.prilalio.cartools.widget.SharePopupWindow;

public class AboutActivity extends BaseActivity implements CustomActionBar.OnMenuClickListener,
		SharePopupWindow.SharePopupClickListener {
	private View mRootview;
	private SharePopupWindow mSharePopupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The root is kept so the share popup can be shown over it.
		mRootview = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_about, null);
		setContentView(mRootview);
		initView();
	}

	@Override
	public void onMenuClick(int menuId) {
		switch (menuId) {
		case R.id.iv_customactionbar_back:// home
			finish();
			break;
		default:
			break;
		}
	}

	private void initView() {
		mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
		mCustomActionBar.setOnMenuClickListener(this);
		mCustomActionBar.setTitle(getResources().getString(R.string.more));
		mCustomActionBar.setHomeButtonEnabled(true);
		// Passing this compiles because BaseActivity supplies View.OnClickListener;
		// rl_like_and_score has no case in onClick, so tapping it does nothing.
		findViewById(R.id.rl_share_to_weixin).setOnClickListener(this);
		findViewById(R.id.rl_like_and_score).setOnClickListener(this);
		findViewById(R.id.rl_new_feature).setOnClickListener(this);
		findViewById(R.id.rl_feature_introduce).setOnClickListener(this);
		findViewById(R.id.tv_user_license_agreement).setOnClickListener(this);
		TextView tv = (TextView) findViewById(R.id.tv_version);
		tv.setText("v" + Tools.getVersionNameStr(mContext));

		mSharePopupWindow = new SharePopupWindow(mContext);
		mSharePopupWindow.setSharePopupClickListener(this);

		// Leaves only Weixin visible, which matches onShareClick handling only SHARE_TO_WEIXIN.
		mSharePopupWindow.hideWeibo().hideQQ().hideQzone();
		findViewById(R.id.iv_icon).setOnClickListener(this);
	}

	/**
	 * Tap-gesture state for iv_icon; lastTime starts at 0, so the first tap always takes the reset
	 * branch.
	 */
	private long lastTime;
	private int clickCount;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_icon:
			// Trace: tap 1 resets the count to 0, and taps 2 to 6, each within 2000 ms of the one
			// before, raise it to 5; at 5 > 4 the flag flips and the count resets. A gap of 2 s or
			// more starts over.
			if (System.currentTimeMillis() - lastTime < 2000) {
				lastTime = System.currentTimeMillis();
				++clickCount;
				if (clickCount > 4) {
					clickCount = 0;
					boolean oldStatus = PreferenceUtil.getBoolean("peference_wifi_connect_test", false);
					boolean newStatus = !oldStatus;
					if (newStatus) {
						ToastUtils.showMsg(mContext, "enter wifi test");
					} else {
						ToastUtils.showMsg(mContext, "quit wifi test");
					}
					// Saves the flipped value, so the mode persists until the gesture is repeated.
					PreferenceUtil.commitBoolean("peference_wifi_connect_test", newStatus);
				}
			} else {
				lastTime = System.currentTimeMillis();
				clickCount = 0;
			}
			break;
		case R.id.rl_share_to_weixin:
			mSharePopupWindow.showAtLocation(mRootview);
			break;
		case R.id.rl_new_feature:
			startActivity(new Intent(mContext, GuideActivity.class));
			break;
		case R.id.rl_feature_introduce:
			startActivity(new Intent(mContext,FunctionIntroduceActivity.class));
			break;
		case R.id.tv_user_license_agreement:
			Intent intent = new Intent(mContext, BrowserActivity.class);
			// Loads a page bundled in the app's assets, not a remote one.
			intent.putExtra("url", "file:///android_asset/Explanation.html");
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onShareClick(int type, int scene) {
		switch (type) {
		// scene is passed through unchanged from the popup to ShareUtils.
		case SharePopupWindow.SHARE_TO_WEIXIN:// 微信
			ShareUtils.getInstance(mContext).shareUrlToWeiXin(ApiClient.getAppDownloadUrl(),
					getResources().getString(R.string.app_share_title), getResources().getString(R.string.app_share_des), null, scene);
			break;

		default:
			break;
		}
	}
}
