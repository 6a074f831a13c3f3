/*
 * Base of the page fragments: a click listener and a request hook, both empty until a subclass
 * overrides them.
 */
package com.prilalio.cartools.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * 各页面碎片的基类
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    }

    /**
     * 执行网络请求
     */
    protected void executeRequest() {
    }
}
