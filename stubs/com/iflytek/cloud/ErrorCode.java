package com.iflytek.cloud;

/** 讯飞语音 SDK 错误码的替身 */
public class ErrorCode {
    public static final int SUCCESS = 0;
}
