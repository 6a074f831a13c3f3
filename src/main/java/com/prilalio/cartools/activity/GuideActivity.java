/*
 * Shows a three-page swipeable guide of images. When launched with the boolean extra type set to
 * true, it acts as a first-run screen: the action bar is hidden and the last page shows a start
 * button. Pressing that button opens MainActivity, stores false under the first-use preference key
 * and closes the guide. Without the extra, the guide keeps its action bar with a back button. The
 * stored user info is read on a background thread while the pages are built.
 */
package com.prilalio.cartools.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilalio.cartools.GlobalUserInfo;
import com.prilalio.cartools.R;
import com.prilalio.cartools.bean.UserInfo;
import com.prilalio.cartools.util.GlobalLog;
import com.prilalio.cartools.util.PreferenceUtil;
import com.prilalio.cartools.widget.CustomActionBar;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity implements CustomActionBar.OnMenuClickListener {
    private static final String TAG = GuideActivity.class.getSimpleName();

    private ViewPager mViewPager;
    private UserInfo mUserInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setTitle(getResources().getString(R.string.new_version_feature));
        mCustomActionBar.setHomeButtonEnabled(true);
        // A missing extra counts as false, so only an explicit true hides the bar.
        if (getIntent().getBooleanExtra("type", false))
            mCustomActionBar.setVisibility(View.GONE);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(new MyAdapter());
        // A limit of two pages on each side keeps all three pages attached at once, so they are
        // not torn down while swiping.
        mViewPager.setOffscreenPageLimit(2);

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                mUserInfo = GlobalUserInfo.getUserInfo();
                return null;
            }
        }.execute();
    }

    /**
     * Pages are inflated up front in the constructor and kept in lists, so instantiateItem only
     * attaches a view that already exists.
     */
    public class MyAdapter extends PagerAdapter {
        private List<View> lists = new ArrayList<>();

        public MyAdapter() {
            View view = LayoutInflater.from(mContext).inflate(R.layout.guide_item, null);
            ((ImageView) view.findViewById(R.id.iv_bg)).setImageResource(R.drawable.ic_guide_1);
            lists.add(view);

            view = LayoutInflater.from(mContext).inflate(R.layout.guide_item, null);
            ((ImageView) view.findViewById(R.id.iv_bg)).setImageResource(R.drawable.ic_guide_2);
            lists.add(view);

            view = LayoutInflater.from(mContext).inflate(R.layout.guide_item, null);
            ((ImageView) view.findViewById(R.id.iv_bg)).setImageResource(R.drawable.ic_guide_3);
            TextView start = (TextView) view.findViewById(R.id.tv_start);
            // The start button is only made visible in first-run mode; otherwise it keeps the
            // visibility set by the layout.
            if (getIntent().getBooleanExtra("type", false))
                start.setVisibility(View.VISIBLE);
            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    // Stores false under the first-use key before closing. Calling finish removes
                    // the guide from the back stack, so pressing back in MainActivity does not
                    // return here.
                    PreferenceUtil.commitBoolean("peference_first_use_app", false);
                    finish();
                }
            });
            lists.add(view);
        }

        @Override
        public int getCount() {
            // Fixed at three to match the three views added in the constructor; changing one
            // requires changing the other.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            GlobalLog.V(TAG, "isViewFromObject:");
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            GlobalLog.V(TAG, "instantiateItem:" + position);
            View view = lists.get(position);
            container.addView(view, position);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            GlobalLog.V(TAG, "destroyItem:" + position);
            container.removeViewAt(position);
        }
    }

    @Override
    public void onMenuClick(int viewId) {
        switch (viewId) {
            case R.id.iv_customactionbar_back:
                finish();
                break;
        }
    }
}
