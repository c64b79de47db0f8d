/*
 * Adds each screen to ActivityManager after the base onCreate and removes it before the base
 * onDestroy, so the list holds only live screens that finishAllActivityExcept can close.
 */
package com.valbenia.wifiibsm1.base.base.activity;

import android.os.Bundle;

import com.valbenia.wifiibsm1.base.base.utils.ActivityManager;

/**
 * Base of the Wi-Fi screens: the BLE base (language, HUDs) plus tracking in ActivityManager.
 */
public class BaseActivity extends com.valbenia.engbird.module.base.BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        ActivityManager.getAppManager().removeActivity(this);
        super.onDestroy();
    }
}
