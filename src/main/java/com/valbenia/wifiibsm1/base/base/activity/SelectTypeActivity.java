/*
 * Records whether the user picked Wi-Fi or Bluetooth devices and opens the matching entry screen.
 * Each choice stores "wifi" or "bluetooth" under "device_type" in package-named private
 * SharedPreferences, then starts LoginActivity or HomeActivity. Neither path calls finish, so this
 * screen stays on the back stack.
 */
package com.valbenia.wifiibsm1.base.base.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.valbenia.engbird.module.home.HomeActivity;
import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.login.activitys.LoginActivity;

public class SelectTypeActivity extends BaseActivity {
    private LinearLayout wifiLayout;
    private LinearLayout bleLayout;
    private SharedPreferences sp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_type);
        sp = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
        wifiLayout = findViewById(R.id.ll_device_type_wifi);
        bleLayout = findViewById(R.id.ll_device_type_bluetooth);
        wifiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("device_type", "wifi");
                // commit writes synchronously, so the next activity reads the new device_type as
                // soon as it starts.
                editor.commit();
                startActivity(new Intent(SelectTypeActivity.this, LoginActivity.class));
            }
        });
        bleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("device_type", "bluetooth");
                editor.commit();
                startActivity(new Intent(SelectTypeActivity.this, HomeActivity.class));
            }
        });
    }
}
