/*
 * Exercises the home screen's sensor list with BleThermometer devices advertising fixed values. It
 * covers card order and content, the latest reading written to SimpleDB, the out-of-range alarm
 * dialog and sound, deletion of a sensor with its history, and the wake lock across lifecycle
 * steps. Sensors come from saveSensor and screens from home(), both in BleJobBase.
 */
package com.valbenia.engbird.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.view.View;

import com.valbenia.engbird.R;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.module.home.HomeActivity;
import com.valbenia.standin.BleThermometer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

public class BleHomeJobTest extends BleJobBase {
    /**
     * A second address for tests with two sensors; unlike MAC it is the same in every test.
     */
    static final String MAC2 = "A4:C1:38:00:00:02";

    @Test
    public void homeListsSensorsInCreationOrderWithLiveReadings() {
        // time_created 200 and 100: the Garage card comes first, so the list runs in ascending
        // creation time.
        saveSensor(MAC, "Cellar", 200);
        saveSensor(MAC2, "Garage", 100);
        BleThermometer cellar = new BleThermometer("sps", MAC);
        cellar.temp = 21.25f;
        cellar.hum = 55.5f;
        BleThermometer garage = new BleThermometer("tps", MAC2);
        garage.temp = -3.5f;

        HomeActivity home = home();
        assertEquals("Garage", text(card(home, 0), R.id.text_place));
        assertEquals("-3.50\u2103", text(card(home, 0), R.id.text_temp));
        // Garage sets no humidity, and its card hides the humidity row.
        assertEquals(View.GONE, card(home, 0).findViewById(R.id.layout_content_hum).getVisibility());
        assertEquals("Cellar", text(card(home, 1), R.id.text_place));
        assertEquals("21.25\u2103", text(card(home, 1), R.id.text_temp));
        assertEquals("55.50%", text(card(home, 1), R.id.text_hum));
        // The latest temperature is also written to the device record under valueTemp.
        assertEquals(21.25f, (float) SimpleDB.getDevice(MAC).get("valueTemp"), 0.001f);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aValueOutOfRangeRaisesTheAlertOncePerVisit() {
        Map<String, Object> d = saveSensor(MAC, "Cellar", 100);
        // 31 °C is above the saved maximum of 28, and alert_me_temp is set for this sensor.
        d.put("alert_me_temp", true);
        SimpleDB.saveDevice(MAC, d);
        BleThermometer th = new BleThermometer("sps", MAC);
        th.temp = 31f;
        // Every source gets empty media info so the alarm sound can be prepared, and each
        // MediaPlayer created is collected so its state can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ArrayList<ShadowMediaPlayer> alarms = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> alarms.add(shadow));

        home();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(ShadowMediaPlayer.State.STARTED, alarms.get(0).getState());
        BleThermometer.run(3000);
        // After 3000 ms more of out-of-range readings, still only one dialog has been shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BleThermometer.run(100);
        // Confirming ends the alarm player, and no second player was created.
        assertEquals(ShadowMediaPlayer.State.END, alarms.get(0).getState());
        assertEquals(1, alarms.size());
    }

    @Test
    public void deleteRemovesTheSensorAndItsHistory() {
        saveSensor(MAC, "Cellar", 100);
        Map<String, Object> s = new HashMap<>();
        s.put("dateline", 1000L);
        s.put("value", 20f);
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        list.add(s);
        SimpleDB.saveDeviceHistoryDataOfTemp(MAC, list);
        SimpleDB.saveDeviceHistoryDataOfHum(MAC, list);
        new BleThermometer("sps", MAC);

        HomeActivity home = home();
        card(home, 0).findViewById(R.id.btn_delete).performClick();
        // Confirms in the delete dialog; 500 ms let the removal finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.close_account_confirm_layout).performClick();
        BleThermometer.run(500);
        assertFalse(SimpleDB.isExistMacAddr(MAC));
        assertTrue(SimpleDB.getDeviceHistoryDataOfTemp(MAC).isEmpty());
        assertTrue(SimpleDB.getDeviceHistoryDataOfHum(MAC).isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_no_sensor).getVisibility());
    }

    @Test
    public void theScreenIsKeptOnOnlyWhileHomeIsShown() {
        // setup() runs create, start and resume, after which the latest wake lock must be held.
        // Each later step checks the lock is released when home stops and held again when home
        // comes back.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        c.pause().stop();
        assertFalse(lock.isHeld());
        c.restart().resume();
        assertTrue(lock.isHeld());
        c.pause().stop().destroy();
        assertFalse(lock.isHeld());
    }
}
