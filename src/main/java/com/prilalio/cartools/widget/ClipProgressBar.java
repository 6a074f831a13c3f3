/*
 * Wraps a ClipProgress as its only child and configures it from XML attributes: the drawable, a
 * starting progress, and four margins that inset the bar from the layout's edges. getProgress and
 * setProgress forward straight to the child, so values are clamped to its 0..100 range.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.prilalio.cartools.R;

/**
 * 进度条
 */
public class ClipProgressBar extends RelativeLayout {

    //进度条
    private ClipProgress progress;

    //边距
    private int bottomGap;
    private int topGap;
    private int rightGap;
    private int leftGap;

    /**
     * The context-only constructor reads no attributes, so the bar has no drawable and zero
     * margins.
     */
    public ClipProgressBar(Context context) {
        super(context);
        init();
    }

    public ClipProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        readAttrs(context, attrs);
    }

    public ClipProgressBar(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        init();
        readAttrs(context, attrs);
    }

    private void init() {
        bottomGap =0;
        topGap = 0;
        rightGap = 0;
        leftGap = 0;
        // The child is created and added before readAttrs runs, and readAttrs relies on the
        // RelativeLayout layout params it receives from addView.
        progress = new ClipProgress(getContext());
        addView(progress);
    }

    private void readAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ClipProgressBar);
        // Only attributes present in the XML are iterated; each index selects one setting, and a
        // margin that is not given keeps the 0 set in init.
        int a_count = a.getIndexCount();
        for (int i = 0; i < a_count; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
            case 0:
                // The cast requires the drawable attribute to resolve to a nine-patch; any other
                // drawable type throws ClassCastException.
                progress.setDrawable((NinePatchDrawable) a.getDrawable(attr));
                break;
            case 1:
                setProgress(a.getInt(attr, 0));
                break;
            case 2:
                topGap = a.getDimensionPixelSize(attr, 0);
                break;
            case 3:
                bottomGap = a.getDimensionPixelSize(attr, 0);
                break;
            case 4:
                leftGap = a.getDimensionPixelSize(attr, 0);
                break;
            case 5:
                rightGap = a.getDimensionPixelSize(attr, 0);
                break;
            }
        }
        a.recycle();
        RelativeLayout.LayoutParams lp = (LayoutParams) progress.getLayoutParams();
        // Margins are applied once, after every attribute has been read, so their order in the XML
        // does not matter.
        lp.setMargins(leftGap, topGap, rightGap, bottomGap);
        progress.requestLayout();
    }

    public int getProgress() {
        return progress.getProgress();
    }

    public void setProgress(int p) {
        progress.setProgress(p);
    }
}
