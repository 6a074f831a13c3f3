/*
 * Centred dialog that shows a message formatted with a seconds count and closes itself after a
 * 60-second countdown. show resets the count and schedules a one-second tick on a Handler. Each
 * tick decrements the count, refreshes the text and reschedules until the count reaches 0, then
 * dismisses. dismiss removes any pending tick, so a manual close stops the countdown.
 */
package com.prilalio.cartools.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.prilalio.cartools.R;

/**
 * 显示创建提车请求成功的提示框
 * 
 */

public class DialogFindCarOrderSendSuccess extends Dialog {

    private View mContentView;

    private TextView mTvContent;

    private Context mContext;

    /**
     * Seconds left; the constructor formats the text with this starting value.
     */
    private int time = 60;

    private Handler mHandler;

    public DialogFindCarOrderSendSuccess(Context context) {
        super(context, R.style.loading_dialog);
        mContext = context;
        // The Handler is created on the constructing thread, so ticks run on that thread's looper.
        mHandler = new Handler();
        mContentView = getLayoutInflater().inflate(
                R.layout.layout_findcar_dialog, null);
        mTvContent = (TextView) mContentView.findViewById(R.id.tv_content);
        setContent();
        setContentView(mContentView);
        getWindow().getAttributes().gravity = Gravity.CENTER;
    }

    /**
     * 文本内容
     * 
     */
    private void setContent() {
        mTvContent
                .setText(String
                        .format(mContext
                                .getResources()
                                .getString(
                                        R.string.findcar_order_send_success_dialog_content),
                                time));
    }

    private Runnable countdown = new Runnable() {
        @Override
        public void run() {
            time--;
            // The count goes 59, 58 and so on; the tick that brings it to 0 dismisses instead of
            // showing 0, which happens 60 seconds after show.
            if (time > 0) {
                setContent();
                mHandler.postDelayed(countdown, 1000);
            } else {
                dismiss();
            }
        }
    };

    @Override
    public void dismiss() {
        mHandler.removeCallbacks(countdown);
        super.dismiss();
    }

    @Override
    public void show() {
        time = 60;
        mHandler.postDelayed(countdown, 1000);
        super.show();
    }
}
