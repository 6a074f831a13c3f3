package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

/** 微博分享 SDK 接口的替身（实现见 WeiboShareSDK） */
public interface IWeiboShareAPI {
    boolean registerApp();

    boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);

    /** 读出分享结果交给 handler；intent 不带结果时返回 false */
    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
