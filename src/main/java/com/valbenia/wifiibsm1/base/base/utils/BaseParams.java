/*
 * Static helpers shared across the app. They hold a public click timestamp and a JSON string of
 * default food presets. isAppForeground checks whether this app's process is in the foreground,
 * which is used here to decide whether alarms are posted. isDestroy reports whether an Activity is
 * null, finishing or destroyed.
 */
package com.valbenia.wifiibsm1.base.base.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

public class BaseParams {
    /**
     * Process-wide mutable static; any class can read or overwrite it.
     */
    public static long lastClickTime;
    /**
     * A JSON array of 11 foods, each with foodName, iconId 0 to 10, foodCheck and a degreeBeans
     * list. Only Beef has foodCheck true, and in each list the first degree has degreeCheck true.
     * Beef, Veal and Lamb have five degrees, and the other foods one each. Non-range degrees have
     * tempH equal to tempL. The three smoke entries have isRange true with tempL below tempH, such
     * as 216 to 230.
     */
    public static String defaultJson = "[{\"degreeBeans\":[" +
            "{\"degreeCheck\":true,\"degreeName\":\"Rare\",\"isCustom\":false,\"isRange\":false,\"tempH\":120,\"tempL\":120}," +
            "{\"degreeCheck\":false,\"degreeName\":\"M.Rare\",\"isCustom\":false,\"isRange\":false,\"tempH\":130,\"tempL\":130}," +
            "{\"degreeCheck\":false,\"degreeName\":\"Medium\",\"isCustom\":false,\"isRange\":false,\"tempH\":140,\"tempL\":140}," +
            "{\"degreeCheck\":false,\"degreeName\":\"M.Well\",\"isCustom\":false,\"isRange\":false,\"tempH\":150,\"tempL\":150}," +
            "{\"degreeCheck\":false,\"degreeName\":\"Well Done\",\"isCustom\":false,\"isRange\":false,\"tempH\":170,\"tempL\":170}],\"foodCheck\":true,\"foodName\":\"Beef\",\"iconId\":0}," +
            "{\"degreeBeans\":[" +
            "{\"degreeCheck\":true,\"degreeName\":\"Rare\",\"isCustom\":false,\"isRange\":false,\"tempH\":120,\"tempL\":120}," +
            "{\"degreeCheck\":false,\"degreeName\":\"M.Rare\",\"isCustom\":false,\"isRange\":false,\"tempH\":130,\"tempL\":130}," +
            "{\"degreeCheck\":false,\"degreeName\":\"Medium\",\"isCustom\":false,\"isRange\":false,\"tempH\":140,\"tempL\":140}," +
            "{\"degreeCheck\":false,\"degreeName\":\"M.Well\",\"isCustom\":false,\"isRange\":false,\"tempH\":150,\"tempL\":150}," +
            "{\"degreeCheck\":false,\"degreeName\":\"Well Done\",\"isCustom\":false,\"isRange\":false,\"tempH\":170,\"tempL\":170}],\"foodCheck\":false,\"foodName\":\"Veal\",\"iconId\":1}," +
            "{\"degreeBeans\":[" +
            "{\"degreeCheck\":true,\"degreeName\":\"Rare\",\"isCustom\":false,\"isRange\":false,\"tempH\":120,\"tempL\":120}," +
            "{\"degreeCheck\":false,\"degreeName\":\"M.Rare\",\"isCustom\":false,\"isRange\":false,\"tempH\":130,\"tempL\":130}," +
            "{\"degreeCheck\":false,\"degreeName\":\"Medium\",\"isCustom\":false,\"isRange\":false,\"tempH\":140,\"tempL\":140}," +
            "{\"degreeCheck\":false,\"degreeName\":\"M.Well\",\"isCustom\":false,\"isRange\":false,\"tempH\":150,\"tempL\":150}," +
            "{\"degreeCheck\":false,\"degreeName\":\"Well Done\",\"isCustom\":false,\"isRange\":false,\"tempH\":170,\"tempL\":170}],\"foodCheck\":false,\"foodName\":\"Lamb\",\"iconId\":2}," +
            "{\"degreeBeans\":[{\"degreeCheck\":true,\"degreeName\":\"Well Done\",\"isCustom\":false,\"isRange\":false,\"tempH\":145,\"tempL\":145}],\"foodCheck\":false,\"foodName\":\"Pork\",\"iconId\":3}," +
            "{\"degreeBeans\":[{\"degreeCheck\":true,\"degreeName\":\"Well Done\",\"isCustom\":false,\"isRange\":false,\"tempH\":165,\"tempL\":165}],\"foodCheck\":false,\"foodName\":\"Chicken\",\"iconId\":4}," +
            "{\"degreeBeans\":[{\"degreeCheck\":true,\"degreeName\":\"Well Done\",\"isCustom\":false,\"isRange\":false,\"tempH\":165,\"tempL\":165}],\"foodCheck\":false,\"foodName\":\"Turkey\",\"iconId\":5}," +
            "{\"degreeBeans\":[{\"degreeCheck\":true,\"degreeName\":\"Well Done\",\"isCustom\":false,\"isRange\":false,\"tempH\":145,\"tempL\":145}],\"foodCheck\":false,\"foodName\":\"Fish\",\"iconId\":6}," +
            "{\"degreeBeans\":[{\"degreeCheck\":true,\"degreeName\":\"Well Done\",\"isCustom\":false,\"isRange\":false,\"tempH\":167,\"tempL\":167}],\"foodCheck\":false,\"foodName\":\"Hamburger\",\"iconId\":7}," +
            "{\"degreeBeans\":[{\"degreeCheck\":true,\"degreeName\":\"Well Done\",\"isCustom\":false,\"isRange\":true,\"tempH\":230,\"tempL\":216}],\"foodCheck\":false,\"foodName\":\"BBQ Smoke\",\"iconId\":8}," +
            "{\"degreeBeans\":[{\"degreeCheck\":true,\"degreeName\":\"Well Done\",\"isCustom\":false,\"isRange\":true,\"tempH\":176,\"tempL\":126}],\"foodCheck\":false,\"foodName\":\"Hot Smoke\",\"iconId\":9}," +
            "{\"degreeBeans\":[{\"degreeCheck\":true,\"degreeName\":\"Well Done\",\"isCustom\":false,\"isRange\":true,\"tempH\":86,\"tempL\":68}],\"foodCheck\":false,\"foodName\":\"Cold Smoke\",\"iconId\":10}]";
    /**
     * The first process named after the package decides the result: true only at
     * IMPORTANCE_FOREGROUND, false otherwise or when no such process is listed. Any exception,
     * including the NullPointerException thrown if getRunningAppProcesses returns null, yields
     * true, so AlarmBroadcast then posts nothing.
     */
    public static boolean isAppForeground(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = activityManager.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfoList) {
                if (processInfo.processName.equals(context.getPackageName())) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    }
                    // Stops at the first process with the package name; later entries are not
                    // checked.
                    break;
                }
            }
        } catch (Exception e) {
            return true;
        }
        return false;
    }
    /**
     * Returns true for a null, finishing or destroyed Activity. isDestroyed exists only from API
     * 17, so below that only null and finishing are detected.
     */
    public static boolean isDestroy(Activity activity) {
        if (activity == null) {
            return true;
        } else if (activity.isFinishing()) {
            return true;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                return true;
            } else {
                return false;
            }
        }

    }
}
