/*
 * Static helpers for screen metrics, the full-screen window flag, package version info, foreground
 * detection, logout and conversion to AMap coordinates. reLogin touches shared app state: it
 * clears GlobalUserInfo, stores -1 as the current uid through PreferenceUtil, posts a refresh
 * event on the default EventBus and then replaces the calling Activity with the login screen.
 */
package com.prilalio.cartools.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.activity.LoginActivity;
import com.prilalio.cartools.eventmessage.MessageEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * 常用工具
 */
public class Tools {

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive results, so 15 dp at density 1.5 is 22.5 and
        // becomes 23 rather than 22.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system resource is absent, and the method then reports
        // 0 instead of throwing.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void hideStatusBar(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void showStatusBar(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields 0 here and an empty string from getVersionNameStr.
            return 0;
        }
    }

    public static String getVersionNameStr(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 应用是否不在前台
     */
    public static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // Returns false only when this package's process is listed with IMPORTANCE_FOREGROUND. A
        // visible but not foreground process, a missing entry or a null list all count as
        // background.
        if (processes != null)
            for (ActivityManager.RunningAppProcessInfo process : processes)
                if (process.processName.equals(context.getPackageName()))
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        return true;
    }

    /**
     * 退出当前用户，刷新各主页面，关闭当前界面并打开登录界面
     */
    public static void reLogin(Activity activity) {
        // The user is cleared before the refresh event is posted, so pages that reload on that
        // event read the logged-out state.
        GlobalUserInfo.clear();
        PreferenceUtil.commitInt("peference_current_user_uid", -1);
        EventBus.getDefault().post(new MessageEvent("event_message_refresh_main_pagers"));
        activity.startActivity(new Intent(activity, LoginActivity.class));
        activity.finish();
    }

    public static LatLonPoint fromGpsToAmap(double lat, double lng, Context context) {
        return convert(CoordinateConverter.CoordType.GPS, lat, lng, context);
    }

    public static LatLonPoint fromBaiDuToAmap(double lat, double lng, Context context) {
        return convert(CoordinateConverter.CoordType.BAIDU, lat, lng, context);
    }

    private static LatLonPoint convert(CoordinateConverter.CoordType type, double lat, double lng, Context context) {
        // The AMap converter maps GPS or Baidu coordinates into AMap's own system; the result is
        // copied into a LatLonPoint for the search API.
        LatLng latLng = new CoordinateConverter(context).from(type).coord(new LatLng(lat, lng)).convert();
        return new LatLonPoint(latLng.latitude, latLng.longitude);
    }
}
