/*
 * Application startup: keeps the application context in a static field, then initializes
 * MainApplication and the cloud SDK with this instance.
 */
package com.valbenia.wifiibsm1;

import android.app.Application;
import android.content.Context;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.valbenia.engbird.MainApplication;

/**
 * The app's Application: hosts the BLE part's MainApplication and starts the cloud SDK.
 */
public class SmartApplication extends Application {
    private static Context context;

    /**
     * Null until onCreate has run.
     */
    public static Context getAppContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        MainApplication.init(this);
        TuyaHomeSdk.init(this);
    }
}
