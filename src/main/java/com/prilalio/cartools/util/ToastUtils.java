/*
 * Shows a short Toast from either a literal string or a string resource id, which is first
 * resolved through the given context.
 */
package com.prilalio.cartools.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    /**
     * 显示消息
     *
     * @param context
     * @param msg
     */
    public static void showMsg(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * 显示消息
     *
     * @param context
     * @param resourceid
     */
    public static void showMsg(Context context, int resourceid) {
        Toast toast = Toast.makeText(context, context.getResources().getString(resourceid), Toast.LENGTH_SHORT);
        toast.show();
    }

}
