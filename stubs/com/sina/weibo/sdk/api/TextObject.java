package com.sina.weibo.sdk.api;

/** 微博分享 SDK 文字内容的替身 */
public class TextObject {
    public String text;
}
