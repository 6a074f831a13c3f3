/*
 * Receives push custom messages and, when the extra JSON carries a non-empty eventid, starts
 * EventInfoGetService with that id plus the push title and message. Any other action, a missing
 * bundle, empty extras, malformed JSON or a missing id ends here without further work.
 */
package com.prilalio.cartools.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.prilalio.cartools.util.GlobalLog;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

/**
 * 推送自定义消息接收：附加字段（如 {"eventid":"12"}）带有事件 id 时，
 * 由 EventInfoGetService 获取事件信息并通知用户
 */
public class JPushReceiver extends BroadcastReceiver {

    private static final String TAG = JPushReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (!JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()) || bundle == null) {
            return;
        }
        String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
        GlobalLog.V(TAG, "message extra:" + extra);
        if (TextUtils.isEmpty(extra)) {
            return;
        }
        try {
            // optString yields an empty string when the key is absent, so a message without
            // eventid is stopped by the isEmpty check.
            String eventid = new JSONObject(extra).optString("eventid");
            if (!TextUtils.isEmpty(eventid)) {
                Intent service = new Intent(context, EventInfoGetService.class);
                service.putExtra("eventid", eventid);
                service.putExtra("title", bundle.getString(JPushInterface.EXTRA_TITLE));
                service.putExtra("message", bundle.getString(JPushInterface.EXTRA_MESSAGE));
                context.startService(service);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
