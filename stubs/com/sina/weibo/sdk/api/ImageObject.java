package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

/** 微博分享 SDK 图片内容的替身：图片存为 PNG 字节 */
public class ImageObject extends MediaObject {
    public byte[] imageData;

    public void setImageObject(Bitmap bitmap) {
        imageData = bytes(bitmap, Bitmap.CompressFormat.PNG);
    }
}
