package com.tencent.mm.sdk.modelmsg;

/** 微信 SDK 网页分享内容的替身 */
public class WXWebpageObject implements WXMediaMessage.MediaObject {
    public String webpageUrl;
}
