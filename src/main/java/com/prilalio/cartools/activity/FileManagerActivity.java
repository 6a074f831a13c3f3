/*
 * Shows three file tabs (cloud, local, downloads) in a ViewPager with a sliding tab strip, and
 * sends the action bar batch menu to the fragment on the current tab. The adapter builds all three
 * fragments up front and takes their titles from string resources; the tab strip reads those
 * titles through getPageTitle. Because the pager keeps up to two pages on each side alive, all
 * three fragments stay created while the activity is shown.
 */
package com.prilalio.cartools.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.prilalio.cartools.R;
import com.prilalio.cartools.fragment.FragmentCloudFilePager2;
import com.prilalio.cartools.fragment.FragmentFileDownload2;
import com.prilalio.cartools.fragment.FragmentFileLocal2;
import com.prilalio.cartools.widget.CustomActionBar;
import com.prilalio.cartools.widget.CustomActionBarYinJi;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件管理界面
 *
 */

public class FileManagerActivity extends BaseActivity implements CustomActionBar.OnMenuClickListener {
    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private ViewPager mViewPager;
    private FragmentAdapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_manager);

        initView();
    }

    private void initView() {
        mCustomActionBar = (CustomActionBar) this.findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setTitle(getResources().getString(R.string.filemanager));
        mCustomActionBar.setHomeButtonEnabled(true);
        mCustomActionBar.addCustomActionBarImageMenu(R.id.save, R.drawable.ic_actionbar_batches);


        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // With three pages, a limit of 2 keeps every page alive whichever one is current.
        mViewPager.setOffscreenPageLimit(2);
        mAdapter = new FragmentAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);

        mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // Must come after setAdapter, since the tab strip reads the page count and titles from the
        // pager's adapter.
        mPagerSlidingTabStrip.setViewPager(mViewPager);
        mPagerSlidingTabStrip.setTextColor(getResources().getColor(R.color.pagerslidingtabstrio_tab_text_color));
        mPagerSlidingTabStrip.setTextSize(15);

    }


    @Override
    public void onMenuClick(int menuId) {
        switch (menuId) {
            case R.id.iv_customactionbar_back:
                finish();
                break;
            case R.id.save:
                ((CustomActionBarYinJi.BatchesInterfaceListener) mAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem())).batches();
                break;
            default:
                break;
        }
    }

    private class FragmentAdapter extends FragmentPagerAdapter {

        /**
         * Built when the adapter is created inside the running activity, so resources are
         * available; the title order must match the order in mFragments.
         */
        private final String[] TITLES = {getResources().getString(R.string.cloudfile),
                getResources().getString(R.string.localfile),
                getResources().getString(R.string.file_download)};

        private List<Fragment> mFragments = new ArrayList<>();

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
            mFragments.add(FragmentCloudFilePager2.getInstance(0));
            mFragments.add(FragmentFileLocal2.getInstance(0));
            mFragments.add(new FragmentFileDownload2());
        }

        @Override
        public int getCount() {
            // The page count comes from the title array, so TITLES and mFragments must hold the
            // same number of entries, three here.
            return TITLES.length;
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
