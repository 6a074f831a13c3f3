/*
 * A two-page file manager: cloud files and local files, each a FragmentCloudFileManger instance. A
 * custom action bar doubles as the page indicator. Its edit button is forwarded to the current
 * page's fragment, and page changes are reported back to it. The activity listens on EventBus
 * between onCreate and onDestroy and switches to the local page on a select-local-photo message.
 * Both the action bar menu and the back key leave through backToMain.
 */
package com.prilalio.cartools.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.prilalio.cartools.CartoolsApplication;
import com.prilalio.cartools.R;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.fragment.FragmentCloudFileManger;
import com.prilalio.cartools.widget.CustomActionBarFileManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FileManagerActivity2 extends BaseActivity implements CustomActionBarFileManager.EditClickListener,
        ViewPager.OnPageChangeListener, CustomActionBarFileManager.MenuClickListener {
    private CustomActionBarFileManager mCustomActionBarFilemanger;
    private ViewPager mViewPager;
    private FragmentAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_manager2);
        mCustomActionBarFilemanger = (CustomActionBarFileManager) findViewById(R.id.actionbar_filemanager);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // Tying the action bar to the pager lets its tabs switch pages, while onPageSelected
        // reports swipes back to it.
        mCustomActionBarFilemanger.setViewPager(mViewPager);
        mCustomActionBarFilemanger.setEditClickListener(this);
        mCustomActionBarFilemanger.setMenuClickListener(this);
        mViewPager.setOnPageChangeListener(this);

        mViewPager.setOffscreenPageLimit(2);
        mAdapter = new FragmentAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        // A "page" value of 4 opens on the second page, the local-file fragment; any other value
        // starts on the cloud page.
        if (getIntent().getIntExtra("page", 0) == 4) {
            mViewPager.setCurrentItem(1);
        }
        // Registered here and unregistered in onDestroy, so events stop reaching a destroyed
        // activity.
        EventBus.getDefault().register(this);
    }

    /**
     * Forwards the edit click to the fragment on the current page. instantiateItem returns the
     * already created fragment for that position, and each page must implement EditClickListener
     * for the cast to succeed.
     */
    @Override
    public void onEdit() {
        ((CustomActionBarFileManager.EditClickListener) mAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem())).onEdit();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the action bar's selected state in step with swipes.
        mCustomActionBarFilemanger.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onMenuClick(int menuid) {
        backToMain();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        // Only this message is handled; position 1 is the local-file page.
        if (event.message.equals("event_message_select_local_photo")) {
            mViewPager.setCurrentItem(1);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, skipping the default finish so backToMain decides
        // where to go.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToMain();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void backToMain() {
        Activity activity = ((CartoolsApplication) getApplication()).getLastActivity();
        // When the application reports no last activity, MainActivity is started before finishing,
        // so the user lands on the main screen.
        if (activity == null) {
            Intent intent = new Intent(mContext, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    private class FragmentAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> mFragments = new ArrayList<>();

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
            mFragments.add(FragmentCloudFileManger.getInstance(FragmentCloudFileManger.CLOUD_FILE));

            mFragments.add(FragmentCloudFileManger.getInstance(FragmentCloudFileManger.LOCAL_FILE));

        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            // Fixed at 2 to match the two fragments added in the constructor; adding a page needs
            // both changes.
            return 2;
        }
    }
}
