/*
 * Answers questions about the device's network through the Android ConnectivityManager and
 * WifiManager services: whether any network, or one of a given type, is connected or available,
 * whether the active mobile connection goes through a carrier WAP access point, and whether Wi-Fi
 * is connected. It also resolves a host name to an address. Every method is static and queries the
 * system service anew on each call, so nothing is cached between calls.
 */
package com.prilalio.cartools.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

public class NetworkUtil
{
    public static final int TYPE_NET_WORK_DISABLED = 0;
    
    public static final int TYPE_OTHER_NET = 1;
    
    public static final int TYPE_CM_CU_WAP = 2;
    
    public static final int TYPE_CT_WAP = 3;
    
    public static final String CMWAP = "cmwap";
    
    public static final String WAP_3G = "3gwap";
    
    public static final String UNIWAP = "uniwap";
    
    public static final String CTWAP = "ctwap";
    
    // 判断网络连接地址
    public static String getIP(final String host)
    {
        // Stays null when the name cannot be resolved, since UnknownHostException is caught here;
        // the lookup may go to DNS and block, and Android rejects network access on the main
        // thread.
        String ip = null;
        try
        {
            InetAddress ipAddress = java.net.InetAddress.getByName(host);
            ip = ipAddress.getHostAddress();
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
        return ip;
    }
    
    public static boolean isNetworkConnected(final Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which returns false rather than throwing.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
    
    public static boolean isNetworkTypeAvailable(
        final Context context, final int networkType)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // networkType is a ConnectivityManager TYPE_ constant; available means the network could
        // be connected, not that it is, and a null result for the type returns false.
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networkType);
        return networkInfo != null && networkInfo.isAvailable();
    }
    
    public static boolean isWap(final Context context)
    {
        // Only TYPE_CM_CU_WAP (2) and TYPE_CT_WAP (3) exceed TYPE_OTHER_NET (1); getNetworkType
        // never returns TYPE_NET_WORK_DISABLED, so having no network also reads as not WAP.
        return getNetworkType(context) > TYPE_OTHER_NET;
    }
    
    public static int getNetworkType(final Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null)
        {
            // For a mobile connection the extra info holds the access point name; it is
            // lower-cased and searched, so an APN of CMWAP becomes cmwap and returns
            // TYPE_CM_CU_WAP.
            String type = info.getExtraInfo();
            if (!TextUtils.isEmpty(type))
            {
                if (type.toLowerCase(Locale.getDefault()).contains(CMWAP)
                    || type.toLowerCase(Locale.getDefault()).contains(WAP_3G)
                    || type.toLowerCase(Locale.getDefault()).contains(UNIWAP))
                {
                    return TYPE_CM_CU_WAP;
                }
                else if (type.toLowerCase(Locale.getDefault()).contains(CTWAP))
                {
                    // Reached only when none of cmwap, 3gwap or uniwap appears, as with an APN of
                    // ctwap.
                    return TYPE_CT_WAP;
                }
            }
        }
        // No active network, empty extra info, or any name without a WAP marker all fall through
        // to TYPE_OTHER_NET.
        return TYPE_OTHER_NET;
    }
    
    public static boolean isWifiConnected(Context context)
    {     
    	// A null context returns false instead of throwing.
    	if(context!=null){
    		  ConnectivityManager connectivityManager = (ConnectivityManager) context
                      .getSystemService(Context.CONNECTIVITY_SERVICE);
              NetworkInfo mWiFiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
              if (mWiFiNetworkInfo != null)
              {
            	  Log.v("", "网络连接###  "+mWiFiNetworkInfo.getTypeName());
                  // This reports whether Wi-Fi is connected, not merely available.
                  return mWiFiNetworkInfo.isConnected();
                  
              }
    	}
      
        return false;
    }
    
    public static boolean isWiFiActive(Context inContext) {
        WifiManager mWifiManager = (WifiManager) inContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        // Missing connection info is treated like an unassigned address, 0.
        int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
        boolean result = false;        
        // Needs both Wi-Fi switched on and a nonzero IP, so Wi-Fi that is enabled but not yet
        // given an address gives false; unlike isWifiConnected, this asks WifiManager, not
        // ConnectivityManager.
        if (mWifiManager.isWifiEnabled() && ipAddress != 0) {
            System.out.println("**** WIFI is on  *** wifiInfo");
            result = true;
        } else {
            System.out.println("**** WIFI is off");
        }

        return result;
    }

   
}
