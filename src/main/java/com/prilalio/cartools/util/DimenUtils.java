/*
 * Delegates to Tools.dip2px, so both helpers round dp to pixels identically.
 */
package com.prilalio.cartools.util;

import android.content.Context;

public class DimenUtils {

    public static int dip2px(Context context, float dp) {
        return Tools.dip2px(context, dp);
    }
}
