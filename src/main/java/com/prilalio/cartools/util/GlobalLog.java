/*
 * Routes debug, verbose, error and warning messages to android.util.Log under the single tag
 * GlobalLog, and only while the static flag isLogon is true.
 */
package com.prilalio.cartools.util;

import android.util.Log;

public class GlobalLog
{

    private static String TAG = "GlobalLog";  // for usual log
    private static boolean isLogon = true; // for control log

    public static void D(String msg)
    {
        if(isLogon)
        Log.d(TAG, msg);
    }

    public static void V(String myTAG, String msg)
    {
        if (isLogon)
        {
            // The caller's tag goes into the message text, so V(Net, up) logs Net##  up under
            // GlobalLog.
            Log.v(TAG, myTAG + "##  " + msg);
        }
    }

    public static void E(String msg)
    {
        if(isLogon)
        Log.e(TAG, msg);
    }


    public static void W(String msg)
    {
        if(isLogon)
        Log.w(TAG, msg);
    }

}
