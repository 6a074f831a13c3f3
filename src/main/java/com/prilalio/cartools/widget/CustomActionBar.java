/*
 * Builds a title bar from the custom_action_bar layout, with a back button, a title and a row of
 * menu items added at run time. Every click on the back button or a menu goes to this view's
 * onClick and is passed to the one OnMenuClickListener as the clicked view's id, so callers tell
 * items apart only by id. onMeasure fixes the height to the top padding plus a dimension, which
 * keeps the content below the status bar.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilalio.cartools.R;
import com.prilalio.cartools.util.Tools;

/**
 * 通用自定义actionbar：返回键、标题、右侧菜单
 */
public class CustomActionBar extends FrameLayout implements View.OnClickListener {

    private ImageView mIvBack;
    private TextView mTvTitle;
    private LinearLayout mLlMenu;

    private OnMenuClickListener mOnMenuClickListener;

    /**
     * 返回键报 R.id.iv_customactionbar_back，菜单报添加时给的 id
     */
    public interface OnMenuClickListener {
        void onMenuClick(int viewId);
    }

    public CustomActionBar(Context context) {
        super(context);
        initView();
    }

    public CustomActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CustomActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // From API 20 the bar is padded down by the status bar height.
        if (Build.VERSION.SDK_INT >= 20) {
            setPadding(0, Tools.getStatusBarHeight(getContext()), 0, 0);
        }
        // The superclass constructor applies a background from XML before initView runs, so that
        // background is kept; blue is used only when none was set.
        if (getBackground() == null)
            setBackgroundResource(R.color.blue);
        // attachToRoot is true, so the layout's views become children of this bar; the three
        // lookups below only work after this inflate.
        LayoutInflater.from(getContext()).inflate(R.layout.custom_action_bar, this, true);
        mIvBack = (ImageView) findViewById(R.id.iv_customactionbar_back);
        mTvTitle = (TextView) findViewById(R.id.tv_customactionbar_title);
        mLlMenu = (LinearLayout) findViewById(R.id.ll_customactionbar_menu);
        mIvBack.setOnClickListener(this);
    }

    /**
     * 高度固定为状态栏留白加 custom_actionbar_height
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: with 60 px of status bar padding and a 120 px dimension, the bar measures
        // exactly 180 px whatever height the parent offers; below API 20 only the padding from the
        // layout counts.
        int height = getPaddingTop() + getResources().getDimensionPixelSize(R.dimen.custom_actionbar_height);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        mOnMenuClickListener = listener;
    }

    public void setTitle(String title) {
        mTvTitle.setText(title);
    }

    /**
     * 返回键默认隐藏
     */
    public void setHomeButtonEnabled(boolean enabled) {
        mIvBack.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void addCustomActionBarImageMenu(int id, int drawable) {
        ImageView menu = new ImageView(getContext());
        menu.setImageResource(drawable);
        menu.setScaleType(ImageView.ScaleType.CENTER);
        addMenu(menu, id);
    }

    public void addCustomActionBarTextMenu(int id, String text) {
        TextView menu = new TextView(getContext());
        menu.setText(text);
        menu.setTextColor(Color.WHITE);
        menu.setTextSize(16);
        menu.setGravity(Gravity.CENTER);
        addMenu(menu, id);
    }

    // 菜单从左往右依次排在右侧
    private void addMenu(View menu, int id) {
        // 12 dp on each side, converted to pixels for this screen; there is no vertical padding
        // because the item fills the row's height.
        int padding = Tools.dip2px(getContext(), 12);
        menu.setId(id);
        menu.setPadding(padding, 0, padding, 0);
        menu.setOnClickListener(this);
        mLlMenu.addView(menu, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onClick(View v) {
        // With no listener set, clicks on the back button and the menus do nothing; two menus
        // given the same id report the same value.
        if (mOnMenuClickListener != null) {
            mOnMenuClickListener.onMenuClick(v.getId());
        }
    }
}
