/*
 * Opens each main screen of the app in Robolectric over a stored sensor, then checks the values it
 * shows, the activities its buttons start and the dialogs they raise. The setup grants
 * permissions, declares the Bluetooth LE feature and enables the default adapter, so the screens
 * see Bluetooth as present and switched on. Screens are opened through open, which keeps every
 * controller so that tearDown can destroy them after the test. The home and history tests also
 * render the whole window to PNG files under target/ble-screens.
 */
package com.valbenia.engbird.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.module.device.DeviceAddActivity;
import com.valbenia.engbird.module.device.DeviceSettingsActivity;
import com.valbenia.engbird.module.device.DeviceSettingsIntervalActivity;
import com.valbenia.engbird.module.device.DeviceSettingsNameActivity;
import com.valbenia.engbird.module.history.HistoryActivity;
import com.valbenia.engbird.module.history.HistoryExportActivity;
import com.valbenia.engbird.module.history.HistoryLogActivity;
import com.valbenia.engbird.module.home.HomeActivity;
import com.valbenia.engbird.module.settings.SettingHelpActivity;
import com.valbenia.engbird.module.settings.SettingsActivity;
import com.valbenia.engbird.module.settings.SettingsLanguageActivity;
import com.valbenia.inkbirdhistogram2020.ViewHistogram;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Native graphics mode makes draw calls produce real pixels for snap. The fixed 360x760 dp xhdpi
 * screen keeps layout sizes, and with them the chart's scroll and the snapshots, the same from run
 * to run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class BleScreensTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Holds the controllers of every screen opened in a test, for tearDown to destroy.
     */
    private final ArrayList<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.init(app);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH",
                "android.permission.BLUETOOTH_ADMIN", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            // pause, stop and destroy follow the real lifecycle order, so each screen can release
            // what it started before the next test runs.
            c.pause().stop().destroy();
        }
    }

    /**
     * Builds an explicit intent to the class that carries the given extras. setup then takes the
     * activity through create, start and resume until it is visible. Finally the main looper is
     * idled so that work the screen posted has run before any assertion.
     */
    private <T extends Activity> T open(Class<T> c, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), c).putExtras(extras);
        ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
        opened.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * The address and temperature-only flag passed to the screens that show one sensor.
     */
    private static Intent mac() {
        return new Intent().putExtra("macAddr", MAC).putExtra("onlyTemp", true);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Saves one sensor under MAC with a name, latest readings, battery level and a temperature
     * range of 18 to 28. lastSeen is written as history_last_seen, which the history test sets to
     * the day it fills.
     */
    private static void storeSensor(long lastSeen) {
        Map<String, Object> d = new HashMap<>();
        d.put("macAddr", MAC);
        d.put("placeName", "Indoor");
        d.put("time_created", 1L);
        d.put("onlyTemp", false);
        d.put("valueTemp", 23.5f);
        d.put("valueHum", 45.25f);
        d.put("value_battery", 80);
        d.put("suitable_temperature_min", 18);
        d.put("suitable_temperature_max", 28);
        d.put("history_last_seen", lastSeen);
        SimpleDB.saveDevice(MAC, d);
    }

    /**
     * Renders the decor view into an ARGB bitmap the size of the window and writes it as a
     * full-quality PNG named after the screen. The view must already be laid out, because
     * createBitmap rejects a zero width or height.
     */
    private static void snap(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // A first frame lets the chart scroll to its newest samples, as it does on a device
        v.draw(new Canvas(b));
        v.draw(new Canvas(b));
        new File("target/ble-screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/ble-screens/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void homeWithoutSensorsShowsTheNoSensorPanel() {
        // With nothing stored, the no-sensor panel is shown and its add button starts
        // DeviceAddActivity.
        HomeActivity home = open(HomeActivity.class, new Intent());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_no_sensor).getVisibility());
        home.findViewById(R.id.no_sensor_btn_add_device).performClick();
        assertEquals(DeviceAddActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeShowsAStoredSensorCard() throws Exception {
        storeSensor(0);
        HomeActivity home = open(HomeActivity.class, new Intent());
        assertEquals(View.GONE, home.findViewById(R.id.layout_no_sensor).getVisibility());
        assertEquals("Indoor", text(home, R.id.text_place));
        // 23.5f and 45.25f are shown with two decimals, and the temperature carries the Celsius
        // sign of the default unit.
        assertEquals("23.50\u2103", text(home, R.id.text_temp));
        assertEquals("45.25%", text(home, R.id.text_hum));
        snap(home, "home");
        home.findViewById(R.id.btn_delete).performClick();
        // Delete first asks for confirmation in a dialog instead of removing the card at once.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.close_account_confirm_layout).isShown());
    }

    @Test
    public void historyWithStoredSamplesDrawsChartStatisticsAndHistogram() throws Exception {
        Calendar day = Calendar.getInstance();
        // Sets local midnight of one day. Calendar.set keeps the milliseconds of now, but the
        // division to seconds drops them.
        day.set(2024, Calendar.MARCH, 10, 0, 0, 0);
        long begin = day.getTimeInMillis() / 1000;
        // Last seen at noon of that same day, in milliseconds, so the history screen opens on that
        // day.
        storeSensor(begin * 1000 + 12 * 3600_000L);
        ArrayList<Map<String, Object>> temp = new ArrayList<>();
        // 48 half-hourly samples fill the day. The cycle gives thirty 20s (i % 5 of 0, 1 or 2),
        // nine 25s (i % 5 == 3) and nine 30s (i % 5 == 4).
        float[] cycle = {20, 20, 20, 25, 30};
        for (int i = 0; i < 48; i++) {
            Map<String, Object> s = new HashMap<>();
            s.put("dateline", begin + i * 1800L);
            s.put("value", cycle[i % 5]);
            temp.add(s);
        }
        SimpleDB.saveDeviceHistoryDataOfTemp(MAC, temp);

        HistoryActivity history = open(HistoryActivity.class, mac());
        assertEquals(View.VISIBLE, history.findViewById(R.id.view_history_chart).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.view_history_chart_nodata).getVisibility());
        assertEquals("2024-03-10", text(history, R.id.text_select));
        View stat = history.findViewById(R.id.view_history_stat);
        // The average is (30·20 + 9·25 + 9·30) / 48 = 1095 / 48 = 22.8125, shown as 22.81. The max
        // of 30 and the min of 20 fill the other two cells.
        assertEquals("22.81", ((TextView) stat.findViewById(R.id.ItemLeft).findViewById(R.id.text_value)).getText().toString());
        assertEquals("30.00", ((TextView) stat.findViewById(R.id.ItemCenter).findViewById(R.id.text_value)).getText().toString());
        assertEquals("20.00", ((TextView) stat.findViewById(R.id.ItemRight).findViewById(R.id.text_value)).getText().toString());
        // The thirty 20s fall in the first of the ten bins, the nine 25s in the sixth and the nine
        // 30s in the last.
        assertArrayEquals(new int[]{30, 0, 0, 0, 0, 9, 0, 0, 0, 9}, ((ViewHistogram) history.findViewById(R.id.view_history_histogram)).counts);
        assertEquals("* 48 samples saved", text(history, R.id.text_summary_1));
        // The drawing inside snap is what moves the chart line's scroll.
        snap(history, "history");
        // the line's first draw scrolled the chart to the newest samples
        assertTrue(((ViewGroup) history.findViewById(R.id.view_history_chart)).getChildAt(1).getScrollX() > 0);

        // The previous day holds no samples, so the no-data view replaces the chart.
        history.findViewById(R.id.btn_arrow_left).performClick();
        assertEquals(View.VISIBLE, history.findViewById(R.id.view_history_chart_nodata).getVisibility());
        // Tapping the date opens the calendar dialog.
        history.findViewById(R.id.text_select).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.view_calendar).isShown());
    }

    @Test
    public void logAndExportScreensOpenOnTheStoredDay() {
        storeSensor(0);
        Map<String, Object> s = new HashMap<>();
        // One minute before now, so the sample falls on the current day, which the log and export
        // screens open on.
        s.put("dateline", System.currentTimeMillis() / 1000 - 60);
        s.put("value", 21.5f);
        ArrayList<Map<String, Object>> temp = new ArrayList<>();
        temp.add(s);
        SimpleDB.saveDeviceHistoryDataOfTemp(MAC, temp);

        HistoryLogActivity log = open(HistoryLogActivity.class, mac());
        RecyclerView rows = log.findViewById(R.id.recyclerView);
        // The single stored sample gives one row, with its value shown to two decimals.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("21.50", text(log, R.id.text_temp));
        log.findViewById(R.id.action_button_export).performClick();
        assertEquals(HistoryExportActivity.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());

        HistoryExportActivity export = open(HistoryExportActivity.class, mac());
        assertTrue(export.findViewById(R.id.view_calendar_switch_from).findViewById(R.id.text_select).isShown());
        assertTrue(export.findViewById(R.id.button_confirm).isShown());
    }

    @Test
    public void deviceScreensOpenWithTheirViews() {
        storeSensor(0);
        DeviceSettingsActivity settings = open(DeviceSettingsActivity.class, mac());
        assertEquals("Indoor", text(settings, R.id.text_name_value));
        // No interval is stored for this sensor, and the screen shows 2 min.
        assertEquals("2 min", text(settings, R.id.text_interval_value));
        // Min and max come from the stored 18 and 28, with the Celsius sign.
        assertEquals("Min:18\u2103", text(settings, R.id.text_seek_min_value_temp));
        assertEquals("Max:28\u2103", text(settings, R.id.text_seek_max_value_temp));

        DeviceSettingsNameActivity name = open(DeviceSettingsNameActivity.class, new Intent().putExtra("name", "Cellar"));
        assertEquals("Cellar", text(name, R.id.editText));

        // When 60 seconds is passed in, the picker lists seven rows and ticks the row at index 2
        // but not the one after it.
        DeviceSettingsIntervalActivity interval = open(DeviceSettingsIntervalActivity.class, new Intent().putExtra("seconds", 60));
        RecyclerView rows = interval.findViewById(R.id.recyclerView);
        assertEquals(7, rows.getChildCount());
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.ic_check).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(3).findViewById(R.id.ic_check).getVisibility());

        // Opening the add screen raises the discovery dialog at once.
        open(DeviceAddActivity.class, new Intent());
        AlertDialog discovery = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_message_add_device),
                shadowOf(discovery).getMessage().toString());
    }

    @Test
    public void appSettingsScreensOpenWithTheirViews() {
        SettingsActivity settings = open(SettingsActivity.class, new Intent());
        // Celsius is selected when no unit has been saved.
        assertTrue(((RadioButton) settings.findViewById(R.id.segmented_c)).isChecked());
        assertEquals("English", text(settings, R.id.text_language_value));

        SettingsLanguageActivity language = open(SettingsLanguageActivity.class, new Intent());
        // The language list holds nine entries.
        assertEquals(9, ((RecyclerView) language.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        SettingHelpActivity help = open(SettingHelpActivity.class, new Intent());
        assertTrue(help.findViewById(R.id.webview).isShown());
        assertTrue(help.findViewById(R.id.action_button_mail).isShown());
    }
}
