package com.sina.weibo.sdk.api;

/** 微博分享 SDK 多内容消息的替身 */
public class WeiboMultiMessage {
    public TextObject textObject;
    public MediaObject mediaObject;
}
