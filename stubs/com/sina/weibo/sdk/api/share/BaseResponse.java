package com.sina.weibo.sdk.api.share;

/** 微博分享 SDK 应答的替身：errCode 0 成功，1 取消，2 失败 */
public class BaseResponse {
    public int errCode;
}
