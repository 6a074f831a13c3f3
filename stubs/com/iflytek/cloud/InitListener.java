package com.iflytek.cloud;

/** 讯飞语音 SDK 初始化回调的替身 */
public interface InitListener {
    void onInit(int code);
}
