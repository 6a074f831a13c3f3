/*
 * Builds a centered modal dialog with a title, a message, and confirm and cancel buttons, set up
 * through chained setters that each return the dialog. The constructor inflates the layout and
 * wires both buttons to onClick. onClick reports the choice to the optional WarmDialogListener and
 * then dismisses. Back presses and outside touches are turned off, so a button tap is the only
 * user action that closes it.
 */
package com.prilalio.cartools.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.prilalio.cartools.R;

public class MGWarmDialog extends Dialog implements View.OnClickListener
{
    private WarmDialogListener mWarmDialogListener;

    private View mContentView;

    private TextView mTvTitle;

    private TextView mTvContent;

    private Button mBtnConfirm;

    private Button mBtnCancel;

    public MGWarmDialog(Context context)
    {
        super(context, R.style.loading_dialog);
        mContentView = getLayoutInflater().inflate(R.layout.layout_warm_dialog, null);
        mTvTitle = (TextView) mContentView.findViewById(R.id.tv_dialog_title);
        mTvContent = (TextView) mContentView.findViewById(R.id.tv_dialog_content);
        mBtnConfirm = (Button) mContentView.findViewById(R.id.btn_dialog_confirm);
        mBtnCancel = (Button) mContentView.findViewById(R.id.btn_dialog_cancel);
        mBtnConfirm.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);

        setContentView(mContentView);
        // The gravity is written into the window's attribute object before show(), so the window
        // is centered when it first appears.
        LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        // The listener runs before dismiss, and dismiss happens even when no listener is set.
        case R.id.btn_dialog_confirm:
            if (mWarmDialogListener != null)
            {
                mWarmDialogListener.onConfirmClickListener();
            }
            dismiss();
            break;
        case R.id.btn_dialog_cancel:
            if (mWarmDialogListener != null)
            {
                mWarmDialogListener.onCancelClickListener();
            }
            dismiss();
            break;
        }
    }

    /**
     * This overloads Dialog.setTitle(CharSequence) rather than overriding it. Only a String
     * argument reaches the layout's title view, which this call also makes visible.
     */
    public MGWarmDialog setTitle(String title)
    {
        mTvTitle.setVisibility(View.VISIBLE);
        mTvTitle.setText(title);
        return this;
    }

    public MGWarmDialog setContent(String content)
    {
        mTvContent.setText(content);
        return this;
    }

    public MGWarmDialog setConfirmText(String name)
    {
        mBtnConfirm.setText(name);
        return this;
    }

    public MGWarmDialog setCancelText(String name)
    {
        mBtnCancel.setText(name);
        return this;
    }

    public MGWarmDialog setWarmDialogListener(WarmDialogListener listener)
    {
        mWarmDialogListener = listener;
        return this;
    }

    public static interface WarmDialogListener
    {
        void onConfirmClickListener();

        void onCancelClickListener();
    }

}
