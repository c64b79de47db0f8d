/*
 * Drives the sensor settings screen end to end against a BleThermometer, using helpers from
 * BleJobBase to save a sensor, open the home screen, pick its card and follow the activity it
 * starts. The first test walks one settings screen through several steps and checks the
 * thermometer's own fields after each one: it reads the sensor, writes two calibration offsets,
 * picks an interval on a separate picker screen and resets the sensor's history. The second test
 * checks that a connection retry pending on the settings screen does not go through once that
 * screen is destroyed. Each call to BleThermometer.run sits between an action and the assertions
 * on its result.
 */
package com.valbenia.engbird.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.valbenia.engbird.R;
import com.valbenia.engbird.module.device.DeviceSettingsActivity;
import com.valbenia.engbird.module.home.HomeActivity;
import com.valbenia.standin.BleThermometer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class BleSettingsJobTest extends BleJobBase {

    @Test
    public void settingsWriteCalibrationAndIntervalToTheSensorAndResetItsHistory() {
        saveSensor(MAC, "Cellar", 100);
        BleThermometer th = new BleThermometer("sps", MAC);
        // A temperature of 22 plus the 1.5 offset written below is why the live reading later
        // shows 23.50℃, and the history entries give the reset step something to clear.
        th.temp = 22f;
        th.tempHistory.add(20f);
        th.humHistory.add(50f);
        HomeActivity home = home();
        card(home, 0).findViewById(R.id.btn_settings).performClick();
        Activity settings = next(home);
        BleThermometer.run(2000);
        assertEquals(settings.getString(R.string.device_settings_readed_status), text(settings.getWindow().getDecorView(), R.id.text_status));
        assertEquals("1.3.0", text(settings.getWindow().getDecorView(), R.id.text_version_value));
        assertEquals("22.00\u2103", text(settings.getWindow().getDecorView(), R.id.text_value_realtime_temp));

        EditText temp = settings.findViewById(R.id.text_input_calibration_temp);
        temp.setText("1.5");
        temp.onEditorAction(EditorInfo.IME_ACTION_DONE);
        EditText hum = settings.findViewById(R.id.text_input_calibration_hum);
        hum.setText("-2.25");
        hum.onEditorAction(EditorInfo.IME_ACTION_DONE);
        BleThermometer.run(500);
        assertEquals(1.5f, th.calibration(1), 0.001f);
        assertEquals(-2.25f, th.calibration(5), 0.001f);
        // The live value now includes the offset: 22 + 1.5 = 23.50.
        assertEquals("23.50\u2103", text(settings.getWindow().getDecorView(), R.id.text_value_realtime_temp));

        settings.findViewById(R.id.row_item_interval).performClick();
        // Changing the interval first needs the confirmation dialog's positive button, which then
        // starts the picker screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity interval = next(settings);
        card(interval, 4).findViewById(R.id.view_interval_setting_row).performClick();
        // Robolectric does not pass the picker's result back by itself, so the test hands its
        // intent, result code and result data to the settings screen.
        shadowOf(settings).receiveResult(interval.getIntent(), shadowOf(interval).getResultCode(), shadowOf(interval).getResultIntent());
        BleThermometer.run(500);
        assertEquals(300, th.interval());
        // Writing the interval must leave the calibration already on the sensor unchanged.
        assertEquals(1.5f, th.calibration(1), 0.001f);

        settings.findViewById(R.id.button_reset_history).performClick();
        // The reset is only sent after the dialog's confirm area is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.close_account_confirm_layout).performClick();
        BleThermometer.run(500);
        assertTrue(th.tempHistory.isEmpty() && th.humHistory.isEmpty());
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), settings.getString(R.string.device_setting_reset_successful)));
    }

    @Test
    public void leavingSettingsDuringTheRetryPauseOpensNoConnectionAfterwards() {
        saveSensor(MAC, "Cellar", 100);
        BleThermometer th = new BleThermometer("sps", MAC);
        // With a signal of -90 the first attempt does not connect, so the screen shows its
        // retrying status.
        th.rssi = -90;
        HomeActivity home = home();
        card(home, 0).findViewById(R.id.btn_settings).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<DeviceSettingsActivity> settings = Robolectric.buildActivity(DeviceSettingsActivity.class, intent).setup();
        BleThermometer.run(500);
        assertEquals(settings.get().getString(R.string.device_history_retrying), text(settings.get().getWindow().getDecorView(), R.id.text_status));
        // The screen is torn down while the retry is still pending, and raising the signal
        // afterwards gives any leftover retry the chance to connect.
        settings.pause().stop().destroy();
        th.rssi = -60;
        BleThermometer.run(4000);
        // None of the GATT connections the device handed out may be left connected.
        for (BluetoothGatt gatt : shadowOf(th.device).getBluetoothGatts()) assertFalse(shadowOf(gatt).isConnected());
    }
}
