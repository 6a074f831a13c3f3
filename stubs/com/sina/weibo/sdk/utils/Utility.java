package com.sina.weibo.sdk.utils;

import java.util.UUID;

/** 微博分享 SDK 工具类的替身 */
public class Utility {
    /** 分享内容的唯一标识 */
    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }
}
