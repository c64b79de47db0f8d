/*
 * Reads and writes string values in the app's private SharedPreferences file, which is named after
 * the package and fetched from the application context on every call.
 */
package com.valbenia.engbird.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.valbenia.engbird.MainApplication;

public class SimpleSharedPreferences {

    private static SharedPreferences getSimpleSharedPreferences() {
        return MainApplication.getContext().getSharedPreferences(MainApplication.getContext().getPackageName(), Context.MODE_PRIVATE);
    }


    public static void putString(String key, String value) {
        SharedPreferences simpleSharedPreferences = getSimpleSharedPreferences();
        SharedPreferences.Editor edit = simpleSharedPreferences.edit();
        edit.putString(key, value);
        // commit writes synchronously on the calling thread, and its boolean result is ignored, so
        // a failed write is not reported.
        edit.commit();
    }

    public static String getString(String key, String defaultValue) {
        SharedPreferences simpleSharedPreferences = getSimpleSharedPreferences();
        return simpleSharedPreferences.getString(key, defaultValue);
    }

}
