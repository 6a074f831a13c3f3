/*
 * Wraps a bar that displays one line of text, held in a child view found by id after inflation.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prilalio.cartools.R;

/**
 * 提示未连接到车机的条
 */
public class UnConnectToCarBar extends FrameLayout
{
    private TextView mTvTitle;

    public UnConnectToCarBar(Context context)
    {
        super(context);
    }

    public UnConnectToCarBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UnConnectToCarBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // mTvTitle is looked up only here. setText therefore needs the bar to be inflated from XML
        // with a tv_unconnect_to_car_title child; if the bar is built with a constructor alone,
        // the field stays null.
        mTvTitle = (TextView) findViewById(R.id.tv_unconnect_to_car_title);
    }

    public void setText(String text)
    {
        mTvTitle.setText(text);
    }

}
