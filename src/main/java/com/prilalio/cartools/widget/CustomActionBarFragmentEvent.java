/*
 * Action bar for the event list. The title shows the current event filter and, when tapped, asks
 * the listener to change it, while the collection and file-manager areas ask the listener to
 * navigate. Every click goes to one ActionbarClickListener and is ignored when none is set. The
 * title text changes only when setEventType is called.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prilalio.cartools.R;
import com.prilalio.cartools.util.Tools;

/**
 * 事件管理自定义actionbar
 */
public class CustomActionBarFragmentEvent extends FrameLayout implements
        View.OnClickListener {

    private TextView mTvTitle;

    public interface ActionbarClickListener {
        void onActionBarFileManagerNav();

        void onActionBarCollectionNav();

        void onActionBarEventTypeChange();
    }

    private ActionbarClickListener mActionbarClickListener;

    public CustomActionBarFragmentEvent(Context context) {
        super(context);
    }

    public CustomActionBarFragmentEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomActionBarFragmentEvent(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setActionbarClickListener(ActionbarClickListener listener) {
        mActionbarClickListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Applies the same status-bar padding as the other action bars, from API 20 up.
        if (Build.VERSION.SDK_INT >= 20) {
            setPadding(0, Tools.getStatusBarHeight(getContext()), 0, 0);
        }
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setOnClickListener(this);
        // The title starts at type 0 before any listener or type is set.
        setEventType(0);

        findViewById(R.id.rl_collection).setOnClickListener(this);
        findViewById(R.id.rl_filemanager).setOnClickListener(this);
        findViewById(R.id.tv_title).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rl_collection:
            if (mActionbarClickListener != null) {
                mActionbarClickListener.onActionBarCollectionNav();
            }
            break;
        case R.id.tv_title:
            if (mActionbarClickListener != null) {
                mActionbarClickListener.onActionBarEventTypeChange();
            }
            break;
        case R.id.rl_filemanager:
            if (mActionbarClickListener != null) {
                mActionbarClickListener.onActionBarFileManagerNav();
            }
            break;

        default:
            break;
        }
    }

    /**
     * Types 0, 3, 4, 5 and 6 each map to a string resource; any other value, such as 1 or 2,
     * leaves the current title unchanged.
     */
    public void setEventType(int type) {
        switch (type) {
        case 0:
            mTvTitle.setText(getResources().getString(R.string.all));
            break;
        case 3:
            mTvTitle.setText(getResources().getString(R.string.brake));
            break;
        case 4:
            mTvTitle.setText(getResources().getString(R.string.lockvideo));
            break;
        case 5:
            mTvTitle.setText(getResources().getString(R.string.speedfast));
            break;
        case 6:
            mTvTitle.setText(getResources().getString(R.string.speedslow));
            break;
        }
    }
}
