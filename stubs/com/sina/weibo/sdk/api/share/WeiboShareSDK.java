package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * 微博分享 SDK 的替身：分享请求记在 SENT 里；发请求的 Activity 实现 IWeiboHandler.Response 时，
 * 以 SINGLE_TOP 重新启动它、带上成功结果（errCode 0），由其 onNewIntent 里的
 * handleWeiboResponse 读出。
 */
public class WeiboShareSDK {
    public static final List<SendMultiMessageToWeiboRequest> SENT = new ArrayList<SendMultiMessageToWeiboRequest>();

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
                SENT.add(request);
                if (activity instanceof IWeiboHandler.Response) {
                    activity.startActivity(new Intent(activity, activity.getClass())
                            .putExtra("wb_err", 0).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
                return true;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                if (!intent.hasExtra("wb_err")) {
                    return false;
                }
                BaseResponse response = new BaseResponse();
                response.errCode = intent.getIntExtra("wb_err", 0);
                handler.onResponse(response);
                return true;
            }
        };
    }
}
