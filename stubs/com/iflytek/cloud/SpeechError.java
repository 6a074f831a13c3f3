package com.iflytek.cloud;

/** 讯飞语音 SDK 识别错误的替身（替身从不出错） */
public class SpeechError {
}
