package com.tencent.mm.sdk.modelbase;

/** 微信 SDK 请求基类的替身（stand-in for the WeChat SDK's request base） */
public abstract class BaseReq {
    public String transaction;
}
