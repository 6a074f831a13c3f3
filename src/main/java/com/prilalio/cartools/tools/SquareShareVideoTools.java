/*
 * Shares a square video to WeChat, QQ, Qzone or Weibo. The public shareVideo loads the video's
 * thumbnail through ImageLoader while the activity's progress dialog is shown, and each outcome of
 * the load, success, failure or cancel, calls the private shareVideo, with null meaning no image.
 * That method builds a share URL from the video's own fields, merges the thumbnail with the video
 * logo, and dispatches on the share type. QQ and Qzone need a file path, so saveBitmapToFile
 * writes the bitmap to a temp file first, while Weibo uses a second URL builder.
 */
package com.prilalio.cartools.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import com.prilalio.cartools.R;
import com.prilalio.cartools.activity.BaseActivity;
import com.prilalio.cartools.api.ApiClient;
import com.prilalio.cartools.bean.SquareInfo;
import com.prilalio.cartools.util.FileUtils;
import com.prilalio.cartools.util.ImageUtils;
import com.prilalio.cartools.util.ShareUtils;
import com.prilalio.cartools.widget.SharePopupWindow;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;

/**
 * 广场视频分享类
 */
public class SquareShareVideoTools {

    /**
     * 分享广场视频的连接
     *
     * @param info    广场视频信息
     * @param mBitMap 缩略图
     * @param type    分享类型,
     *                shareType 【int型】 1:微信分享、2:QQ分享、3:qq空间分享、4:微博分享)
     * @param scene   参数（0：微信好友 1：微信朋友圈）
     */
    private static void shareVideo(Activity mContext, SquareInfo info, int type, Bitmap mBitMap, int scene) {

        //判断下载获取图片是否有效
        if (mBitMap == null) {
            // Without a loaded thumbnail the share logo from resources is used, so the later steps
            // always have a bitmap.
            mBitMap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_logo_forshare);
        }
        // The URL carries the video's URL, thumbnail, avatar, description, shoot time, view, like
        // and comment counts, user name and video id, all read from info.
        String shareurl = ApiClient.getShareSquareVideoUrl(info.getVediourl(), info.getThumurl(),
                info.getUseravatar(), info.getVediodesc(), info.getShoottime(),
                info.getViewcount(), info.getLovedcount(), info.getCommentcount(),
                info.getUsername(), info.getVedioid());
        // Logs the built URL at verbose level.
        Log.v("SquareShareVideoTools", "SquareShareVideoTools encode:" + shareurl);
        // Thumbnail and logo are scaled, 120 and 80 as passed to ImageUtils, before being merged
        // into the final share image.
        Bitmap resizeBmp = ImageUtils.scaleCenterBitmap(mBitMap, 120);
        Bitmap logobitmap = ImageUtils.scaleBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_video_share_logo), 80);
        mBitMap = ImageUtils.toConformBitmap(resizeBmp, logobitmap);

        // A type matching no case shares nothing.
        switch (type) {
            case SharePopupWindow.SHARE_TO_WEIXIN://微信分享
                // The description doubles as the share text; scene is passed through unchanged.
                ShareUtils.getInstance(mContext).shareUrlToWeiXin(shareurl, mContext.getResources().getString(R.string.square_video_share_name), info.getVediodesc(), mBitMap, scene);
                break;
            case SharePopupWindow.SHARE_TO_QQ://QQ分享
                try {
                    String thumbnailpath = saveBitmapToFile(mContext, mBitMap);
                    ShareUtils.getInstance(mContext).shareUrlToQQ(mContext, mContext.getResources().getString(R.string.square_video_share_name), info.getVediodesc(), shareurl, thumbnailpath);
                } catch (IOException e) {
                    // If the temp file can't be written the exception is only printed and nothing
                    // is shared.
                    e.printStackTrace();
                }
                break;
            case SharePopupWindow.SHARE_TO_QZONE://QQ空间分享
                try {
                    String thumbnailpath = saveBitmapToFile(mContext, mBitMap);
                    ShareUtils.getInstance(mContext).shareUrlToQzone(mContext, mContext.getResources().getString(R.string.square_video_share_name), info.getVediodesc(), shareurl, thumbnailpath);
                } catch (IOException e) {
                    // Same as QQ: a failed save skips the share without telling the user.
                    e.printStackTrace();
                }
                break;
            case SharePopupWindow.SHARE_TO_WEIBO://微博分享
                //微博分享使用另一种分享地址
                shareurl = ApiClient.getShareSquareVideoUrl2(info.getVediourl(), info.getThumurl(),
                        info.getUseravatar(), info.getVediodesc(), info.getShoottime(),
                        info.getViewcount(), info.getLovedcount(), info.getCommentcount(),
                        info.getUsername(), info.getVedioid());
                // Weibo gets the URL from getShareSquareVideoUrl2 with the same arguments,
                // replacing the one built above, and shares directly with the bitmap instead of
                // starting a separate activity as EventShareVideoTools does.
                ShareUtils.getInstance(mContext).shareUrlToWeiBo(mContext, mContext.getResources().getString(R.string.square_video_share_name), info.getVediodesc(), mBitMap, shareurl);
                break;
        }
    }

    /**
     * 将bitmap保存为临时文件并返回文件路径
     */
    @NonNull
    private static String saveBitmapToFile(Activity mContext, Bitmap mBitMap) throws IOException {
        // The name comes from the current time in milliseconds, so two saves in the same
        // millisecond share a path; an existing file there is deleted first.
        String thumbnailpath = FileUtils.getTempFilePath(mContext, System.currentTimeMillis() + ".jpg");
        File thumbnailFile = new File(thumbnailpath);
        if (thumbnailFile.exists()) {
            thumbnailFile.delete();
        }
        ImageUtils.saveImageToSD(mContext, thumbnailpath, mBitMap, 100);
        return thumbnailpath;
    }

    /**
     * activity must be a BaseActivity, since every callback casts it to reach mProgressDialog; the
     * thumbnail URL loaded here is also one of the share URL fields.
     */
    public static void shareVideo(final SquareInfo info, final Activity activity, final int type, final int scene) {
        ImageLoader.getInstance().loadImage(info.getThumurl(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                ((BaseActivity) activity).mProgressDialog.setMessage(activity.getResources().getString(R.string.progress_loading));
                ((BaseActivity) activity).mProgressDialog.show();
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                ((BaseActivity) activity).mProgressDialog.dismiss();
                // Failure and cancel pass null so the share still goes ahead with the logo image.
                shareVideo(activity, info, type, null, scene);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                ((BaseActivity) activity).mProgressDialog.dismiss();
                shareVideo(activity, info, type, bitmap, scene);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                ((BaseActivity) activity).mProgressDialog.dismiss();
                shareVideo(activity, info, type, null, scene);
            }
        });
    }
}
