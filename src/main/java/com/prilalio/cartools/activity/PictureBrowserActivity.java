/*
 * Shows one zoomable image full screen and offers to share it. The image source comes from the
 * launching intent. With type 0, a PhotoInfo supplies either an existing local file or its source
 * path; otherwise a raw file path extra is used. ImageLoader fetches the bitmap asynchronously.
 * When loading completes, the bitmap is stored in mBitmap and the share icon is revealed, and
 * every share branch reads that field. Share choices arrive from SharePopupWindow through
 * onShareClick, and activity results are forwarded to ShareUtils.
 */
package com.prilalio.cartools.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.prilalio.cartools.CartoolsApplication;
import com.prilalio.cartools.R;
import com.prilalio.cartools.bean.PhotoInfo;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.util.FileUtils;
import com.prilalio.cartools.util.ImageUtils;
import com.prilalio.cartools.util.ShareUtils;
import com.prilalio.cartools.widget.SharePopupWindow;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

import uk.co.senab.photoview.PhotoView;

/**
 * 图片浏览
 */
public class PictureBrowserActivity extends BaseActivity implements View.OnClickListener, SharePopupWindow.SharePopupClickListener {

    /**
     * 0 means a PhotoInfo came in the info extra. Any other value means a path came in the path
     * extra.
     */
    private int mType;
    private View mRootView;
    private PhotoView mPhotoView;
    private String mPicUrl;
    private ImageView mIvShare;
    /**
     * Set only by a completed load. All share targets read it.
     */
    private Bitmap mBitmap;
    private ShareUtils mShareUtils;
    private SharePopupWindow mSharePopupWindow;
    private PhotoInfo mPhotoInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated root is kept because the share popup is shown against it.
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.activity_picture_browser,null);
        setContentView(mRootView);
        initView();
    }

    private void initView() {
        mPhotoView = (PhotoView) findViewById(R.id.iv_photo);
        mIvShare = (ImageView) findViewById(R.id.iv_share);
        mType = getIntent().getIntExtra("type",0);
        if (mType == 0){
            mPhotoInfo = getIntent().getParcelableExtra("info");
            if (!TextUtils.isEmpty(mPhotoInfo.getLocalpath()) && new File(mPhotoInfo.getLocalpath()).exists()) {
                mPicUrl = "file://" + mPhotoInfo.getLocalpath();
            }else{
                mPicUrl = mPhotoInfo.getSrcPath();
            }
        }else{
            mPicUrl = "file://" + getIntent().getStringExtra("path");
        }

        // loadImage is not bound to a view, so the bitmap is put on the PhotoView by hand on
        // completion. The failure and cancel callbacks do nothing, so the view stays empty and the
        // share icon is not made visible.
        ImageLoader.getInstance().loadImage(mPicUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }
            @Override
            public void onLoadingFailed(String imageUri, View v, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                mPhotoView.setImageBitmap(bitmap);
                mBitmap = bitmap;
                // Revealing share only after the bitmap exists means a tap reaches onShareClick
                // with mBitmap already set.
                mIvShare.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        mIvShare.setOnClickListener(this);
        mShareUtils = ShareUtils.getInstance(mContext);
        mSharePopupWindow = new SharePopupWindow(mContext);
        // The popup reports the chosen target and scene back through onShareClick.
        mSharePopupWindow.setSharePopupClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_share:
                // 图片分享
                mSharePopupWindow.showAtLocation(mRootView);
                break;
        }
    }

    @Override
    public void onShareClick(int sharetype, int scene) {
        switch (sharetype) {
            case SharePopupWindow.SHARE_TO_WEIXIN:
                // 微信
                mShareUtils.shareImagToWeiXin(mBitmap, scene);
                break;
            case SharePopupWindow.SHARE_TO_QQ:
                try {
                    // The QQ and QZONE branches need a file path. The bitmap is first written at
                    // quality 100 to a temp file with a fixed name, which each share overwrites.
                    // An IOException skips the share and is only printed.
                    String thumbnailpath = FileUtils.getTempFilePath(mContext, "videothumbnail.jpg");
                    ImageUtils.saveImageToSD(mContext, thumbnailpath, mBitmap, 100);
                    mShareUtils.shareImageToQQ(PictureBrowserActivity.this, thumbnailpath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case SharePopupWindow.SHARE_TO_QZONE:
                try {
                    String thumbnailpath = FileUtils.getTempFilePath(mContext, "videothumbnail.jpg");
                    ImageUtils.saveImageToSD(mContext, thumbnailpath, mBitmap, 100);
                    mShareUtils.shareImageToQZone(PictureBrowserActivity.this, thumbnailpath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case SharePopupWindow.SHARE_TO_WEIBO:
                // 新浪微博
                mShareUtils.shareImageToWeiBo(PictureBrowserActivity.this, mBitmap);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back gets special handling only when the from extra equals the checked value. If the
        // last activity is FileManagerActivity2, an event is posted to it; otherwise a new
        // FileManagerActivity2 opens on page 4. In both cases this screen finishes and the key is
        // consumed. The class comparison uses simple names.
        if ("jpush".equals(getIntent().getStringExtra("from")) && keyCode == KeyEvent.KEYCODE_BACK) {
            Activity lastActivity = ((CartoolsApplication) getApplication()).getLastActivity();
            if (lastActivity != null
                    && lastActivity.getClass().getSimpleName().equals(FileManagerActivity2.class.getSimpleName())) {
                if (lastActivity.getClass().getSimpleName().equals(FileManagerActivity2.class.getSimpleName())) {
                    EventBus.getDefault().post(new MessageEvent("event_message_select_local_photo"));
                }
            } else {
                Intent intent = new Intent(mContext, FileManagerActivity2.class);
                intent.putExtra("page", 4);
                startActivity(intent);
            }
            finish();
            return true;
        } else {
            // For any other key or launch source, normal handling applies.
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to ShareUtils before the base class, so share callbacks started from this
        // screen are delivered.
        ShareUtils.getInstance(mContext).onActivityResult(requestCode,resultCode,data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
