/*
 * Action bar for a two-tab page: the cloud and local buttons move an attached ViewPager to page 0
 * or 1, the edit text reports to EditClickListener, and the back icon reports its view id to
 * MenuClickListener. Views are looked up in onFinishInflate, so the layout must contain all four
 * ids. The button highlight changes only through onPageSelected, which the owner calls with the
 * pager's position; the buttons themselves only change the page.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilalio.cartools.R;
import com.prilalio.cartools.util.Tools;

/**
 * 文件管理自定义actionbar
 * 
 */
public class CustomActionBarFileManager extends FrameLayout implements
        View.OnClickListener {

    private Button mBtnCloud;
    private Button mBtnLocal;
    private TextView mTvEdit;
    private ImageView mIvBack;

    private ViewPager mViewPager;

    public interface EditClickListener {
        void onEdit();
    }

    public interface MenuClickListener {
        void onMenuClick(int id);
    }

    private EditClickListener mEditClickListener;

    private MenuClickListener mMenuClickListener;

    public void setEditClickListener(EditClickListener edit) {
        mEditClickListener = edit;
    }

    public void setMenuClickListener(MenuClickListener listener) {
        mMenuClickListener = listener;
    }

    public CustomActionBarFileManager(Context context) {
        super(context);
    }

    public CustomActionBarFileManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomActionBarFileManager(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // From API 20 up, the bar is padded down by the status bar height so its content sits
        // below the status bar.
        if (Build.VERSION.SDK_INT >= 20) {
            setPadding(0, Tools.getStatusBarHeight(getContext()), 0, 0);
        }
        mBtnCloud = (Button) findViewById(R.id.btn_actionbar_0);
        mBtnLocal = (Button) findViewById(R.id.btn_actionbar_1);
        mTvEdit = (TextView) findViewById(R.id.tv_edit);
        mIvBack = (ImageView) findViewById(R.id.iv_customactionbar_back);
        mBtnCloud.setOnClickListener(this);
        mBtnLocal.setOnClickListener(this);
        mTvEdit.setOnClickListener(this);
        mIvBack.setOnClickListener(this);
        // Starts with the cloud button selected, to match page 0.
        onPageSelected(0);
    }

    public void setViewPager(ViewPager viewpager) {
        this.mViewPager = viewpager;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_customactionbar_back:
            if (mMenuClickListener != null) {
                mMenuClickListener.onMenuClick(v.getId());
            }
            break;
        case R.id.btn_actionbar_0:
            // If no ViewPager has been attached through setViewPager, tab clicks do nothing.
            if (mViewPager != null) {
                mViewPager.setCurrentItem(0);
            }
            break;
        case R.id.btn_actionbar_1:
            if (mViewPager != null) {
                mViewPager.setCurrentItem(1);
            }
            break;
        case R.id.tv_edit:
            if (mEditClickListener != null) {
                mEditClickListener.onEdit();
            }
            break;
        }
    }

    /**
     * Any position other than 0 selects the local button.
     */
    public void onPageSelected(int position) {
        if (position == 0) {
            mBtnCloud.setSelected(true);
            mBtnLocal.setSelected(false);
        } else {
            mBtnCloud.setSelected(false);
            mBtnLocal.setSelected(true);
        }
    }
}
