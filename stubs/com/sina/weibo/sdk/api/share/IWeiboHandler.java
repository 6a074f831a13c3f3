package com.sina.weibo.sdk.api.share;

/** 微博分享 SDK 回调接口的替身 */
public interface IWeiboHandler {
    interface Response {
        void onResponse(BaseResponse response);
    }
}
