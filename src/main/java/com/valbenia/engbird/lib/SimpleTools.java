/*
 * Static helpers with no shared state: a temperature unit sign, a signed-decimal check, a
 * foreground check for a named process, and a writer that stores one device's raw history bytes in
 * the app's files directory, which it finds through MainApplication.getContext().
 */
package com.valbenia.engbird.lib;

import android.app.ActivityManager;
import android.content.Context;

import com.valbenia.engbird.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class SimpleTools {

    /* "F" gives the Fahrenheit sign, anything else Celsius */
    public static String getTemperatureUnitString(String unit) {
        return "F".equals(unit) ? "\u2109" : "\u2103";
    }

    /* A signed decimal such as -1.5, +2 or .5 */
    public static boolean isNumeric(String str) {
        // The whole string must match, so "1." and "+.5" pass while "." and "1e3" fail.
        return str != null && str.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)");
    }

    public static boolean isAppForeground(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // The first process named packageName decides; if none is found it counts as
            // background.
            if (packageName.equals(process.processName)) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /* Keeps the raw bytes of a finished history read in a log file in the app's files */
    public static void saveDeviceHistoryBytesToLogFile(String macAddr, byte[] bytes) {
        if (bytes == null) {
            return;
        }
        // Colons are dropped, so each MAC address gets one file, and each save overwrites it.
        File file = new File(MainApplication.getContext().getFilesDir(), "history_" + macAddr.replace(":", "") + ".log");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
