/*
 * Exercises SimpleDB's per-sensor stores, AppTools' migration of the older single "storage" file
 * and the saved temperature unit, all on a Robolectric application. Every test starts from
 * MainApplication.init on that application, so the stores and preferences it reads are the ones it
 * writes. The migration test follows the converted data into HistoryActivity to check that a
 * sample without a time still opens there.
 */
package com.valbenia.engbird.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;
import com.valbenia.engbird.module.history.HistoryActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleDBStoreTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every store and preference call below needs this done first.
        MainApplication.init(context);
    }

    @Test
    public void devicesAreSavedListedAndDeleted() {
        Map<String, Object> dev = new HashMap<>();
        dev.put("placeName", "Cellar");
        // The value is stored as a Long and must come back as a Long, because assertEquals
        // compares boxed values.
        dev.put("time_created", 1700000000L);
        SimpleDB.saveDevice("AA:01", dev);
        SimpleDB.saveDevice("AA:02", new HashMap<>());

        assertEquals("Cellar", SimpleDB.getDevice("AA:01").get("placeName"));
        assertEquals(1700000000L, SimpleDB.getDevice("AA:01").get("time_created"));
        assertTrue(SimpleDB.isExistMacAddr("AA:01"));
        ArrayList<String> macs = SimpleDB.getAllMacAddress();
        // The listing order is not asserted, so the list is sorted before comparing.
        Collections.sort(macs);
        assertEquals(java.util.Arrays.asList("AA:01", "AA:02"), macs);

        SimpleDB.deleteDevice("AA:01");
        assertFalse(SimpleDB.isExistMacAddr("AA:01"));
        // A deleted or unknown address gives an empty map rather than null.
        assertTrue(SimpleDB.getDevice("AA:01").isEmpty());
        assertEquals(java.util.Arrays.asList("AA:02"), SimpleDB.getAllMacAddress());
    }

    @Test
    public void historyAndMarksRoundTripPerStore() {
        ArrayList<Map<String, Object>> temps = new ArrayList<>();
        Map<String, Object> sample = new HashMap<>();
        sample.put("value", 21.5f);
        sample.put("dateline", 1000L);
        temps.add(sample);
        SimpleDB.saveDeviceHistoryDataOfTemp("AA:01", temps);
        assertEquals(temps, SimpleDB.getDeviceHistoryDataOfTemp("AA:01"));
        // Temperature and humidity histories are stored apart, so saving one leaves the other
        // empty.
        assertTrue(SimpleDB.getDeviceHistoryDataOfHum("AA:01").isEmpty());

        SimpleDB.saveDeviceHistoryDataOfHum("AA:01", temps);
        // Deleting the temperature history must not touch the humidity history saved just before
        // it.
        SimpleDB.delDeviceHistoryDataOfTemp("AA:01");
        assertTrue(SimpleDB.getDeviceHistoryDataOfTemp("AA:01").isEmpty());
        assertEquals(1, SimpleDB.getDeviceHistoryDataOfHum("AA:01").size());

        Map<String, String> marks = new HashMap<>();
        marks.put("1000", "door open");
        SimpleDB.saveDeviceHistoryMarkData("AA:01", marks);
        assertEquals(marks, SimpleDB.getDeviceHistoryMarkData("AA:01"));
        // Marks are kept per address, so another address reads an empty map.
        assertTrue(SimpleDB.getDeviceHistoryMarkData("AA:02").isEmpty());
    }

    @Test
    public void oldStorageFileIsMigrated() throws Exception {
        File old = new File(context.getFilesDir(), "storage");
        try (FileWriter w = new FileWriter(old)) {
            // Old-format data with unit "f" and one sensor that has alert flags, limits and a raw
            // history. The second history entry has no humidity and no time.
            w.write("{\"unit\":\"f\",\"peripherals\":{\"AA:03\":{\"name\":\"Attic\","
                    + "\"tempAlert\":true,\"tempNotice\":false,\"tempMin\":10,\"tempMax\":30,"
                    + "\"humAlert\":false,\"humNotice\":false,\"humMin\":20,\"humMax\":80,\"noHum\":true,"
                    + "\"history\":{\"raw\":[{\"temp\":21.5,\"hum\":40,\"time\":\"2020-01-02 03:04:05\"},"
                    + "{\"temp\":22}]}}}}");
        }
        new AppTools().checkOldDataThenConvertToNewData();

        // The old file is removed once it has been converted.
        assertFalse(old.exists());
        assertEquals("F", MainApplication.getIntance().getTempUnit());
        Map<String, Object> dev = SimpleDB.getDevice("AA:03");
        assertEquals("Attic", dev.get("placeName"));
        // Old numeric limits come back as Double, hence 30.0 rather than 30.
        assertEquals(30.0, dev.get("suitable_temperature_max"));
        assertEquals(true, dev.get("alert_me_temp"));
        // The old noHum flag maps onto onlyTemp.
        assertEquals(true, dev.get("onlyTemp"));
        ArrayList<Map<String, Object>> temps = SimpleDB.getDeviceHistoryDataOfTemp("AA:03");
        assertEquals(2, temps.size());
        assertEquals(21.5f, temps.get(0).get("value"));
        // The entry without a time is kept, but it has no dateline.
        assertFalse(temps.get(1).containsKey("dateline"));
        // The dateline is the old text time parsed in the default time zone and given in seconds.
        // The last-seen preference holds the same instant in milliseconds, as a string.
        long t = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-02 03:04:05").getTime() / 1000L;
        assertEquals(t, SimpleDB.getDeviceHistoryDataOfHum("AA:03").get(0).get("dateline"));
        assertEquals(String.valueOf(t * 1000L), SimpleSharedPreferences.getString("history_last_seen", ""));

        // The history of the migrated sensor opens over its reading without a time.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
                new Intent().putExtra("macAddr", "AA:03").putExtra("onlyTemp", true)).setup().get();
        // Both temperature samples are counted, including the one with no time.
        assertEquals("* 2 samples saved", ((TextView) history.findViewById(R.id.text_summary_1)).getText().toString());
    }

    @Test
    public void anEmptyOldStorageFileIsDroppedWithoutACrash() throws Exception {
        File old = new File(context.getFilesDir(), "storage");
        // A zero-length old file must be handled without throwing.
        assertTrue(old.createNewFile());
        new AppTools().checkOldDataThenConvertToNewData();
        assertFalse(old.exists());
        // Nothing is imported from it.
        assertTrue(SimpleDB.getAllMacAddress().isEmpty());
    }

    @Test
    public void temperatureUnitIsKeptAcrossStarts() {
        // "C" is the unit before any unit has been saved.
        assertEquals("C", MainApplication.getIntance().getTempUnit());
        MainApplication.getIntance().saveTempUnit("F");
        // Running init again reads the unit back from storage, as a fresh start would.
        MainApplication.init(context);
        assertEquals("F", MainApplication.getIntance().getTempUnit());
    }
}
