/*
 * Auto-complete field that lets callers swap one text watcher in and out without stacking them.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * 账号输入框，下拉列出保存过的账号
 */
public class MyAutoCompleteTextView extends AutoCompleteTextView {

    private TextWatcher mTextWatcher;

    public MyAutoCompleteTextView(Context context) {
        super(context);
    }

    public MyAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 只保留一个监听：新的替换旧的
     */
    public void setTextWatcher(TextWatcher watcher) {
        // Only the watcher set through this method is removed; listeners added directly with
        // addTextChangedListener stay. Passing the same watcher again removes it and adds it back,
        // so it still fires once.
        if (mTextWatcher != null) {
            removeTextChangedListener(mTextWatcher);
        }
        mTextWatcher = watcher;
        addTextChangedListener(watcher);
    }
}
