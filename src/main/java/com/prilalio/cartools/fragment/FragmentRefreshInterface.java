package com.prilalio.cartools.fragment;

/**
 * 刷新view接口
 */
public interface FragmentRefreshInterface {
    /**
     * 调用发起刷新事件
     */
    public void onRefreshView(Object object);
}
