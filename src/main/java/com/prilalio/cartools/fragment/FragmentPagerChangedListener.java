package com.prilalio.cartools.fragment;

/**
 * Callback for pager changes: the main pager's, the yinji pager's and the event pager's positions.
 */
public interface FragmentPagerChangedListener{
    void onFragmentPagerChangedListener(int mainposition,int yinjiposition,int eventposition);
}
