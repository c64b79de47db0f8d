// Stands in for the cloud SDK's Wi-Fi helper: the current network's name and BSSID from Android's WifiManager.
package com.tuya.smart.android.common.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WiFiUtil {
    /** The SSID without the quotes Android puts around it. */
    public static String getCurrentSSID(WifiManager wifiManager) {
        String ssid = wifiManager.getConnectionInfo().getSSID();
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static String getBssid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getBSSID();
    }
}
