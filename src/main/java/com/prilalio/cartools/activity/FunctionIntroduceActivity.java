/*
 * Shows a static feature-introduction screen from its layout, with a custom action bar titled from
 * resources whose back icon closes the activity.
 */
package com.prilalio.cartools.activity;

import android.os.Bundle;

import com.prilalio.cartools.R;
import com.prilalio.cartools.widget.CustomActionBar;

public class FunctionIntroduceActivity extends BaseActivity implements CustomActionBar.OnMenuClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function_introduce);
        initView();
    }

    private void initView() {
        mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setTitle(getResources().getString(R.string.feature_show));
        mCustomActionBar.setHomeButtonEnabled(true);
    }

    @Override
    public void onMenuClick(int viewId) {
        // Only the back icon is handled; any other menu id is ignored.
        switch (viewId) {
            case R.id.iv_customactionbar_back:
                finish();
                break;
        }
    }
}
