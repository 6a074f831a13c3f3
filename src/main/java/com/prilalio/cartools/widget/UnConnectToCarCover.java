/*
 * Full-size overlay that covers a list with a gray message centered on plain white and swallows
 * all touches. While it is visible, whatever lies beneath can be neither seen nor used.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prilalio.cartools.R;

/**
 * 未连接车机Wi-Fi时盖在车机文件列表上的提示层
 */
public class UnConnectToCarCover extends FrameLayout {

    public UnConnectToCarCover(Context context) {
        super(context);
        initView();
    }

    public UnConnectToCarCover(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public UnConnectToCarCover(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setBackgroundColor(Color.WHITE);
        TextView title = new TextView(getContext());
        title.setText(R.string.unconnect_to_car);
        title.setTextColor(Color.GRAY);
        // WRAP_CONTENT with CENTER gravity keeps the message in the middle however large the cover
        // is stretched.
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Consumes every touch so the list underneath cannot be reached while the cover is shown.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
