/*
 * Carries a WeChat authorization result to subscribers: the result code and the code string, both
 * fixed at construction.
 */
package com.prilalio.cartools.eventmessage;

/**
 * 微信授权结果：errCode 为 BaseResp.errCode（0 成功，-2 用户取消），message 为授权 code
 */
public class WeixinMessageEvent {
    public final String message;

    private final int errCode;

    public WeixinMessageEvent(int errCode, String message) {
        this.errCode = errCode;
        this.message = message;
    }

    public int getErrCode() {
        return errCode;
    }
}
