package com.sina.weibo.sdk.api;

/** 微博分享 SDK 网页内容的替身 */
public class WebpageObject extends MediaObject {
}
