/*
 * Text field whose only addition is a toggle between masked and plain display of its content.
 */
package com.prilalio.cartools.widget;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 输入框，密码可切换成明文显示
 */
public class EditTextView extends EditText {

    public EditTextView(Context context) {
        super(context);
    }

    public EditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 密码与明文互换，光标留在末尾
     */
    public void switchPassordAndText() {
        // Any other method, including none, counts as plain, so the first call on an unmasked
        // field masks it.
        if (getTransformationMethod() instanceof PasswordTransformationMethod) {
            setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Changing the transformation re-applies the text, so the cursor is moved back to the end
        // here.
        setSelection(length());
    }
}
