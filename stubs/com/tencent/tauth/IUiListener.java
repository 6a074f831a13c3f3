package com.tencent.tauth;

/** QQ 互联 SDK 结果回调的替身 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
