/*
 * Three-tab action bar bound to a ViewPager, plus a batch icon that reports to
 * BatchesInterfaceListener. Each tab button carries its index as a tag, which its click uses as
 * the pager page. setCurrentTab updates the highlight and shows the batch icon on every tab except
 * the first. The tabs do not call it themselves, so the owner keeps the highlight and the page in
 * step.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prilalio.cartools.R;
import com.prilalio.cartools.util.Tools;

/**
 * 行驶录像自定义actionbar
 */
public class CustomActionBarYinJi extends LinearLayout implements
        View.OnClickListener {

    private Button[] mBtns;
    private ImageView mIvBatches;

    private ViewPager mViewPager;

    public interface BatchesInterfaceListener {
        void batches();
    }

    private BatchesInterfaceListener mBatchesInterface;

    public void setBatchesInterfaceListener(BatchesInterfaceListener listener) {
        mBatchesInterface = listener;
    }

    public CustomActionBarYinJi(Context context) {
        super(context);
    }

    public CustomActionBarYinJi(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomActionBarYinJi(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {
        if (Build.VERSION.SDK_INT >= 20) {
            setPadding(0, Tools.getStatusBarHeight(getContext()), 0, 0);
        }
        // 顶部bar
        mBtns = new Button[] { (Button) findViewById(R.id.btn_actionbar_0),
                (Button) findViewById(R.id.btn_actionbar_1),
                (Button) findViewById(R.id.btn_actionbar_2), };
        for (int i = 0; i < mBtns.length; i++) {
            // The tag is stored as a boxed Integer and read back in onClick with an int cast to
            // pick the page.
            mBtns[i].setTag(i);
            mBtns[i].setOnClickListener(this);
        }
        mIvBatches = (ImageView) findViewById(R.id.iv_batches);
        mIvBatches.setOnClickListener(this);
        // 初始化到第一个
        setCurrentTab(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_actionbar_0:
        case R.id.btn_actionbar_1:
        case R.id.btn_actionbar_2:
            if (mViewPager != null) {
                mViewPager.setCurrentItem((int) v.getTag());
            }
            break;
        case R.id.iv_batches:
            if (mBatchesInterface != null) {
                mBatchesInterface.batches();
            }
            break;

        default:
            break;
        }
    }

    /**
     * position must be 0, 1 or 2; any other index throws from mBtns.
     */
    public void setCurrentTab(int position) {
        // 按钮显示效果
        for (int i = 0; i < mBtns.length; i++) {
            mBtns[i].setSelected(false);
        }
        // The batch icon is hidden on the first tab and visible on the other two.
        if (position == 0) {
            mIvBatches.setVisibility(View.GONE);
        } else {
            mIvBatches.setVisibility(View.VISIBLE);
        }
        mBtns[position].setSelected(true);
    }

    public void setViewPager(ViewPager viewpaer) {
        this.mViewPager = viewpaer;
    }
}
