/*
 * Holds the auth token in memory. While none is set, it falls back to the token stored on the
 * current user.
 */
package com.prilalio.cartools.api;

import com.prilalio.cartools.GlobalUserInfo;

/**
 * 请求公共参数：登录后得到的自定义token，随每个后台请求放在请求头authtoken中
 */
public class RequestUtils {

    /**
     * Static, so the token lasts only as long as the process, and setToken(null) brings the
     * fallback back.
     */
    private static String sToken;

    public static void setToken(String token) {
        sToken = token;
    }

    /**
     * 未设置时（如重启应用后）取当前用户保存的token
     */
    static String getToken() {
        if (sToken == null && GlobalUserInfo.getUserInfo() != null)
            return GlobalUserInfo.getUserInfo().getAuthtoken();
        return sToken;
    }
}
