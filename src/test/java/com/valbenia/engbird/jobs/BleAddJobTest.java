/*
 * Drives DeviceAddActivity through scanning, choosing a sensor and saving it. Each test creates
 * its BleThermometer devices before scan so they are present when scanning starts. It then runs
 * BleThermometer for a span of milliseconds so the scan, link and read steps can proceed. Outcomes
 * are read from SimpleDB and from the latest alert dialog's message.
 */
package com.valbenia.engbird.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.valbenia.engbird.R;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.module.device.DeviceAddActivity;
import com.valbenia.standin.BleThermometer;

import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class BleAddJobTest extends BleJobBase {
    /**
     * Two addresses that no test saves beforehand; MAC is the one already saved in the first test.
     */
    static final String WEAK = "A4:C1:38:00:00:02", STRONG = "A4:C1:38:00:00:03";

    /**
     * Confirms the dialog that opens with the screen, then runs BleThermometer for 5500 ms before
     * handing the screen back.
     */
    private DeviceAddActivity scan() {
        DeviceAddActivity add = open(DeviceAddActivity.class, new Intent());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BleThermometer.run(5500);
        return add;
    }

    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown yet.
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    @Test
    public void doneSavesTheStrongestUnsavedSensorWithTheChosenPlace() {
        // MAC is already saved, so although it is strongest at -40 it is expected to be skipped;
        // of the unsaved two, STRONG at -55 beats WEAK at -75.
        saveSensor(MAC, "Cellar", 100);
        new BleThermometer("sps", MAC).rssi = -40;
        new BleThermometer("sps", WEAK).rssi = -75;
        BleThermometer strong = new BleThermometer("tps", STRONG);
        strong.rssi = -55;
        strong.temp = 19.5f;

        DeviceAddActivity add = scan();
        assertEquals(View.VISIBLE, add.findViewById(R.id.layout_device_setting).getVisibility());
        assertEquals(STRONG, text(add.getWindow().getDecorView(), R.id.text_mac_addr));
        // Place card 2 is expected to give "Child", with a suitable range of 18 to 22 ℃ shown
        // before saving.
        card(add, 2).findViewById(R.id.view_device_place).performClick();
        assertEquals("18\u2103 - 22\u2103", text(add.getWindow().getDecorView(), R.id.text_value_suitable_temperature));
        add.findViewById(R.id.action_button_done).performClick();

        Map<String, Object> saved = SimpleDB.getDevice(STRONG);
        assertEquals("Child", saved.get("placeName"));
        assertEquals(22, saved.get("suitable_temperature_max"));
        assertEquals(true, saved.get("onlyTemp"));
        assertEquals(19.5f, (float) saved.get("valueTemp"), 0.001f);
        // Only the chosen sensor is stored, and saving closes the screen.
        assertFalse(SimpleDB.isExistMacAddr(WEAK));
        assertTrue(add.isFinishing());
    }

    @Test
    public void aSensorAskingForAReadIsSavedOnlyAfterTheGattRead() {
        // A sensor asking for a read is not saved on Done; only after a further 3000 ms is it
        // stored and the success message shown.
        new BleThermometer("sps", STRONG).askRead = true;
        DeviceAddActivity add = scan();
        add.findViewById(R.id.action_button_done).performClick();
        assertFalse(SimpleDB.isExistMacAddr(STRONG));
        BleThermometer.run(3000);
        assertTrue(SimpleDB.isExistMacAddr(STRONG));
        assertEquals(add.getString(R.string.device_add_success), dialogMessage());
    }

    @Test
    public void aSensorGoneBeforeTheReadIsNotFoundAndNotSaved() {
        BleThermometer th = new BleThermometer("sps", STRONG);
        th.askRead = true;
        DeviceAddActivity add = scan();
        // Switched off after the scan found it, so the read after Done gets nothing; 11000 ms
        // later it is still unsaved and the not-found message shows.
        th.on = false;
        add.findViewById(R.id.action_button_done).performClick();
        BleThermometer.run(11000);
        assertFalse(SimpleDB.isExistMacAddr(STRONG));
        assertEquals(add.getString(R.string.device_settings_notfound_status), dialogMessage());
    }

    @Test
    public void aSensorDroppingTheLinkBeforeTheReadIsNotSaved() {
        BleThermometer th = new BleThermometer("sps", STRONG);
        th.askRead = true;
        DeviceAddActivity add = scan();
        add.findViewById(R.id.action_button_done).performClick();
        BleThermometer.run(100);
        // The link drops with status 8 100 ms after Done, before any read, so the screen must
        // report failure and save nothing.
        shadowOf(th.device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        BleThermometer.run(1000);
        assertFalse(SimpleDB.isExistMacAddr(STRONG));
        assertEquals(add.getString(R.string.device_add_fail), dialogMessage());
    }

    @Test
    public void leavingWhileStillScanningStopsTheScan() {
        ActivityController<DeviceAddActivity> c = Robolectric.buildActivity(DeviceAddActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaves at 2000 ms, earlier than the 5500 ms the other tests wait, and runs the full
        // pause, stop and destroy; 6000 ms later no LE scan callback may remain with the adapter.
        BleThermometer.run(2000);
        c.get().onBackPressed();
        c.pause().stop().destroy();
        BleThermometer.run(6000);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
