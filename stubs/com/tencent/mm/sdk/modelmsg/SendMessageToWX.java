package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** 微信 SDK 分享请求的替身 */
public final class SendMessageToWX {
    public static class Req extends BaseReq {
        public WXMediaMessage message;
        /** 会话或朋友圈 */
        public int scene;
    }
}
