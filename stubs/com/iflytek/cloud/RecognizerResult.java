package com.iflytek.cloud;

/** 讯飞语音 SDK 听写结果的替身：结果为听写 JSON */
public class RecognizerResult {
    private final String json;

    public RecognizerResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}
