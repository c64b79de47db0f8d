/*
 * Shows a notice screen before Wi-Fi setup: the cancel text closes it, and the connect text sets a
 * flag and opens the system Wi-Fi settings. When the activity resumes with that flag set, it
 * passes homeId, wifiId, pwd and token from its own launch Intent on to IbsSlowConfigActivity with
 * mode 1, then finishes.
 */
package com.valbenia.wifiibsm1.ith20rw.config;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.activity.BaseActivity;

/**
 * 热点链接
 */
public class ApConfigNoticeActivity extends BaseActivity {

    private TextView cancelText, connectText;
    /**
     * Stays false on the first onResume, so the forward happens only after connect was tapped. It
     * lives only in memory and is not written to savedInstanceState.
     */
    private boolean isSetting = false;

    private long homeId;
    private String wifiId, pwd;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_config_notice);
        // homeId falls back to 0 when the extra is absent, and the string extras become null; all
        // four are passed on unchanged.
        homeId = getIntent().getLongExtra("homeId", 0);
        wifiId = getIntent().getStringExtra("wifiId");
        pwd = getIntent().getStringExtra("pwd");
        token = getIntent().getStringExtra("token");

        cancelText = findViewById(R.id.config_hotspot_cancel);
        connectText = findViewById(R.id.hotspot_connect_now);

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        connectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning from the system Wi-Fi settings continues the setup in onResume
                isSetting = true;
                Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(wifiSettingsIntent);

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isSetting) {
            Intent intent = new Intent(this, IbsSlowConfigActivity.class);
            intent.putExtra("homeId", homeId);
            intent.putExtra("mode", 1);
            intent.putExtra("wifiId", wifiId);
            intent.putExtra("pwd", pwd);
            intent.putExtra("token", token);
            startActivity(intent);
            // Finishing removes this screen from the back stack, so pressing back on the config
            // screen does not return here.
            finish();
        }
    }
}
