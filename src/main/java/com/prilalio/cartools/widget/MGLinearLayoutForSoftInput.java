/*
 * Gives a LinearLayout that, on API level 20 and up, hands its base class window insets with only
 * the bottom system inset kept. As a result, inset handling reacts to a bottom inset such as the
 * soft keyboard but not to the status bar or side bars. Both inset callbacks copy the left, top
 * and right values into mInsets before the base class sees them.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.LinearLayout;

public class MGLinearLayoutForSoftInput extends LinearLayout
{

    /**
     * Slots 0, 1 and 2 hold the left, top and right insets from the latest inset callback.
     */
    private int[] mInsets = new int[4];

    public MGLinearLayoutForSoftInput(Context context)
    {
        super(context);
    }

    public MGLinearLayoutForSoftInput(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MGLinearLayoutForSoftInput(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final WindowInsets onApplyWindowInsets(WindowInsets insets)
    {
        if (Build.VERSION.SDK_INT >= 20)
        {
            mInsets[0] = insets.getSystemWindowInsetLeft();
            mInsets[1] = insets.getSystemWindowInsetTop();
            mInsets[2] = insets.getSystemWindowInsetRight();
            // Example: insets of left 0, top 72, right 0 and bottom 800 reach the base class as 0,
            // 0, 0, 800, and the base class's result is what gets returned.
            insets = super.onApplyWindowInsets(insets
                    .replaceSystemWindowInsets(0, 0, 0, insets.getSystemWindowInsetBottom()));
        }
        return insets;
    }

    @Override
    protected final boolean fitSystemWindows(Rect insets)
    {
        boolean fitSystemWindows;
        if (Build.VERSION.SDK_INT >= 20)
        {
            mInsets[0] = insets.left;
            mInsets[1] = insets.top;
            mInsets[2] = insets.right;
            fitSystemWindows = super.fitSystemWindows(insets);
        } else
        {
            fitSystemWindows = super.fitSystemWindows(insets);
        }
        return fitSystemWindows;
    }

}
