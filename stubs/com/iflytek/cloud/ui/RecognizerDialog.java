package com.iflytek.cloud.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;

import org.json.JSONObject;

/**
 * 讯飞语音听写对话框的替身：没有麦克风和云端，只有运行或测试用 hear(text) 交来的文字才作为
 * 听写结果（一条、isLast 为 true）交给监听者；show() 之前交来的文字留给下一次 show()。
 */
public class RecognizerDialog {
    private static RecognizerDialog sListening;
    private static String sHeard;

    private RecognizerDialogListener listener;

    public RecognizerDialog(Context context, InitListener initListener) {
    }

    public void setListener(RecognizerDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Opens no window, unlike the SDK's dialog.
     */
    public void show() {
        sListening = this;
        if (sHeard != null) {
            hear(sHeard);
        }
    }

    /** 测试或运行交来听到的文字 */
    public static void hear(String text) {
        if (sListening == null) {
            sHeard = text;
            return;
        }
        final RecognizerDialog dialog = sListening;
        sListening = null;
        sHeard = null;
        final RecognizerResult result = new RecognizerResult("{\"sn\":1,\"ls\":true,\"bg\":0,\"ed\":0,\"ws\":[{\"bg\":0,\"cw\":[{\"sc\":0.0,\"w\":"
                + JSONObject.quote(text) + "}]}]}");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (dialog.listener != null) {
                    dialog.listener.onResult(result, true);
                }
            }
        });
    }
}
