/*
 * Shows one photo in a zoomable PhotoView and lets the user share it. getInstance packs a
 * PhotoInfo into the arguments, onCreate unpacks it, and initView picks a local file URI or a
 * server URL, then loads the bitmap asynchronously and keeps it in mBitmap. The share button is
 * made visible only when that load completes. Tapping it opens a SharePopupWindow, whose choice
 * returns through onShareClick; that method shares the stored bitmap either directly or after
 * saving it to a temporary file.
 */
package com.prilalio.cartools.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prilalio.cartools.R;
import com.prilalio.cartools.api.NetworkUrls;
import com.prilalio.cartools.bean.PhotoInfo;
import com.prilalio.cartools.util.FileUtils;
import com.prilalio.cartools.util.ImageUtils;
import com.prilalio.cartools.util.ShareUtils;
import com.prilalio.cartools.widget.SharePopupWindow;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;

import uk.co.senab.photoview.PhotoView;

/**
 * 图片浏览页面
 */
public class FragmentPictureBrowser extends BaseFragment implements SharePopupWindow.SharePopupClickListener {
    private View mConvertView;

    private PhotoView mPhotoView;

    /**
     * Set in onCreate from the arguments and read by initView, so onCreate must run first.
     */
    private PhotoInfo mPhotoInfo;
    private String mPicUrl;

    private DisplayImageOptions mOptions;
    /**
     * The loaded bitmap, kept for sharing; it stays null until the load completes.
     */
    private Bitmap mBitmap;
    private ShareUtils mShareUtils;
    private Context mContext;
    private ImageView mIvShare;
    private SharePopupWindow mSharePopupWindow;

    /**
     * The photo must arrive through this factory so it sits under the "info" key that onCreate
     * reads.
     */
    public static FragmentPictureBrowser getInstance(PhotoInfo photoInfo) {
        FragmentPictureBrowser fragment = new FragmentPictureBrowser();
        Bundle bundle = new Bundle();
        bundle.putParcelable("info", photoInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPhotoInfo = getArguments().getParcelable("info");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mConvertView = inflater.inflate(R.layout.fragment_picture_browser, container, false);
        initView();
        return mConvertView;
    }

    private void initView() {
        mContext = getActivity();
        mPhotoView = (PhotoView) mConvertView.findViewById(R.id.iv_photo);
        mIvShare = (ImageView) mConvertView.findViewById(R.id.iv_share);

        // A local path is used only if it is non-empty and the file exists; otherwise the server
        // file host is prefixed to the source path. For example, a deleted local copy falls back
        // to the remote file.
        if (!TextUtils.isEmpty(mPhotoInfo.getLocalpath()) && new File(mPhotoInfo.getLocalpath()).exists()) { // 有本地文件
            mPicUrl = "file://" + mPhotoInfo.getLocalpath();
        } else {
            mPicUrl = NetworkUrls.CAR_HTTP_HOST_FILE + mPhotoInfo.getSrcPath();
        }
        mOptions = createImageOptions();

        // Loads the bitmap without binding a view; onLoadingComplete sets it on the PhotoView by
        // hand so it can also be kept for sharing.
        ImageLoader.getInstance().loadImage(mPicUrl, mOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            // A failed load changes nothing, so mBitmap stays null and the share button is not
            // made visible.
            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                mPhotoView.setImageBitmap(bitmap);
                mBitmap = bitmap;
                // Sharing becomes available only once there is a bitmap to share.
                mIvShare.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });

        mIvShare.setOnClickListener(this);

        mShareUtils = ShareUtils.getInstance(mContext);
        mSharePopupWindow = new SharePopupWindow(mContext);
        mSharePopupWindow.setSharePopupClickListener(this);
    }

    private DisplayImageOptions createImageOptions() {
        // Same placeholders and caching as the profile header, but with no rounding displayer, so
        // the photo keeps its shape.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.transparent) //设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.color.transparent)//设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.color.transparent)  //设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)  //设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)  //设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.ARGB_8888).build();
        return options;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {//点击分享按钮
            case R.id.iv_share:
                // Only the share button is handled; the popup reports the chosen target back
                // through onShareClick.
                mSharePopupWindow.showAtLocation(mConvertView);
                break;
        }
    }

    @Override
    public void onShareClick(int type, int scene) {
        switch (type) {
            case SharePopupWindow.SHARE_TO_WEIXIN: // 微信
                // Targets that take a bitmap get mBitmap directly, along with the scene chosen in
                // the popup.
                mShareUtils.shareImagToWeiXin(mBitmap, scene);
                break;
            case SharePopupWindow.SHARE_TO_QQ: // QQ
                try {
                    // Targets that need a file path get the bitmap saved at quality 100 under a
                    // fixed temp file name; an IOException skips the share and only prints the
                    // trace.
                    String thumbnailpath = FileUtils.getTempFilePath(mContext, "videothumbnail.jpg");
                    ImageUtils.saveImageToSD(mContext, thumbnailpath, mBitmap, 100);
                    mShareUtils.shareImageToQQ(getActivity(), thumbnailpath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case SharePopupWindow.SHARE_TO_QZONE: // QZone
                try {
                    String thumbnailpath = FileUtils.getTempFilePath(mContext, "videothumbnail.jpg");
                    ImageUtils.saveImageToSD(mContext, thumbnailpath, mBitmap, 100);
                    mShareUtils.shareImageToQZone(getActivity(), thumbnailpath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case SharePopupWindow.SHARE_TO_WEIBO: // 微博
                mShareUtils.shareImageToWeiBo(getActivity(), mBitmap);
                break;
        }
    }
}
