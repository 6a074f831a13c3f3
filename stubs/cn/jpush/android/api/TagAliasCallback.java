package cn.jpush.android.api;

import java.util.Set;

/** 极光推送设置别名和标签结果回调的替身 */
public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
