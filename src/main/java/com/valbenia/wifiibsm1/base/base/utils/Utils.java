/*
 * Static checks that read from system services on each call; nothing is cached.
 */
package com.valbenia.wifiibsm1.base.base.utils;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi and location checks for pairing.
 */
public class Utils {

    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager counts as disabled.
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * Whether the current Wi-Fi connection is in the 2.4 GHz band (2400 to 2500 MHz).
     */
    public static boolean isWifi24G(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The connection's frequency in MHz; 2.4 GHz channels run from 2412 to 2484 MHz, inside
        // the open bounds, while 5 GHz ones lie far above.
        int frequency = wifiManager.getConnectionInfo().getFrequency();
        return frequency > 2400 && frequency < 2500;
    }

    /**
     * Whether GPS or network location is on.
     */
    public static boolean isLocServiceEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough; the passive provider is not checked.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
