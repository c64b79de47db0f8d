/*
 * Keeps process-wide app state: a static Context and instance reference, the temperature unit read
 * from SimpleSharedPreferences under "temp_unit" with "C" as the default, a FirebaseAnalytics
 * handle, and an in-memory map of BluetoothDevice objects keyed by address string. Either onCreate
 * or init must run before getContext or getIntance return non-null. The unit is cached, so
 * getTempUnit only sees writes made through saveTempUnit or picked up by a later loadTempUnit.
 */
package com.valbenia.engbird;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valbenia.engbird.lib.SimpleSharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * 全局Application
 */

public class MainApplication extends Application {


    private static final String TAG = "MainApplication";
    private static Context context;
    public static MainApplication intance;
    private FirebaseAnalytics mFirebaseAnalytics;
    private String tempUnit;
    public boolean alertOffOn = true;
    public long lastOnPauseTime = 0; // App 上次onPause 的时间（毫秒）

    public static Context getContext() {
        return context;
    }

    public static MainApplication getIntance(){
        return intance;
    }

    //  存储蓝牙设备 <MacAddr, BluetoothDevice>
    private Map<String, BluetoothDevice> bleDeviceList = new HashMap<String, BluetoothDevice>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The static fields are assigned first, so any code reached from the rest of onCreate can
        // already use getContext and getIntance.
        context = getApplicationContext();
        MainApplication.intance = this;
        this.tempUnit = SimpleSharedPreferences.getString("temp_unit", "C");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    }

    /**
     * Sets the statics from the given Context with an instance made by new; onCreate is not run on
     * that instance, so its mFirebaseAnalytics stays null.
     */
    public static void  init(Context context) {
        MainApplication.context = context;
        MainApplication.intance = new MainApplication();
        MainApplication.intance.loadTempUnit();
    }

    public void loadTempUnit() {
        this.tempUnit = SimpleSharedPreferences.getString("temp_unit", "C");
    }

    public String getTempUnit() {
        return  this.tempUnit;
    }

    /**
     * Reads the value back with default "C" instead of assigning unit directly, so tempUnit
     * matches what the preferences return.
     */
    public void saveTempUnit(String unit) {
        SimpleSharedPreferences.putString("temp_unit", unit);
        this.tempUnit = SimpleSharedPreferences.getString("temp_unit", "C");
        Log.d(TAG, "saveTempUnit: ");
    }

    /* 存储蓝牙设备 */
    public void saveBleDevice(String macAddr, BluetoothDevice device) {
        bleDeviceList.put(macAddr, device);
    }

    /**
     * Returns null for an unknown address; the lookup is an exact, case-sensitive String match.
     */
    public BluetoothDevice getBleDevice(String macAddr) {
        if (bleDeviceList.containsKey(macAddr)) {
            return bleDeviceList.get(macAddr);
        }
        return null;
    }

    public void removeBleDevice(String macAddr) {
        if (bleDeviceList.containsKey(macAddr)) {
            bleDeviceList.remove(macAddr);
        }
    }
}
