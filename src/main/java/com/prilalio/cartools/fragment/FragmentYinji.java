/*
 * Hosts a three-page pager, controlled by a custom action bar, holding a tabbed sub-fragment, then
 * a cloud file list, then a local file list. Each page change updates the action bar tab and tells
 * the first page which page is showing, through a (main, yinji, event) triple with main fixed at
 * 1. The action bar's batch action is routed to whichever file page is current. Position changes
 * from outside are forwarded to the first page only when the main position is not 1.
 */
package com.prilalio.cartools.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilalio.cartools.R;
import com.prilalio.cartools.widget.CustomActionBarYinJi;

import java.util.ArrayList;
import java.util.List;

public class FragmentYinji extends BaseFragment implements ViewPager.OnPageChangeListener, CustomActionBarYinJi.BatchesInterfaceListener, FragmentPagerChangedListener {

    private View mConvertView;

    private CustomActionBarYinJi mActionbar;
    private ViewPager mViewPager;


    private FragmentAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mConvertView = inflater.inflate(R.layout.fragment_fragment_yinji, container, false);
        initView();
        return mConvertView;
    }

    private void initView() {
        mViewPager = (ViewPager) mConvertView.findViewById(R.id.viewpager);
        mViewPager.setOffscreenPageLimit(3);
        // Registers this fragment for page events so onPageSelected can move the action bar tab
        // and notify the first page.
        mViewPager.setOnPageChangeListener(this);
        mAdapter = new FragmentAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);

        mActionbar = (CustomActionBarYinJi) mConvertView.findViewById(R.id.customactionbaryinji);
        mActionbar.setViewPager(mViewPager);
        mActionbar.setBatchesInterfaceListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Example: selecting page 2 marks tab 2 on the bar and sends (1, 2, 0) to
        // FragmentYinJiSub, which passes it unchanged to its first video page.
        mActionbar.setCurrentTab(position);
        ((FragmentYinJiSub) mAdapter.getItem(0)).onFragmentPagerChangedListener(1, position, 0);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void batches() {
        // Page 0 has no batch action, so the call does nothing while the sub-fragment page is
        // current.
        if (mViewPager.getCurrentItem() == 1) {
            ((FragmentCloudFile) mAdapter.getItem(1)).batches();
        } else if (mViewPager.getCurrentItem() == 2) {
            ((FragmentFileLocal2) mAdapter.getItem(2)).batches();
        }
    }

    @Override
    public void onFragmentPagerChangedListener(int mainposition, int yinjiposition, int eventposition) {
        // Main position 1 is skipped here because onPageSelected reports that case with the real
        // pager index; other values reach the first page with both sub-positions set to 0.
        if (mainposition != 1) {
            ((FragmentYinJiSub) mAdapter.getItem(0)).onFragmentPagerChangedListener(mainposition, 0, 0);
        }
    }


    private class FragmentAdapter extends FragmentPagerAdapter {

        private List<Fragment> mFragments;

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
            mFragments = new ArrayList<Fragment>();
            // Index order matters: batches() and the casts above assume page 0 is
            // FragmentYinJiSub, page 1 is FragmentCloudFile and page 2 is FragmentFileLocal2.
            mFragments.add(FragmentYinJiSub.getInstance(0));
            mFragments.add(FragmentCloudFile.getInstance(1));
            mFragments.add(FragmentFileLocal2.getInstance(0));
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
}
