package com.prilalio.cartools.widget;

import android.content.Context;
import android.support.v4.widget.ListViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 下拉刷新布局：只在给定列表滚到顶部时才能下拉，可整体禁止下拉，可由代码打开和关闭刷新圈
 */
public class PrilaLioSwipeRefreshLayout extends SwipeRefreshLayout {

    private ListView mListView;
    // forbiddenSlide(true) 后禁止下拉
    private boolean mForbidden;

    public PrilaLioSwipeRefreshLayout(Context context) {
        super(context);
    }

    public PrilaLioSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The list need not be the direct child; its own scroll position decides whether a pull
     * starts. A hidden list (empty, replaced by its empty view) never blocks the pull.
     */
    public void setListViewAndSwipeRefreshLayout(ListView listView) {
        mListView = listView;
    }

    @Override
    public boolean canChildScrollUp() {
        if (mListView != null && mListView.getVisibility() == VISIBLE) {
            return ListViewCompat.canScrollList(mListView, -1);
        }
        return super.canChildScrollUp();
    }

    /**
     * 列表内容或位置被代码改变后调用：换成该列表，并按禁止标记恢复下拉
     */
    public void setSwipeRefreshAbility(ListView listView) {
        mListView = listView;
        setEnabled(!mForbidden);
    }

    public void forbiddenSlide(boolean forbidden) {
        mForbidden = forbidden;
        setEnabled(!forbidden);
    }

    /**
     * 显示刷新圈，不回调 onRefresh；请求由调用者自己发
     */
    public void autoRefresh() {
        setRefreshing(true);
    }

    public void refreshClose() {
        setRefreshing(false);
    }
}
