/*
 * Sets up the app-wide helpers once when the process starts and keeps a list of live activities in
 * the order they were added, so other code can reach the most recently opened one. The list is
 * only as accurate as the putActivity and removeActivity calls its callers make.
 */
package com.prilalio.cartools;

import android.app.Activity;
import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.prilalio.cartools.api.MyVolley;
import com.prilalio.cartools.util.DatabaseHelper;
import com.prilalio.cartools.util.PreferenceUtil;

import java.util.LinkedList;

/**
 * 应用入口：初始化图片加载、数据库、偏好设置与当前用户，并记录打开的界面
 */
public class CartoolsApplication extends Application {

    /**
     * Ordered oldest to newest by when each activity was added, so removing one leaves the rest in
     * order.
     */
    private final LinkedList<Activity> mActivities = new LinkedList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceUtil.init(this);
        DatabaseHelper.init(this);
        // This must run before any ApiClient call, because MyVolley.getRequestQueue throws
        // IllegalStateException until a context has been stored.
        MyVolley.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        GlobalUserInfo.init(this);
    }

    public void putActivity(Activity activity) {
        mActivities.add(activity);
    }

    public void removeActivity(Activity activity) {
        mActivities.remove(activity);
    }

    /**
     * 最近打开且未销毁的界面
     */
    public Activity getLastActivity() {
        // Returns null when no activity is registered, so callers must check before using the
        // result.
        return mActivities.isEmpty() ? null : mActivities.getLast();
    }
}
