/*
 * Hosts a single event-list fragment in fl_container below the custom action bar and closes when
 * the bar's back icon is tapped. The fragment is added only on a fresh start, but the bar's title
 * and back button are set up on every creation.
 */
package com.prilalio.cartools.activity;

import android.os.Bundle;

import com.prilalio.cartools.R;
import com.prilalio.cartools.fragment.FragmentEvent;
import com.prilalio.cartools.widget.CustomActionBar;

/**
 * 我的收藏：承载 FragmentEvent，它在本界面中只列出已收藏的事件
 */
public class CollectionActivity extends BaseActivity implements CustomActionBar.OnMenuClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);
        initView(savedInstanceState);
    }

    private void initView(Bundle savedInstanceState) {
        // mCustomActionBar is not declared here, so it is a field inherited from BaseActivity.
        mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setTitle("我的收藏");
        mCustomActionBar.setHomeButtonEnabled(true);
        // After a recreate the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // replace swaps out whatever already sits in fl_container.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_container, FragmentEvent.getInstance(0))
                    .commit();
        }
    }

    @Override
    public void onMenuClick(int menuId) {
        // Only the back icon is handled, and any other menu id is ignored.
        switch (menuId) {
            case R.id.iv_customactionbar_back:
                finish();
                break;
        }
    }
}
