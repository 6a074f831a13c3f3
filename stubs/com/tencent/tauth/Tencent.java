package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * QQ 互联 SDK（分享到 QQ、QQ 空间）的替身：分享参数记在 SHARES 里（另加 "target" 为 "qq" 或
 * "qzone"），随后在主线程报分享成功。
 */
public class Tencent {
    public static final List<Bundle> SHARES = new ArrayList<Bundle>();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /**
     * activity goes unused: the SDK starts QQ with it, while this stub skips QQ and posts
     * onComplete to the main looper.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share("qq", params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share("qzone", params, listener);
    }

    private static void share(String target, Bundle params, final IUiListener listener) {
        final Bundle shared = new Bundle(params);
        shared.putString("target", target);
        SHARES.add(shared);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(shared);
            }
        });
    }

    /** 结果已直接交给监听者，这里没有要转交的 */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
