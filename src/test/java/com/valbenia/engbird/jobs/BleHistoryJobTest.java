package com.valbenia.engbird.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.view.View;

import com.valbenia.engbird.R;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.module.home.HomeActivity;
import com.valbenia.standin.BleThermometer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class BleHistoryJobTest extends BleJobBase {
    private BleThermometer th;

    /** Opens the history from the home card: 25 samples, 10 s apart. */
    private Activity history(boolean badCrc, int rssi) {
        return history(badCrc, rssi, 25);
    }

    /** As above, with only the first temps samples holding a temperature. */
    private Activity history(boolean badCrc, int rssi, int temps) {
        saveSensor(MAC, "Cellar", 100);
        th = new BleThermometer("sps", MAC);
        th.setInterval(10);
        th.badCrc = badCrc;
        th.rssi = rssi;
        for (int i = 0; i < 25; i++) {
            if (i < temps) th.tempHistory.add(20 + i * 0.5f);
            th.humHistory.add(60f - i);
        }
        HomeActivity home = home();
        card(home, 0).findViewById(R.id.btn_diagram).performClick();
        Activity history = next(home);
        BleThermometer.run(8000);
        return history;
    }

    private static String stat(Activity a, int item) {
        return text(a.findViewById(R.id.view_history_stat).findViewById(item), R.id.text_value);
    }

    @Test
    public void historyIsReadFromTheSensorIntoTheStoreAndDrawn() {
        Activity history = history(false, -60);
        ArrayList<Map<String, Object>> temp = SimpleDB.getDeviceHistoryDataOfTemp(MAC);
        assertEquals(25, temp.size());
        assertEquals(32f, (float) temp.get(24).get("value"), 0.001f);
        assertEquals(10L, (long) temp.get(24).get("dateline") - (long) temp.get(23).get("dateline"));
        assertEquals(25, SimpleDB.getDeviceHistoryDataOfHum(MAC).size());
        assertEquals(history.getString(R.string.device_settings_connected_prepared_status), text(history.getWindow().getDecorView(), R.id.text_status));
        assertEquals(View.VISIBLE, history.findViewById(R.id.view_history_chart).getVisibility());
        assertEquals("26.00", stat(history, R.id.ItemLeft));
        assertEquals("32.00", stat(history, R.id.ItemCenter));
        assertEquals("* 25 samples saved", text(history.getWindow().getDecorView(), R.id.text_summary_1));

        history.findViewById(R.id.ic_btn_hum).performClick();
        assertEquals("60.00", stat(history, R.id.ItemCenter));
        assertEquals("36.00", stat(history, R.id.ItemRight));
    }

    @Test
    public void aWeakSignalIsShownAndTheReadIsRetriedUntilTheSensorComesNear() {
        Activity history = history(false, -90);
        assertEquals(View.VISIBLE, history.findViewById(R.id.text_status_rssi_weak).getVisibility());
        assertTrue(SimpleDB.getDeviceHistoryDataOfTemp(MAC).isEmpty());
        th.rssi = -60;
        BleThermometer.run(9000);
        assertEquals(25, SimpleDB.getDeviceHistoryDataOfTemp(MAC).size());
        assertEquals(View.GONE, history.findViewById(R.id.text_status_rssi_weak).getVisibility());
    }

    @Test
    public void aContentCrcErrorShowsTheErrorStatusAndStoresNothing() {
        Activity history = history(true, -60);
        assertEquals(history.getString(R.string.device_settings_data_error_try_angin), text(history.getWindow().getDecorView(), R.id.text_status));
        assertTrue(SimpleDB.getDeviceHistoryDataOfTemp(MAC).isEmpty());
    }

    @Test
    public void clearingTheHistoryClearsTheSensorAndTheStore() {
        Activity history = history(false, -60);
        history.findViewById(R.id.button_clear_all_history).performClick();
        BleThermometer.run(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BleThermometer.run(3000);
        assertTrue(th.tempHistory.isEmpty() && th.humHistory.isEmpty());
        assertTrue(SimpleDB.getDeviceHistoryDataOfTemp(MAC).isEmpty() && SimpleDB.getDeviceHistoryDataOfHum(MAC).isEmpty());
        assertEquals(history.getString(R.string.history_btn_clear_all_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void humidityIsReadWhenTheSensorHoldsNoTemperature() {
        history(false, -60, 0);
        ArrayList<Map<String, Object>> hum = SimpleDB.getDeviceHistoryDataOfHum(MAC);
        assertEquals(25, hum.size());
        assertEquals(36f, (float) hum.get(24).get("value"), 0.001f);
        assertEquals(System.currentTimeMillis() / 1000, (long) hum.get(24).get("dateline"), 60);
    }

    @Test
    public void aLinkLostBeforeTheClearIsWrittenEndsInAnError() {
        Activity history = history(false, -60);
        history.findViewById(R.id.button_clear_all_history).performClick();
        BleThermometer.run(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BleThermometer.run(100);
        BleThermometer.run(100); // found, connected and discovered; the clear is written 500 ms later
        List<BluetoothGatt> links = shadowOf(th.device).getBluetoothGatts();
        BluetoothGatt link = links.get(links.size() - 1);
        Shadow.<ShadowBluetoothGatt>extract(link).getGattCallback().onConnectionStateChange(link, 8, BluetoothProfile.STATE_DISCONNECTED);
        BleThermometer.run(1000);
        assertEquals(25, th.tempHistory.size());
        assertEquals(history.getString(R.string.history_btn_clear_unknown), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
