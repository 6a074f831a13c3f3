/*
 * Sends share requests from one app-wide object to three social SDKs: WeChat through an IWXAPI, QQ
 * and Qzone through a Tencent instance, and Weibo through an IWeiboShareAPI. All three are created
 * and registered once, in the constructor. WeChat and Weibo methods build an SDK message object,
 * wrap it in a request stamped with the current time, and hand it off without waiting for a
 * result. QQ methods instead keep one pending BaseUiListener in a field. The hosting Activity has
 * to pass its onActivityResult through here so that listener can delete the shared image file and
 * post the outcome on the default EventBus.
 */
package com.prilalio.cartools.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.prilalio.cartools.R;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.wbapi.WBShareActivity;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ShareUtils {
    /**
     * Result codes carried in the MessageEvent posted after QQ and Qzone shares; a failure and a
     * cancel both map to SHARE_FAILED_OR_CANCEL.
     */
    public static final int SHARE_SUCCESS = 0;
    public static final int SHARE_FAILED_OR_CANCEL = 1;
    private static ShareUtils mInstance = null;
    /**
     * Side length in pixels of the square thumbnail attached to WeChat image shares.
     */
    private static final int THUMB_SIZE = 150;

    private IWXAPI api;
    private Context mContext;
    private IWeiboShareAPI mWeiboShareAPI;

    /**
     * Registers each SDK with its app id once; every share method relies on these three handles
     * already existing.
     */
    private ShareUtils(Context context) {
        mContext = context;

        //微信
        api = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID");
        if (null != api) {
            api.registerApp("YOUR_WEIXIN_APP_ID");
        }

        //QQ
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);

        //新浪微博
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(mContext, "YOUR_WEIBO_APP_KEY");
        mWeiboShareAPI.registerApp();
    }

    /**
     * Double-checked creation under the class lock: only the first caller's context is kept, and
     * later calls return the same instance even when given a different context.
     */
    public static ShareUtils getInstance(Context context) {
        if (mInstance == null) {
            synchronized (ShareUtils.class) {
                if (mInstance == null) {
                    mInstance = new ShareUtils(context);
                }
            }
        }
        return mInstance;
    }

    // -------------------------------------微信分享-----------------------------------------
    public void shareUrlToWeiXin(String url, String title, String description, int scene) {
        // Passing a null thumbnail makes the full overload fall back to the bundled share logo.
        shareUrlToWeiXin(url, title, description, null, scene);
    }

    /**
     * 分享网页
     *
     * @param url         网页地址
     * @param title       标题
     * @param description 描述
     * @param thumbBmp    缩放图标
     * @param scene       WXSceneSession/WXSceneTimeline
     */
    public void shareUrlToWeiXin(String url, String title, String description, Bitmap thumbBmp, int scene) {
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = title;
        msg.description = description;
        if (thumbBmp == null) {
            // 分享链接不设置图标时使用默认的
            thumbBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_logo_forshare);
        }
        // thumbData is the thumbnail converted to a byte array by ImageUtils, so WeChat always
        // receives one for a web page share.
        msg.thumbData = ImageUtils.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");//transaction字段用于唯一标识一个请求
        req.message = msg;
        req.scene = scene;//表示分享给朋友或者分享到朋友圈
        api.sendReq(req);//调用api将消息发送到微信
    }

    /**
     * Appends the current milliseconds to the type, so "webpage" becomes "webpage" followed by the
     * millisecond digits; a null type yields the bare millisecond string.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    /**
     * 分享图片
     *
     * @param bmp
     * @param scene
     */
    public void shareImagToWeiXin(Bitmap bmp, int scene) {
        // The full bitmap goes into the image object unchanged; only the thumbnail built below is
        // cropped and resized.
        WXImageObject imgObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        // The shorter side is passed as the crop size, so an 800x600 bitmap gives 600, which the
        // next line then scales to 150x150.
        Bitmap tempbmp = ImageUtils.scaleCenterBitmap(bmp, bmp.getWidth() > bmp.getHeight() ? bmp.getHeight() : bmp.getWidth());
        Bitmap thumbBmp = Bitmap.createScaledBitmap(tempbmp, THUMB_SIZE, THUMB_SIZE, true);
        // The intermediate bitmap is recycled once the scaled thumbnail copy exists.
        tempbmp.recycle();
        msg.thumbData = ImageUtils.bmpToByteArray(thumbBmp, true); // 设置缩略图

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    // -------------------------------------QQ分享-----------------------------------------
    private Tencent mTencent;
    /**
     * Listener of the most recent QQ or Qzone share; each share replaces it and its callbacks
     * reset it to null, so only one QQ result is tracked at a time.
     */
    private BaseUiListener mBaseUiListener;

    /**
     * Builds the QQ web-link bundle; its keys and req_type value are passed unchanged to
     * Tencent.shareToQQ.
     */
    public void shareUrlToQQ(Activity activity, String title, String summary, String targeturl, String imageurl) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);

        // A null or empty summary becomes "", and a longer one is cut to 40 characters, so a
        // 55-character summary keeps its first 40.
        if (TextUtils.isEmpty(summary)) {
            summary = "";
        } else if (summary.length() > 40) {
            summary = summary.substring(0, 40);
        }
        params.putString("summary", summary);

        params.putString("targetUrl", targeturl);
        params.putString("imageUrl", imageurl);
        params.putString("appName", mContext.getResources().getString(R.string.app_name));

        mBaseUiListener = new BaseUiListener();
        // imageurl is stored here too; the listener later deletes it only if it names an existing
        // local file.
        mBaseUiListener.setImageurl(imageurl);
        mTencent.shareToQQ(activity, params, mBaseUiListener);
    }

    /**
     * 分享图片
     *
     * @param activity
     * @param imageurl
     */
    public void shareImageToQQ(Activity activity, String imageurl) {
        // Unlike the link share, this bundle has no title, summary or target URL, only a local
        // image path, the app name and a different req_type.
        Bundle params = new Bundle();
        // 分享的本地图片路径
        params.putString("imageLocalUrl", imageurl);
        params.putString("appName", mContext.getResources().getString(R.string.app_name));
        params.putInt("req_type", 5);

        mBaseUiListener = new BaseUiListener();
        mBaseUiListener.setImageurl(imageurl);
        mTencent.shareToQQ(activity, params, mBaseUiListener);
    }

    /**
     * phone qzone
     *
     * @param activity
     * @param imageurl
     */
    public void shareImageToQZone(Activity activity, String imageurl) {
        Bundle params = new Bundle();
        // 分享的本地图片路径
        params.putString("imageLocalUrl", imageurl);
        params.putString("appName", mContext.getResources().getString(R.string.app_name));
        params.putInt("req_type", 5);
        // Same bundle as shareImageToQQ plus cflag, and it still goes through shareToQQ rather
        // than shareToQzone.
        params.putInt("cflag", 1);

        mBaseUiListener = new BaseUiListener();
        mBaseUiListener.setImageurl(imageurl);
        mTencent.shareToQQ(activity, params, mBaseUiListener);
    }

    /**
     * qq qzone
     *
     * @param activity
     * @param title
     * @param summary
     * @param targeturl
     * @param imageurl
     */
    public void shareUrlToQzone(Activity activity, String title, String summary, String targeturl, String imageurl) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);

        // Qzone caps the title at 30 characters and the summary at 40; null or empty values become
        // "".
        if (TextUtils.isEmpty(title)) {
            title = "";
        } else if (title.length() > 30) {
            title = title.substring(0, 30);
        }
        params.putString("title", title);

        if (TextUtils.isEmpty(summary)) {
            summary = "";
        } else if (summary.length() > 40) {
            summary = summary.substring(0, 40);
        }
        params.putString("summary", summary);

        params.putString("targetUrl", targeturl);
        // Qzone takes imageUrl as a string list, here holding just the one URL.
        ArrayList<String> imageurls = new ArrayList<String>();
        imageurls.add(imageurl);

        mBaseUiListener = new BaseUiListener();
        mBaseUiListener.setImageurl(imageurl);
        params.putStringArrayList("imageUrl", imageurls);
        mTencent.shareToQzone(activity, params, mBaseUiListener);
    }

    /**
     * Handles the three QQ outcomes the same way except for the result code: delete the image
     * file, drop the pending reference, then post a MessageEvent keyed
     * "event_message_share_event".
     */
    private class BaseUiListener implements IUiListener {

        private String imageurl;

        public void setImageurl(String imageurl) {
            this.imageurl = imageurl;
        }

        @Override
        public void onComplete(Object o) {
            deleteTempImage();
            // Clearing the field makes onActivityResult stop forwarding until the next QQ share
            // sets a new listener.
            mBaseUiListener = null;
            EventBus.getDefault().post(new MessageEvent("event_message_share_event", SHARE_SUCCESS));
        }

        /**
         * Deletes only when imageurl is non-empty and exists as a file, so a web address does
         * nothing; the result of delete is ignored.
         */
        private void deleteTempImage() {
            if (!TextUtils.isEmpty(imageurl)) {
                File imgfile = new File(imageurl);
                if (imgfile.exists()) {
                    imgfile.delete();
                }
            }
        }

        @Override
        public void onError(UiError uiError) {
            deleteTempImage();
            mBaseUiListener = null;
            // Errors and cancels post the same code, so subscribers cannot tell them apart.
            EventBus.getDefault().post(new MessageEvent("event_message_share_event", SHARE_FAILED_OR_CANCEL));
        }

        @Override
        public void onCancel() {
            deleteTempImage();
            mBaseUiListener = null;
            EventBus.getDefault().post(new MessageEvent("event_message_share_event", SHARE_FAILED_OR_CANCEL));
        }
    }

    /**
     * Forwards activity results to the Tencent SDK for the pending QQ listener; when none is
     * pending, because no QQ share started or it already finished, the result is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mBaseUiListener != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, mBaseUiListener);
        }
    }

    // ----------------------------------微博分享-------------------------------
    // 分享短视频到微博
    public void shareVideoToWeiBo(Activity activity, String title, String des, Bitmap image, String url, String dataurl, int duration) {
        // The video share sends only a media object, with no text object.
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.mediaObject = getVideoObj(title, des, image, url, dataurl, duration);

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The transaction is the current milliseconds as a string; Weibo results are not routed
        // through BaseUiListener or the EventBus.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        mWeiboShareAPI.sendRequest(activity, request);
    }

    // 启动微博分享Activity
    public void startShareUrlToWeiboActivity(Activity activity, String title, String des, Bitmap image, String url) {
        // Rather than sharing directly, starts WBShareActivity with the fields as extras and type
        // 1; the Bitmap travels inside the Intent as a Parcelable extra.
        Intent intent = new Intent(activity, WBShareActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("title", title);
        intent.putExtra("des", des);
        intent.putExtra("image", image);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    public void shareUrlToWeiBo(Activity activity, String title, String des, Bitmap image, String url) {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        // The text part carries the title, and the web page card repeats it together with des and
        // the thumbnail.
        weiboMessage.textObject = getTextObj(title);
        weiboMessage.mediaObject = getWebpageObj(title, des, image, url);

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        mWeiboShareAPI.sendRequest(activity, request);
    }

    /**
     * 分享图片到新浪微博
     *
     * @param activity
     * @param bitmap
     */
    public void shareImageToWeiBo(Activity activity, Bitmap bitmap) {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.mediaObject = getImageObj(bitmap);

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        mWeiboShareAPI.sendRequest(activity, request);
    }

    // 创建多媒体（视频）消息用于分享到微博
    private VideoObject getVideoObj(String title, String des, Bitmap image, String url, String dataurl, int duration) {
        VideoObject videoObject = new VideoObject();
        // Each media object gets a fresh GUID from the Weibo SDK as its identify value.
        videoObject.identify = Utility.generateGUID();
        videoObject.title = title;
        videoObject.description = des;
        // 设置缩略图
        videoObject.setThumbImage(image);
        videoObject.actionUrl = url;
        videoObject.dataUrl = dataurl;
        // The same data URL serves both normal and HD playback, and des doubles as defaultText.
        videoObject.dataHdUrl = dataurl;
        videoObject.duration = duration;
        videoObject.defaultText = des;
        return videoObject;
    }

    private WebpageObject getWebpageObj(String title, String des, Bitmap image, String url) {
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = title;
        mediaObject.description = des;
        mediaObject.setThumbImage(image);
        mediaObject.actionUrl = url;
        // des is also used as the fallback defaultText for the web page card.
        mediaObject.defaultText = des;
        return mediaObject;
    }

    private ImageObject getImageObj(Bitmap bitmap) {
        ImageObject imageObject = new ImageObject();
        // The bitmap is passed to setImageObject as given; no scaling happens here.
        imageObject.setImageObject(bitmap);
        return imageObject;
    }

    /**
     * 创建文本消息对象。
     *
     * @return 文本消息对象。
     */
    private TextObject getTextObj(String title) {
        TextObject textObject = new TextObject();
        textObject.text = title;
        return textObject;
    }
}
