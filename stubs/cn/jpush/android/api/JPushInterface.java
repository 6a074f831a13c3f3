package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

/**
 * 极光推送 SDK 的替身：记下设置的别名和标签；没有推送服务，自定义消息由运行或测试调用
 * deliverMessage 以广播 ACTION_MESSAGE_RECEIVED 发给本应用。
 */
public class JPushInterface {
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    public static String alias;
    public static Set<String> tags;

    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags, final TagAliasCallback callback) {
        JPushInterface.alias = alias;
        JPushInterface.tags = tags;
        // Always reports code 0 with no server call; the real SDK returns nonzero codes on
        // failure.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(0, alias, tags);
            }
        });
    }

    /**
     * Empty, unlike the SDK, which counts usage here.
     */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /** 运行或测试用：推来一条自定义消息，extrasJson 如 {"eventid":"12"} */
    public static void deliverMessage(Context context, String title, String message, String extrasJson) {
        context.sendBroadcast(new Intent(ACTION_MESSAGE_RECEIVED).setPackage(context.getPackageName())
                .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_MESSAGE, message).putExtra(EXTRA_EXTRA, extrasJson));
    }
}
