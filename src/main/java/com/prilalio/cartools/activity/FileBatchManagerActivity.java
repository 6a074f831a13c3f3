/*
 * Hosts one file-list fragment in batch-selection mode and forwards the action bar "select all"
 * menu to it. The "type" intent extra picks the fragment: 0 for local files, 1 for cloud files, 2
 * for downloads. The "page" extra is passed to the first two. The chosen fragment is held as an
 * AllSelectListener, so the menu can call it without knowing its class.
 */
package com.prilalio.cartools.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.prilalio.cartools.R;
import com.prilalio.cartools.fragment.FragmentCloudFilePager2;
import com.prilalio.cartools.fragment.FragmentFileDownload2;
import com.prilalio.cartools.fragment.FragmentFileLocal2;
import com.prilalio.cartools.widget.CustomActionBar;
import com.prilalio.zxing.activity.CaptureActivity;

/**
 * 批量管理
 *
 */

public class FileBatchManagerActivity extends BaseActivity implements CustomActionBar.OnMenuClickListener {
    /**
     * Set once in initView; it must be both a Fragment, for the transaction, and an
     * AllSelectListener, for the menu.
     */
    private AllSelectListener mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filebatch_manager);

        initView();
    }

    private void initView() {
        mCustomActionBar = (CustomActionBar) this.findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setTitle("批量操作");
        mCustomActionBar.setHomeButtonEnabled(true);
        mCustomActionBar.addCustomActionBarTextMenu(R.id.all_select, "全选");


        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // The extra defaults to 0, so an intent without "type" gets the local-file fragment; only
        // 0, 1 and 2 choose a fragment.
        if (getIntent().getIntExtra("type", 0) == 0) {
            mFragment = FragmentFileLocal2.getInstance(getIntent().getIntExtra("page", 0));
        } else if (getIntent().getIntExtra("type", 0) == 1) {
            mFragment = FragmentCloudFilePager2.getInstance(getIntent().getIntExtra("page", 0));
        } else if (getIntent().getIntExtra("type", 0) == 2) {
            mFragment = new FragmentFileDownload2();
        }
        transaction.replace(R.id.fl_container, (Fragment) mFragment);
        transaction.commit();

    }


    @Override
    public void onMenuClick(int menuId) {
        switch (menuId) {
            case R.id.iv_customactionbar_back:
                finish();
                break;
            case R.id.all_select:
                // Forwards "select all" to whichever fragment is hosted.
                mFragment.allselect();
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_san:
                // 跳到扫描界面
                startActivityForResult(new Intent(mContext, CaptureActivity.class), 200);
                break;

            default:
                break;
        }
    }

    /**
     * Implemented by the hosted fragments, so the activity can trigger select-all on whichever one
     * it shows.
     */
    public interface AllSelectListener {
        public void allselect();
    }
}
