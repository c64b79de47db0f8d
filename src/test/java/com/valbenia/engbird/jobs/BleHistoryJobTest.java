/*
 * Checks the history screen against a BleThermometer that holds a preset temperature and humidity
 * log. The history helpers save a sensor, fill its log, open home, tap the card's diagram button
 * and wait for the read to finish. The tests then compare SimpleDB's stored samples, the status
 * line and the statistics row with that log. A second group opens HistoryActivity straight from a
 * stored sensor. Those tests drive the date label, the range buttons and the calendar dialog,
 * switching the default time zone inside try/finally for the summer time cases.
 */
package com.valbenia.engbird.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.engbird.R;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.module.history.HistoryActivity;
import com.valbenia.engbird.module.history.view.ViewCalendar;
import com.valbenia.engbird.module.home.HomeActivity;
import com.valbenia.standin.BleThermometer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

public class BleHistoryJobTest extends BleJobBase {
    /**
     * Set by history(), so a test can read the sensor's log back or change its signal strength
     * after the first read.
     */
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
        // There are always 25 humidity samples, 60 down to 36. Temperatures run 20, 20.5 and so on
        // up to 20 + 24 × 0.5 = 32, but only for indexes below temps, so temps 0 gives a log with
        // humidity only.
        for (int i = 0; i < 25; i++) {
            if (i < temps) th.tempHistory.add(20 + i * 0.5f);
            th.humHistory.add(60f - i);
        }
        HomeActivity home = home();
        card(home, 0).findViewById(R.id.btn_diagram).performClick();
        Activity history = next(home);
        // 8000 ms pass so the connection and the whole read can finish before the caller inspects
        // the screen.
        BleThermometer.run(8000);
        return history;
    }

    /**
     * Reads the value text of one statistics cell. By the numbers below, ItemLeft holds the mean,
     * ItemCenter the maximum and ItemRight the minimum: temperatures 20 to 32 give 26 and 32, and
     * humidity 60 to 36 gives 60 and 36.
     */
    private static String stat(Activity a, int item) {
        return text(a.findViewById(R.id.view_history_stat).findViewById(item), R.id.text_value);
    }

    @Test
    public void historyIsReadFromTheSensorIntoTheStoreAndDrawn() {
        Activity history = history(false, -60);
        ArrayList<Map<String, Object>> temp = SimpleDB.getDeviceHistoryDataOfTemp(MAC);
        assertEquals(25, temp.size());
        assertEquals(32f, (float) temp.get(24).get("value"), 0.001f);
        // Consecutive datelines differ by the 10 s interval set on the sensor, in seconds.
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
        // At rssi -90 the weak-signal notice shows and nothing is stored. Once rssi is -60, 9000
        // ms are enough for a retried read to store all 25 samples and hide the notice.
        th.rssi = -60;
        BleThermometer.run(9000);
        assertEquals(25, SimpleDB.getDeviceHistoryDataOfTemp(MAC).size());
        assertEquals(View.GONE, history.findViewById(R.id.text_status_rssi_weak).getVisibility());
    }

    @Test
    public void aContentCrcErrorShowsTheErrorStatusAndStoresNothing() {
        // With badCrc set, the status line shows the data-error text and SimpleDB keeps no
        // samples.
        Activity history = history(true, -60);
        assertEquals(history.getString(R.string.device_settings_data_error_try_angin), text(history.getWindow().getDecorView(), R.id.text_status));
        assertTrue(SimpleDB.getDeviceHistoryDataOfTemp(MAC).isEmpty());
    }

    @Test
    public void clearingTheHistoryClearsTheSensorAndTheStore() {
        Activity history = history(false, -60);
        history.findViewById(R.id.button_clear_all_history).performClick();
        // 100 ms let the confirmation dialog appear before its positive button is pressed; the
        // later 3000 ms let the clear reach the sensor.
        BleThermometer.run(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BleThermometer.run(3000);
        assertTrue(th.tempHistory.isEmpty() && th.humHistory.isEmpty());
        assertTrue(SimpleDB.getDeviceHistoryDataOfTemp(MAC).isEmpty() && SimpleDB.getDeviceHistoryDataOfHum(MAC).isEmpty());
        // The latest alert is a new dialog reporting the result, not the confirmation pressed
        // earlier.
        assertEquals(history.getString(R.string.history_btn_clear_all_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void humidityIsReadWhenTheSensorHoldsNoTemperature() {
        history(false, -60, 0);
        ArrayList<Map<String, Object>> hum = SimpleDB.getDeviceHistoryDataOfHum(MAC);
        assertEquals(25, hum.size());
        assertEquals(36f, (float) hum.get(24).get("value"), 0.001f);
        // Datelines are seconds, and the newest humidity sample must lie within 60 s of now even
        // when no temperature was read.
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
        // The last GATT the device shadow opened is the link of the clear in progress.
        List<BluetoothGatt> links = shadowOf(th.device).getBluetoothGatts();
        BluetoothGatt link = links.get(links.size() - 1);
        // Reports a disconnect through the app's own callback before the delayed write. The sensor
        // then keeps all 25 samples and the result dialog shows the unknown-outcome text.
        Shadow.<ShadowBluetoothGatt>extract(link).getGattCallback().onConnectionStateChange(link, 8, BluetoothProfile.STATE_DISCONNECTED);
        BleThermometer.run(1000);
        assertEquals(25, th.tempHistory.size());
        assertEquals(history.getString(R.string.history_btn_clear_unknown), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The history of a stored sensor last read at lastSeen (0: never), with no sensor near. */
    private Activity storedHistory(long lastSeen) {
        Map<String, Object> d = saveSensor(MAC, "Cellar", 100);
        // Only a positive lastSeen is written back as history_last_seen; with 0 the record stays
        // as saveSensor left it.
        if (lastSeen > 0) {
            d.put("history_last_seen", lastSeen);
            SimpleDB.saveDevice(MAC, d);
        }
        return open(HistoryActivity.class, new Intent().putExtra("macAddr", MAC));
    }

    /** Opens the calendar from the date label. */
    private static ViewCalendar calendar(Activity history) {
        history.findViewById(R.id.text_select).performClick();
        BleThermometer.run(100);
        return ShadowDialog.getLatestDialog().findViewById(R.id.view_calendar);
    }

    /** The day numbers the calendar shows, or only those ticked, in grid order. */
    private static String days(ViewCalendar calendar, boolean tickedOnly) {
        // Only the cells the RecyclerView has attached are walked, so days scrolled out of view
        // are missed. Cells with hidden number text, such as the blanks before the 1st, are
        // skipped. With tickedOnly a cell also needs its tick image visible. Numbers are joined
        // with single spaces.
        RecyclerView grid = calendar.findViewById(R.id.recyclerView);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (cell.findViewById(R.id.textView).getVisibility() == View.VISIBLE
                    && (!tickedOnly || cell.findViewById(R.id.imageView).getVisibility() == View.VISIBLE)) {
                s.append(s.length() > 0 ? " " : "").append(text(cell, R.id.textView));
            }
        }
        return s.toString();
    }

    @Test
    public void aWeekTappedInTheCalendarIsTickedFromItsSundayAcrossASummerTimeEnd() {
        TimeZone zone = TimeZone.getDefault();
        // Tehran left summer time at the end of Tuesday 21 September 2021
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        try {
            Activity history = storedHistory(0);
            history.findViewById(R.id.btn_range_week).performClick();
            ViewCalendar calendar = calendar(history);
            Calendar sunday = Calendar.getInstance();
            // Calendar.SUNDAY is 1, so adding 1 - DAY_OF_WEEK moves back to this week's Sunday;
            // from a Wednesday (4) that is -3 days.
            sunday.add(Calendar.DAY_OF_MONTH, 1 - sunday.get(Calendar.DAY_OF_WEEK));
            // Months from the Sunday's month back to September 2021, clicked back one at a time.
            // From March 2024 that is 3 × 12 + 2 - 8 = 30 clicks.
            for (int m = (sunday.get(Calendar.YEAR) - 2021) * 12 + sunday.get(Calendar.MONTH) - Calendar.SEPTEMBER; m > 0; m--) {
                calendar.findViewById(R.id.view_touch_month_prev).performClick();
            }
            BleThermometer.run(100);
            RecyclerView grid = calendar.findViewById(R.id.recyclerView);
            // 1 September 2021 was a Wednesday: three blank cells, so the 23rd is at 25
            grid.findViewHolderForAdapterPosition(25).itemView.performClick();
            BleThermometer.run(100);
            // The whole week from Sunday 19 to Saturday 25 is ticked, across the clock change on
            // the 21st.
            assertEquals("19 20 21 22 23 24 25", days(calendar, true));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theRightArrowStepsPastTheDayTheClocksGoBack() {
        TimeZone zone = TimeZone.getDefault();
        // Berlin's clocks went back an hour on 26 October 2025, a day of 25 hours
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            Activity history = storedHistory(new GregorianCalendar(2025, Calendar.OCTOBER, 26, 12, 0).getTimeInMillis());
            // Adding a fixed 24 hours to midnight of that 25-hour day would end at 23:00 on the
            // 26th; the label must read the 27th.
            history.findViewById(R.id.btn_arrow_right).performClick();
            assertEquals("2025-10-27", text(history.getWindow().getDecorView(), R.id.text_select));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    @Config(qualifiers = "+land")
    public void dayNumbersStayShownAfterTheCalendarIsScrolledDownAndBack() {
        // January 2021 began on a Friday: five blank cells and six rows, more than fit in landscape
        Calendar lastSeen = Calendar.getInstance();
        lastSeen.set(2021, Calendar.JANUARY, 15, 12, 0, 0);
        ViewCalendar calendar = calendar(storedHistory(lastSeen.getTimeInMillis()));
        RecyclerView grid = calendar.findViewById(R.id.recyclerView);
        // Scrolling 1000 px down and back makes the grid lay out its top rows again; 100 ms after
        // each scroll lets the layout settle.
        grid.scrollBy(0, 1000);
        BleThermometer.run(100);
        grid.scrollBy(0, -1000);
        BleThermometer.run(100);
        // The first row holds only the 1st and 2nd and the second row 3 to 9, so the prefix spans
        // two rows. The full string is passed as the failure message.
        assertTrue(days(calendar, false), days(calendar, false).startsWith("1 2 3 4 5 6 7 8 "));
    }

    @Test
    public void aMonthChosenInTheCalendarBeginsOnItsFirstDay() {
        Activity history = storedHistory(0);
        history.findViewById(R.id.btn_range_month).performClick();
        ViewCalendar calendar = calendar(history);
        calendar.findViewById(R.id.view_touch_month_prev).performClick();
        BleThermometer.run(100);
        Calendar now = Calendar.getInstance();
        // In January, month - 1 is -1; GregorianCalendar is lenient by default and rolls it to
        // December of the year before, so the expectation holds then too.
        assertEquals(new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH) - 1, 1).getTime(), calendar.getSelectedDateBegin());
    }

    @Test
    public void theLogOpensOnMidnightOfTheDayShown() {
        Activity history = storedHistory(0);
        history.findViewById(R.id.action_button_log).performClick();
        Calendar now = Calendar.getInstance();
        // Local midnight of today in milliseconds: the day a history opened with lastSeen 0 shows.
        assertEquals(new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).getTimeInMillis(),
                shadowOf(history).getNextStartedActivity().getLongExtra("dateline_selected", 0));
    }
}
