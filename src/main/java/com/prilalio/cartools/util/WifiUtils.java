/*
 * Helps the app reach the car unit over Wi-Fi. It checks the current SSID against
 * Constant.WIFI_SSID, formats the DHCP gateway as dotted IPv4, rewrites the host of the two static
 * NetworkUrls addresses, and adds and enables a WPA network. setCarHostAddress changes shared
 * static state used by every later request built from NetworkUrls.
 */
package com.prilalio.cartools.util;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.prilalio.cartools.api.NetworkUrls;

/**
 * 车机wifi相关工具
 */
public class WifiUtils {

    /**
     * 当前连接的wifi是否为车机wifi（系统返回的SSID带引号）
     */
    public static boolean isConnectToCar(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return false;
        }
        return Constant.WIFI_SSID.equals(info.getSSID().replace("\"", ""));
    }

    /**
     * 网关地址，DhcpInfo.gateway为小端序int
     */
    public static String getGatewayIP(WifiManager wifiManager) {
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        int ip = dhcpInfo == null ? 0 : dhcpInfo.gateway;
        // The lowest byte is the first octet, so gateway 0x0101A8C0 prints as 192.168.1.1. Masking
        // with 0xff cancels the sign extension from >>, and a null DhcpInfo gives 0.0.0.0.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    /**
     * 车机地址换成ip，端口和路径不变
     */
    public static void setCarHostAddress(String ip) {
        NetworkUrls.CAR_HTTP_HOST = NetworkUrls.CAR_HTTP_HOST.replaceFirst("//[^:/]+", "//" + ip);
        NetworkUrls.CAR_HTTP_HOST_FILE = NetworkUrls.CAR_HTTP_HOST_FILE.replaceFirst("//[^:/]+", "//" + ip);
    }

    /**
     * 连接车机热点(WPA)
     */
    public static void connectToHotPot(Activity activity, String ssid, String key) {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID and passphrase wrapped in double quotes. addNetwork
        // returns -1 on failure, and enableNetwork with true disables the other configured
        // networks so the device joins this one.
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"" + key + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        int netId = wifiManager.addNetwork(config);
        GlobalLog.V("WifiUtils", "connectToHotPot " + ssid + " netId:" + netId);
        if (netId != -1) {
            wifiManager.enableNetwork(netId, true);
        }
    }
}
