/*
 * Placeholder for an empty list: a centered image that alone takes clicks, plus a link to the list
 * and its PrilaLioSwipeRefreshLayout. Binding hands the list to the refresh layout so that the
 * list's scroll position governs pulling. setSwipeRefreshAbility applies this again after data
 * changes, until release drops both references.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.prilalio.cartools.R;

/**
 * 列表为空时显示的图片。点击只落在图片上（id iv_emptyview_icon）
 */
public class EmptyView extends FrameLayout {

    private ImageView mIvIcon;
    private ListView mListView;
    private PrilaLioSwipeRefreshLayout mSwipeRefreshLayout;

    public EmptyView(Context context) {
        super(context);
        initView();
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        mIvIcon = new ImageView(getContext());
        mIvIcon.setId(R.id.iv_emptyview_icon);
        addView(mIvIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setImageResource(int resId) {
        mIvIcon.setImageResource(resId);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Forwarded to the icon instead of this frame, so taps on the empty area around the image
        // do nothing.
        mIvIcon.setOnClickListener(l);
    }

    /**
     * 绑定列表和它的下拉刷新布局：下拉是否可用由该列表决定
     */
    public void setListViewAndSwipeRefreshLayout(ListView listView, PrilaLioSwipeRefreshLayout layout) {
        mListView = listView;
        mSwipeRefreshLayout = layout;
        // layout must not be null. If the list is null, the refresh layout falls back to its own
        // child check in canChildScrollUp.
        layout.setListViewAndSwipeRefreshLayout(listView);
    }

    /**
     * 列表数据变化后调用，重新决定能否下拉；release 之后不再做事
     */
    public void setSwipeRefreshAbility() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setSwipeRefreshAbility(mListView);
        }
    }

    public void release() {
        mListView = null;
        mSwipeRefreshLayout = null;
    }
}
