/*
 * Shows three FragmentCloudFilePager pages, one per tab, in a view pager under a sliding tab
 * strip. getInstance stores a position in the arguments, and onCreate reads it back. onCreateView
 * inflates the layout and wires the pager, adapter and tab strip in initView. batches() relays the
 * action bar's batch request to the page on screen, so it relies on onCreateView having run first.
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
import com.prilalio.cartools.widget.CustomActionBarYinJi;

import java.util.ArrayList;
import java.util.List;

public class FragmentCloudFile extends BaseFragment implements CustomActionBarYinJi.BatchesInterfaceListener {

    /**
     * Set from the argument bundle in onCreate, so the value is still there when the framework
     * recreates the fragment.
     */
    private int mPosition = 0;

    private View mConvertView;

    /**
     * Passes the position through arguments rather than a constructor, because the framework
     * recreates fragments with the no-argument constructor.
     */
    public static FragmentCloudFile getInstance(int position) {
        FragmentCloudFile pager = new FragmentCloudFile();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        pager.setArguments(bundle);
        return pager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPosition = getArguments().getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mConvertView = inflater.inflate(R.layout.fragment_fragment_cloudfile, container, false);
        initView();

        return mConvertView;
    }

    private ViewPager mViewPager;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private FragmentAdapter mAdapter;

    private void initView() {
        mViewPager = (ViewPager) mConvertView.findViewById(R.id.viewpager);
        // A limit of 3 on each side covers all three tabs, so every page stays attached once it
        // has been created.
        mViewPager.setOffscreenPageLimit(3);
        // Uses the child manager because these pages are nested inside this fragment.
        mAdapter = new FragmentAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);

        mPagerSlidingTabStrip = (PagerSlidingTabStrip) mConvertView.findViewById(R.id.tabs);
        // Must follow setAdapter, because the tab strip reads its titles and count from the
        // pager's adapter.
        mPagerSlidingTabStrip.setViewPager(mViewPager);

        mPagerSlidingTabStrip.setTextColor(getResources().getColor(R.color.pagerslidingtabstrio_tab_text_color));
        mPagerSlidingTabStrip.setTextSize(15);
    }

    private class FragmentAdapter extends FragmentPagerAdapter {

        /**
         * Titles are indexed by page position and line up with the pages built in the constructor,
         * in the same order.
         */
        private final String[] TITLES = {"全部", "缩影", "急刹车"};

        private List<FragmentCloudFilePager> mFragments = new ArrayList<>();

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
            // Each page receives its own tab index, 0 to 2, matching TITLES.
            mFragments.add(FragmentCloudFilePager.getInstance(0));
            mFragments.add(FragmentCloudFilePager.getInstance(1));
            mFragments.add(FragmentCloudFilePager.getInstance(2));
        }

        @Override
        public int getCount() {
            // This fixed count must match the sizes of TITLES and mFragments, or getItem or
            // getPageTitle would go out of bounds.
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

        /**
         * After a restore, the manager reattaches existing fragments by tag instead of calling
         * getItem. Storing the instance it returns keeps mFragments pointing at the pages actually
         * shown, which batches() relies on.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FragmentCloudFilePager fragment = (FragmentCloudFilePager) super.instantiateItem(container, position);
            mFragments.set(position, fragment);
            return fragment;
        }

    }

    @Override
    public void batches() {
        ((FragmentCloudFilePager) mAdapter.getItem(mViewPager.getCurrentItem())).batches();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
}
