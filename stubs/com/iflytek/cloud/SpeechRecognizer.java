package com.iflytek.cloud;

import android.content.Context;

/** 讯飞语音听写引擎的替身：识别由 ui.RecognizerDialog 完成，这里的参数不起作用 */
public class SpeechRecognizer {
    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        // Never calls listener, unlike the SDK, which reports its init code there.
        return new SpeechRecognizer();
    }

    public boolean setParameter(String key, String value) {
        return true;
    }
}
