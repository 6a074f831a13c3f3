/*
 * Stores the application context and creates one Volley request queue from it on first use. init
 * must run before getRequestQueue, which otherwise throws IllegalStateException.
 */
package com.prilalio.cartools.api;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * 应用唯一的Volley请求队列，由Application.onCreate调用init创建
 */
public class MyVolley {

    /**
     * Package-visible so ApiClient can check connectivity with it. The application context is
     * stored so no activity is kept alive.
     */
    static Context sContext;
    private static RequestQueue sRequestQueue;

    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static synchronized RequestQueue getRequestQueue() {
        // The method is synchronized, so concurrent first calls still build only one queue.
        if (sRequestQueue == null) {
            if (sContext == null)
                throw new IllegalStateException("MyVolley.init未调用");
            sRequestQueue = Volley.newRequestQueue(sContext);
        }
        return sRequestQueue;
    }

    /**
     * 取消带有该tag的请求
     */
    public static void cancelPendingRequests(String tag) {
        // Creates the queue first if none exists yet.
        getRequestQueue().cancelAll(tag);
    }
}
