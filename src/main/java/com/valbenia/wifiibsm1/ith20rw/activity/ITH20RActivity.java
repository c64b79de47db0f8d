/*
 * Shows one four-probe thermometer from the SDK's cached device data and redraws whenever its home
 * reports a change. onCreate reads the device id, home id and starting online state from the
 * intent and registers as the home's device listener; onDestroy unregisters it. showDevice
 * rebuilds every view from the current dps map, and onResume and all three callbacks call it. The
 * screen keeps no readings of its own; only isOnline is held, and status changes update it.
 */
package com.valbenia.wifiibsm1.ith20rw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.api.ITuyaHomeDeviceStatusListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.activity.BaseActivity;
import com.valbenia.wifiibsm1.base.base.activity.DeviceMoreActivity;

import java.util.Map;

/**
 * One Wi-Fi thermometer: its name, online state and the temperature of each of its four probes,
 * read as the device list reads them; follows the device's updates through its home.
 */
public class ITH20RActivity extends BaseActivity implements ITuyaHomeDeviceStatusListener {

    private static final int[] PROBE_IDS = {R.id.ith20r_probe_1, R.id.ith20r_probe_2, R.id.ith20r_probe_3, R.id.ith20r_probe_4};
    private String devId;
    private long homeId;
    private boolean isOnline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ith20r);
        devId = getIntent().getStringExtra("devId");
        homeId = getIntent().getLongExtra("homeId", 0);
        isOnline = getIntent().getBooleanExtra("isOnline", false);
        findViewById(R.id.ith20r_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.ith20r_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ITH20RActivity.this, DeviceMoreActivity.class);
                intent.putExtra("devId", devId);
                startActivity(intent);
            }
        });
        // Registered in onCreate rather than onResume, so updates that arrive while another screen
        // covers this one still reach showDevice.
        TuyaHomeSdk.newHomeInstance(homeId).registerHomeDeviceStatusListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showDevice();
    }

    @Override
    protected void onDestroy() {
        TuyaHomeSdk.newHomeInstance(homeId).unRegisterHomeDeviceStatusListener(this);
        super.onDestroy();
    }

    private void showDevice() {
        DeviceBean device = TuyaHomeSdk.getDataInstance().getDeviceBean(devId);
        // A removed or reset device leaves nothing to show.
        if (device == null) {
            finish();
            return;
        }
        Map<String, Object> dps = device.getDps();
        ((TextView) findViewById(R.id.ith20r_name)).setText(device.getName());
        ((TextView) findViewById(R.id.ith20r_status)).setText(isOnline ? R.string.normal_online : R.string.normal_offline);
        // A clear bit of "111" marks a probe that is in; "107" to "110" hold the probes' values.
        int probes = dps.get("111") instanceof Integer ? (Integer) dps.get("111") : 0xF;
        // Concatenation turns a missing dp into "null", which is not "f", so readings then show in
        // ℃.
        String unit = "" + dps.get("19");
        for (int i = 1; i <= 4; i++) {
            String text = "--";
            Object value = dps.get("" + (106 + i));
            if (isOnline && (probes >> (i - 1)) % 2 == 0 && value instanceof Integer) {
                // The integer division by 10 drops the last digit before the division by 10.0:
                // 7253 becomes 725, then 72.5.
                double f = (Integer) value / 10 / 10d;
                // With unit "f", 72.5 rounds to 73℉. Any other unit converts through (72.5 - 32) /
                // 1.8 = 22.5, which becomes 23℃ after adding 0.5 and truncating.
                text = unit.equals("f") ? (int) (f + 0.5) + "℉" : (int) ((f - 32) / 1.8 + 0.5) + "℃";
            }
            ((TextView) findViewById(PROBE_IDS[i - 1])).setText(i + "   " + text);
        }
        // The alarm shows only when the device is online and dp "105" is an Integer above zero.
        // INVISIBLE keeps its space so the layout does not shift.
        boolean alarm = isOnline && dps.get("105") instanceof Integer && (Integer) dps.get("105") > 0;
        findViewById(R.id.ith20r_alarm).setVisibility(alarm ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onDeviceDpUpdate(String devId, String dpStr) {
        // The home listener reports every device in the home, so updates for other ids are
        // ignored.
        if (devId.equals(this.devId)) {
            showDevice();
        }
    }

    @Override
    public void onDeviceStatusChanged(String devId, boolean online) {
        if (devId.equals(this.devId)) {
            // The intent's online value holds only until the first status change for this device.
            isOnline = online;
            showDevice();
        }
    }

    @Override
    public void onDeviceInfoUpdate(String devId) {
        if (devId.equals(this.devId)) {
            showDevice();
        }
    }
}
