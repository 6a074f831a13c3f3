package com.prilalio.cartools.fragment;

/**
 * Callback for pager changes. The three ints are passed through in the order count, index, num.
 */
public interface FragmentPagerChangedListener{
    void onFragmentPagerChangedListener(int count,int index,int num);
}
