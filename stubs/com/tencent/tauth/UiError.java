package com.tencent.tauth;

/** QQ 互联 SDK 错误信息的替身（替身从不出错） */
public class UiError {
}
