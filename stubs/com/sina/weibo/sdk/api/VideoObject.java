package com.sina.weibo.sdk.api;

/** 微博分享 SDK 视频内容的替身 */
public class VideoObject extends MediaObject {
    public String dataUrl;
    public String dataHdUrl;
    public int duration;
}
