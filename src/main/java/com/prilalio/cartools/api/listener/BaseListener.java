/*
 * Abstract base for API callbacks: one object takes Volley's JSON success and error callbacks and
 * ApiClient's onReqStartListener, and it must also handle the no-network case.
 */
package com.prilalio.cartools.api.listener;

import com.android.volley.Response;
import com.prilalio.cartools.api.ApiClient;

import org.json.JSONObject;

/**
 * 回调基类
 */

public abstract class BaseListener implements  Response.ErrorListener, Response.Listener<JSONObject>,
        ApiClient.onReqStartListener {

    public static final int REQ_IDLE = -1;              // 空闲
    public static final int REQ_FIRST = 0;              // 首次请求
    public static final int REQ_PULL = 1;               // 下拉
    public static final int REQ_SCROLL = 2;             // 上拉

    public abstract void onNoNetWork();

}
