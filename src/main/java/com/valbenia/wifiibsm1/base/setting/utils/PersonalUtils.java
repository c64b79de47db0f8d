/*
 * Filters the system's time zone ids down to those with a slash, keeping the order getAvailableIDs
 * returns.
 */
package com.valbenia.wifiibsm1.base.setting.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.TimeZone;

public class PersonalUtils {

    /**
     * The "Area/City" zone ids the system knows, in its order.
     */
    public static ArrayList<String> getTimeZoneData(Context context) {
        ArrayList<String> list = new ArrayList<>();
        for (String id : TimeZone.getAvailableIDs()) {
            // Keeps ids such as Europe/Paris or Etc/GMT+1 and drops bare ones such as EST or UTC.
            if (id.contains("/")) {
                list.add(id);
            }
        }
        return list;
    }
}
