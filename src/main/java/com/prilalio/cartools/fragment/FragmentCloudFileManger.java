/*
 * Shows a two-tab pager of video and photo managers, building cloud or local page fragments
 * according to the type passed to getInstance. The fragment is registered on the default EventBus
 * from onCreate to onDestroy, so a posted MessageEvent can switch a local manager to its photo
 * tab. Edit requests from the action bar are relayed to the page currently shown.
 */
package com.prilalio.cartools.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.prilalio.cartools.R;
import com.prilalio.cartools.eventmessage.MessageEvent;
import com.prilalio.cartools.widget.CustomActionBarFileManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FragmentCloudFileManger extends BaseFragment implements CustomActionBarFileManager.EditClickListener {


    /**
     * getInstance stores these values as the type. Any type other than CLOUD_FILE builds the local
     * pages.
     */
    public static int CLOUD_FILE = 0;

    public static int LOCAL_FILE = 1;


    private int mType;

    private View mConvertView;

    public static FragmentCloudFileManger getInstance(int type) {
        FragmentCloudFileManger pager = new FragmentCloudFileManger();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        pager.setArguments(bundle);
        return pager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = getArguments().getInt("type");
        // Registration here is paired with unregister in onDestroy, so events can arrive for the
        // whole life of the fragment.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mConvertView = inflater.inflate(R.layout.fragment_fragment_cloud_file_manger, container, false);
        initView();
        return mConvertView;
    }

    private ViewPager mViewPager;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private FragmentAdapter mAdapter;

    private void initView() {
        mViewPager = (ViewPager) mConvertView.findViewById(R.id.viewpager);
        // A limit of 2 keeps both tabs attached after their first creation.
        mViewPager.setOffscreenPageLimit(2);
        mAdapter = new FragmentAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);

        mPagerSlidingTabStrip = (PagerSlidingTabStrip) mConvertView.findViewById(R.id.tabs);
        mPagerSlidingTabStrip.setViewPager(mViewPager);

        mPagerSlidingTabStrip.setTextColor(getResources().getColor(R.color.pagerslidingtabstrio_tab_text_color));
        mPagerSlidingTabStrip.setTextSize(15);

        // When the hosting activity's intent carries "page" equal to 4, a local manager opens on
        // the photo tab (index 1). Otherwise it stays on the video tab (index 0).
        if (mType == LOCAL_FILE && getActivity().getIntent().getIntExtra("page", 0) == 4) {
            mViewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onEdit() {
        // The null check covers calls made before onCreateView has built the pager. The cast
        // requires every page to implement EditClickListener.
        if (mAdapter != null && mViewPager != null) {
            ((CustomActionBarFileManager.EditClickListener) mAdapter.getItem(mViewPager.getCurrentItem())).onEdit();
        }
    }


    /**
     * EventBus calls this on the posting thread by default. Only
     * "event_message_select_local_photo" on a local manager has any effect; every other message is
     * ignored.
     */
    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        if (event.message.equals("event_message_select_local_photo") && mType == LOCAL_FILE) {
            mViewPager.setCurrentItem(1);
        }
    }

    private class FragmentAdapter extends FragmentPagerAdapter {

        /**
         * Built when initView creates the adapter. Its length of 2 drives getCount, and its order,
         * video then photo, must match mFragments.
         */
        private final String[] TITLES = {getResources().getString(R.string.video), getResources().getString(R.string.photo)};

        private List<Fragment> mFragments = new ArrayList<>();

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
            if (mType == CLOUD_FILE) {
                mFragments.add(new FragmentCloudVideoManager());
                mFragments.add(new FragmentCloudPhotoManager());
            } else {
                // Local pages receive their tab indices 0 and 1.
                mFragments.add(FragmentLocalVideoManager.getInstance(0));
                mFragments.add(FragmentLocalPhotoManager.getInstance(1));
            }
        }

        @Override
        public int getCount() {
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

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Keep the fragment the pager actually shows, which may be one restored by the manager.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Keeps onEdit aimed at the attached instance rather than the one built in the
            // constructor.
            mFragments.set(position, fragment);
            return fragment;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the bus from delivering events to, or holding on to, a destroyed
        // fragment.
        EventBus.getDefault().unregister(this);
    }
}
