package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayResp;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 微信 SDK（登录、分享、支付）的替身。sendReq 把请求记在 SENT 里；分享随即报成功，
 * 登录和支付不应答（未登录、未支付），只有测试调用 answerSignIn/answerPaid 才把成功结果
 * 交给应用包下 wxapi 的应答 Activity，由其 handleIntent 读出（errCode 0）。
 */
public final class WXAPIFactory {
    /** 应用发出的全部请求（SendAuth.Req、SendMessageToWX.Req、PayReq） */
    public static final List<BaseReq> SENT = new ArrayList<BaseReq>();

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    /**
     * appId and checkSignature are ignored, and registerApp always returns true with no signature
     * check.
     */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // The SDK returns false for invalid arguments or a missing WeChat. Here each
                // request is stored and accepted, and only sharing is answered at once, with
                // success.
                SENT.add(req);
                if (req instanceof SendMessageToWX.Req) {
                    answer(context, "WXEntryActivity", 2, null);
                }
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                final int type = intent.getIntExtra("wx_type", 0);
                String value = intent.getStringExtra("wx_value");
                BaseResp resp;
                if (type == 1) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = value;
                    resp = auth;
                } else if (type == 5) {
                    PayResp pay = new PayResp();
                    pay.prepayId = value;
                    resp = pay;
                } else if (type == 2) {
                    resp = new BaseResp() {
                        @Override
                        public int getType() {
                            return type;
                        }
                    };
                } else {
                    return false;
                }
                // Only onResp is ever called; the SDK can also hand requests from WeChat to onReq.
                handler.onResp(resp);
                return true;
            }
        };
    }

    /**
     * 测试用：微信号 openid 授权登录成功。授权 code 向微信网页授权的替身（后台替身 127.0.0.1:18080 的
     * /_standin/wxcode）领取
     */
    public static void answerSignIn(Context context, String openid) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/_standin/wxcode?openid=" + openid)
                .openConnection(Proxy.NO_PROXY);
        c.setRequestMethod("POST");
        String code;
        try (InputStream in = c.getInputStream()) {
            code = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("code");
        }
        answer(context, "WXEntryActivity", 1, code);
    }

    /** 测试用：微信支付成功 */
    public static void answerPaid(Context context, String prepayId) {
        answer(context, "WXPayEntryActivity", 5, prepayId);
    }

    private static void answer(Context context, String activity, int type, String value) {
        String pkg = context.getPackageName();
        context.startActivity(new Intent().setClassName(pkg, pkg + ".wxapi." + activity)
                .putExtra("wx_type", type).putExtra("wx_value", value)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
