/*
 * Loads two native libraries when the class initialises and exposes one native call.
 */
package com.prilalio.cartools.cut;

/**
 * 裁剪
 */
public class FFmpegcore {
    static {
        System.loadLibrary("ijkffmpeg");
        System.loadLibrary("sfftranscoder");
    }

    public native int ffmpegcore(int now_cmd, String[] cmdf);
}
