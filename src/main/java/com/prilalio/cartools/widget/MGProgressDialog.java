/*
 * Loading dialog built in code: a horizontal row with a platform spinner and a white message on a
 * translucent black panel, styled by loading_dialog.
 */
package com.prilalio.cartools.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prilalio.cartools.R;
import com.prilalio.cartools.util.Tools;

/**
 * 加载中对话框：转圈加一行提示文字
 */
public class MGProgressDialog extends Dialog {

    private TextView mTvMessage;

    public MGProgressDialog(Context context) {
        super(context, R.style.loading_dialog);
        int padding = Tools.dip2px(context, 16);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(0xcc000000);
        layout.addView(new ProgressBar(context));
        mTvMessage = new TextView(context);
        mTvMessage.setTextColor(Color.WHITE);
        // Only the left side is padded, which keeps the text 16 dp from the spinner; the message
        // stays blank until setMessage is called.
        mTvMessage.setPadding(padding, 0, 0, 0);
        layout.addView(mTvMessage);
        setContentView(layout);
    }

    public void setMessage(String message) {
        mTvMessage.setText(message);
    }
}
