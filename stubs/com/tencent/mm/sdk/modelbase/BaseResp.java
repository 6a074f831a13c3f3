package com.tencent.mm.sdk.modelbase;

/** 微信 SDK 应答基类的替身：errCode 0 成功，-2 用户取消 */
public abstract class BaseResp {
    public int errCode;

    /** 1 登录，2 分享，5 支付 */
    public abstract int getType();
}
