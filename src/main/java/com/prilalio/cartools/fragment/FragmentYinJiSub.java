/*
 * Hosts three video-list pages under a tab strip and passes page-position changes down to them as
 * (main, yinji, event) triples. A parent calls onFragmentPagerChangedListener, which is forwarded
 * only to the first child page. Selecting a tab here notifies all three children with main 1 and
 * the tab index as the event position. The inner adapter fixes the child pages and their titles
 * and is rebuilt on each view creation, and the strip drives the pager and reports page events
 * back to this fragment.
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

import com.astuetz.PagerSlidingTabStrip;
import com.prilalio.cartools.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentYinJiSub extends BaseFragment implements
        FragmentPagerChangedListener, ViewPager.OnPageChangeListener {

    private int mPosition;
    private View mConvertView;

    private ViewPager mViewPager;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private FragmentAdapter mAdapter;

    /**
     * Factory that stores the position in the arguments bundle under "position", which onCreate
     * reads back, so the value survives fragment recreation.
     */
    public static FragmentYinJiSub getInstance(int position) {
        FragmentYinJiSub pager = new FragmentYinJiSub();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        pager.setArguments(bundle);
        return pager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments() returns null when the fragment was not built through getInstance, so this
        // line depends on that factory.
        mPosition = args.getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mConvertView = inflater.inflate(R.layout.fragment_fragment_yinji_sub, container, false);
        initView();
        return mConvertView;
    }

    private void initView() {
        mViewPager = (ViewPager) mConvertView.findViewById(R.id.viewpager);
        // With three pages, a limit of 3 keeps all of them attached instead of destroying their
        // views when swiped away.
        mViewPager.setOffscreenPageLimit(3);
        mAdapter = new FragmentAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);

        mPagerSlidingTabStrip = (PagerSlidingTabStrip) mConvertView.findViewById(R.id.tabs);
        mPagerSlidingTabStrip.setViewPager(mViewPager);
        // The strip installs itself as the pager's listener, so page events reach this fragment
        // through the strip rather than directly from the pager.
        mPagerSlidingTabStrip.setOnPageChangeListener(this);
        mPagerSlidingTabStrip.setTextColor(getResources().getColor(R.color.pagerslidingtabstrio_tab_text_color));
        mPagerSlidingTabStrip.setTextSize(15);
    }

    /**
     * Example: (1, 2, 0) passes unchanged to the first page, while (0, 2, 5) arrives there as (0,
     * 0, 0); the other two pages get nothing from this path.
     */
    @Override
    public void onFragmentPagerChangedListener(int mainposition, int yinjiposition, int eventposition) {
        // Only the main tab at index 1 passes its sub-positions through
        if (mainposition == 1) {
            ((FragmentVideoPager) mAdapter.getItem(0)).onFragmentPagerChangedListener(mainposition, yinjiposition,eventposition);
        } else {
            ((FragmentVideoPager) mAdapter.getItem(0)).onFragmentPagerChangedListener(mainposition, 0, 0);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Bounded by the fixed page count of 3; selecting tab 2 sends (1, 0, 2) to every page, so
        // each knows which tab is showing.
        for(int i=0;i<3;i++){
            ((FragmentVideoPager) mAdapter.getItem(i)).onFragmentPagerChangedListener(1, 0, position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * Keeps its own list of prebuilt pages, and getItem returns those same instances, so the casts
     * in the listeners above reach them.
     */
    private class FragmentAdapter extends FragmentPagerAdapter {
        /**
         * Built when initView constructs the adapter, after the fragment is attached, so
         * getResources() is usable; the index order must match the pages added in the constructor.
         */
        private final String[] TITLES = {"全部",
                getResources().getString(R.string.lockvideo), "急刹车"};

        private List<FragmentVideoPager> mFragments;

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
            mFragments = new ArrayList<FragmentVideoPager>();
            mFragments.add(FragmentVideoPager.getInstance(0));
            mFragments.add(FragmentVideoPager.getInstance(4));
            mFragments.add(FragmentVideoPager.getInstance(3));
        }

        @Override
        public int getCount() {
            // Hard-coded to match the three pages and titles; adding a page means changing this,
            // TITLES and the loop in onPageSelected.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
    }
}
