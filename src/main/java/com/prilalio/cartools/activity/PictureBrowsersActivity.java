/*
 * Pages through the photo list from the infos extra, one FragmentPictureBrowser per page, with a
 * position label such as 3/10. The starting page comes from the index extra, defaulting to 0. The
 * label follows page changes through onPageSelected. Activity results go to ShareUtils, so shares
 * started from inside the page fragments can finish.
 */
package com.prilalio.cartools.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.prilalio.cartools.R;
import com.prilalio.cartools.bean.PhotoInfo;
import com.prilalio.cartools.fragment.FragmentPictureBrowser;
import com.prilalio.cartools.util.GlobalLog;
import com.prilalio.cartools.util.ShareUtils;

import java.util.List;

public class PictureBrowsersActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private TextView mTvIndexs;
    private FragmentAdapter mAdapter;
    private List<PhotoInfo> mPhotoInfos;
    private static final String TAG = PictureBrowsersActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_browsers);
        mPhotoInfos = getIntent().getParcelableArrayListExtra("infos");
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mTvIndexs = (TextView) findViewById(R.id.tv_index);
        mAdapter = new FragmentAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        // The label starts at 1/N. The listener is attached before setCurrentItem, so a start
        // index of 4 fires onPageSelected and the label becomes 5/N.
        mTvIndexs.setText("1/" + mPhotoInfos.size());
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setCurrentItem(getIntent().getIntExtra("index", 0));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Positions are zero-based, so 1 is added for display: position 0 shows 1/N.
        mTvIndexs.setText((position + 1) + "/" + mPhotoInfos.size());
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and keeps their saved state. getItem
     * can therefore run again for a position the user scrolls back to.
     */
    private class FragmentAdapter extends FragmentStatePagerAdapter {

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            GlobalLog.V(TAG,"position:" +position);
            return FragmentPictureBrowser.getInstance(mPhotoInfos.get(position));
        }

        @Override
        public int getCount() {
            // A null list gives an empty pager instead of an exception here.
            return mPhotoInfos != null ? mPhotoInfos.size() : 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ShareUtils.getInstance(mContext).onActivityResult(requestCode,resultCode,data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
