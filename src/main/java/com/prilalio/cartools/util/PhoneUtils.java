/*
 * Checks phone number, SMS code and password input for account forms. On the first failed check it
 * shows a toast naming the problem and returns false; when every check passes it returns true with
 * no toast. The phone check runs in this order: empty, then exactly 11 characters starting with 1,
 * then the carrier prefix pattern.
 */
package com.prilalio.cartools.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import com.prilalio.cartools.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 检验手机号码
 */

public class PhoneUtils {


    /**
     * 验证手机号码是否合法
     *
     * @param context
     * @param phoneNum
     * @param et_view
     * @return
     */
    public static boolean validatePhoneNum(Context context, String phoneNum, EditText et_view) {
        return isPhoneNumValied(context, phoneNum, et_view);
    }


    private static boolean isPhoneNumValied(Context context, String account, EditText et_view) {
        boolean statues = false;
        if (TextUtils.isEmpty(account)) {
            ToastUtils.showMsg(context, R.string.account_check_info_tel_error_null);
        } else if (account.length() > 11 || account.length() < 11 || !account.startsWith("1")) {
            ToastUtils.showMsg(context, R.string.account_check_info_tel_error);
            et_view.setText("");
        } else if (!isPhoneNumLegal(account)) {
            ToastUtils.showMsg(context, R.string.hint_phone_invalid);
        } else {
            statues = true;
        }

        return statues;
    }


    private static boolean isPhoneNumLegal(String str) {
        boolean flag = false;
        if (!TextUtils.isEmpty(str) && str.length() <= 11 && str.length() >= 11 && str.startsWith("1")) {
            // Allows prefixes 13, 14, 15, 17 and 18 followed by any nine digits, 11 in all:
            // 13812345678 matches, while 16012345678 passes the earlier length check but fails
            // here and keeps its text.
            String s = "^((17\\d)|(14\\d)|(13\\d)|(15\\d)|(18\\d))\\d{8}$";
            Pattern pattern = Pattern.compile(s);
            Matcher matcher = pattern.matcher(str);
            flag = matcher.matches();
        }
        return flag;
    }


    /**
     * 判断验证码是否合法
     *
     * @param context
     * @param code
     * @return
     */
    public static boolean isVerifyCodeValid(Context context, String code) {
        boolean flag = false;
        if (TextUtils.isEmpty(code)) {
            ToastUtils.showMsg(context, R.string.account_check_info_smscode_is_error_null);
        } else if (code.length() > 6 || code.length() < 6) {
            ToastUtils.showMsg(context, R.string.account_check_info_smscode_is_error);
        } else {
            flag = true;
        }
        return flag;
    }


    /**
     * 密码是否合法
     *
     * @param context
     * @param psd
     * @return
     */
    public static boolean isPsswordValid(Context context, String psd) {
        boolean flag = false;
        if (TextUtils.isEmpty(psd)) {
            ToastUtils.showMsg(context, R.string.account_check_info_password_error_null);
        } else if (psd.length() < 6 || psd.length() > 20) {
            ToastUtils.showMsg(context, R.string.account_check_info_password_error);
        } else {
            flag = true;
        }
        return flag;
    }

}
