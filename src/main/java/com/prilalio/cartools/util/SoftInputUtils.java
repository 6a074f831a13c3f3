/*
 * Hides the soft keyboard for whichever view holds focus in the given Activity.
 */
package com.prilalio.cartools.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftInputUtils {

    /**
     * 隐藏当前界面的软键盘
     */
    public static void hideSoftInput(Context context) {
        // Non-Activity contexts and screens with no focused view are left alone, because the
        // window token comes from the focused view.
        if (!(context instanceof Activity))
            return;
        View focus = ((Activity) context).getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
