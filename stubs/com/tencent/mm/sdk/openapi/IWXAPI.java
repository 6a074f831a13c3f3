package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** 微信 SDK 接口的替身（实现见 WXAPIFactory） */
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    /** 读出应答 Activity 收到的结果交给 handler；不是应答时返回 false */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
