package com.tencent.mm.sdk.modelmsg;

/** 微信 SDK 分享消息的替身 */
public class WXMediaMessage {
    /** 网页、图片等分享内容 */
    public interface MediaObject {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public MediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(MediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
