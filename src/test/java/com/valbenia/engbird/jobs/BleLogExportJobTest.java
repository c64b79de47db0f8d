/*
 * Tests the day log and CSV export of a stored sensor, with no Bluetooth reads. store() seeds
 * SimpleDB with three temperature and humidity readings at today's noon and one from two days
 * earlier. Every test opens HistoryLogActivity on that data. The log tests check row count,
 * values, trend arrows and a saved mark; the export tests follow the export screen and read the
 * written file from external storage.
 */
package com.valbenia.engbird.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.engbird.R;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.module.history.HistoryLogActivity;
import com.valbenia.standin.BleThermometer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class BleLogExportJobTest extends BleJobBase {
    /**
     * Today's noon in seconds since the epoch, the unit of every dateline.
     */
    private long noon;

    /**
     * Arguments come as dateline, value pairs, and the value is widened to float. With an odd
     * count, the last pair reads past the end of the array.
     */
    private static ArrayList<Map<String, Object>> samples(long... datelineValue) {
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < datelineValue.length; i += 2) {
            Map<String, Object> s = new HashMap<>();
            s.put("dateline", datelineValue[i]);
            s.put("value", (float) datelineValue[i + 1]);
            list.add(s);
        }
        return list;
    }

    /** Today at noon three readings a minute apart, and one two days before. */
    @Before
    public void store() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // Milliseconds divided by 1000, because datelines are seconds; 172800 below is 2 × 86400
        // s.
        noon = c.getTimeInMillis() / 1000;
        saveSensor(MAC, "Cellar", 100);
        SimpleDB.saveDeviceHistoryDataOfTemp(MAC, samples(noon - 172800, 30, noon, 21, noon + 60, 22, noon + 120, 23));
        SimpleDB.saveDeviceHistoryDataOfHum(MAC, samples(noon - 172800, 70, noon, 50, noon + 60, 49, noon + 120, 51));
    }

    /** Each test has its own external storage folder; FileProvider keeps the first one it saw in a static cache. */
    @Before
    public void forgetStorageRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private Activity log() {
        // onlyTemp false asks for the humidity column as well.
        return open(HistoryLogActivity.class, new Intent().putExtra("macAddr", MAC).putExtra("onlyTemp", false));
    }

    @Test
    public void theLogShowsTheDaysRowsAndKeepsAMark() {
        Activity log = log();
        RecyclerView rows = log.findViewById(R.id.recyclerView);
        // Only today's three readings are rows; the one two days back falls outside the day shown.
        assertEquals(3, rows.getAdapter().getItemCount());
        // Row 0 is the newest reading, at noon + 120 s: 23 after 22 gives an up arrow. Row 1, at
        // noon + 60, has humidity 49 after 50, so it gets a down arrow.
        assertEquals("23.00", text(card(log, 0), R.id.text_temp));
        assertEquals("51.00", text(card(log, 0), R.id.text_hum));
        assertEquals(View.VISIBLE, card(log, 0).findViewById(R.id.ic_temp_arrow_up).getVisibility());
        assertEquals(View.VISIBLE, card(log, 1).findViewById(R.id.ic_hum_arrow_down).getVisibility());

        card(log, 1).findViewById(R.id.button_edit).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.text_content)).setText("door open");
        dialog.findViewById(R.id.button_confirm).performClick();
        BleThermometer.run(100);
        // Marks are keyed by the row's dateline in seconds, written as a string.
        assertEquals("door open", SimpleDB.getDeviceHistoryMarkData(MAC).get(String.valueOf(noon + 60)));

        Activity again = log();
        // Opening the log again shows the mark only on the marked row.
        assertEquals(View.VISIBLE, card(again, 1).findViewById(R.id.ic_mark).getVisibility());
        assertEquals(View.GONE, card(again, 0).findViewById(R.id.ic_mark).getVisibility());
    }

    @Test
    public void exportWritesTheDaysRowsToAUtf16Csv() throws Exception {
        Activity log = log();
        log.findViewById(R.id.action_button_export).performClick();
        Activity export = next(log);
        export.findViewById(R.id.button_confirm).performClick();

        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        // The name runs from the shown day to the next, 86 400 000 ms later, each written as
        // yyyyMMdd.
        String name = "Cellar_log_from_" + day.format(new Date(noon * 1000)) + "_to_" + day.format(new Date(noon * 1000 + 86400000)) + ".csv";
        byte[] csv = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), name).toPath());
        // 0xFF 0xFE is the UTF-16 little-endian byte order mark; decoding with UTF_16LE keeps it
        // as the leading U+FEFF expected below.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFE}, Arrays.copyOf(csv, 2));
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Tab-separated, oldest row first, values with two decimals and times as local yyyy-MM-dd
        // HH:mm:ss.
        assertEquals("\uFEFFTime\tTemperature(C)\tHumidity(%H)\n"
                + time.format(new Date(noon * 1000)) + "\t21.00\t50.00\n"
                + time.format(new Date(noon * 1000 + 60000)) + "\t22.00\t49.00\n"
                + time.format(new Date(noon * 1000 + 120000)) + "\t23.00\t51.00\n", new String(csv, StandardCharsets.UTF_16LE));
    }

    private Activity export() {
        Activity log = log();
        log.findViewById(R.id.action_button_export).performClick();
        return next(log);
    }

    private File csv() {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        return new File(Environment.getExternalStorageDirectory(), "Cellar_log_from_" + day.format(new Date(noon * 1000)) + "_to_" + day.format(new Date(noon * 1000 + 86400000)) + ".csv");
    }

    /** A mail app that takes the shared file. */
    private static void mailApp() {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), mail);
    }

    @Test
    public void exportingTheSameDaysAgainReplacesTheFile() throws Exception {
        Activity export = export();
        export.findViewById(R.id.button_confirm).performClick();
        byte[] first = Files.readAllBytes(csv().toPath());
        export.findViewById(R.id.button_confirm).performClick();
        // Identical bytes after a second confirm show the file was not appended to.
        assertArrayEquals(first, Files.readAllBytes(csv().toPath()));
    }

    @Test
    public void theSharedFileOutlivesTheChooser() {
        mailApp();
        Activity export = export();
        export.findViewById(R.id.button_confirm).performClick();
        // The chooser was started for a result; handing back RESULT_CANCELED closes it as a user
        // would.
        Intent chooser = shadowOf(export).getNextStartedActivityForResult().intent;
        shadowOf(export).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // The CSV still exists after the cancelled share.
        assertTrue(csv().exists());
    }

    @Test
    public void aFileThatCannotBeWrittenIsNotSharedAndTheUserIsTold() {
        mailApp();
        csv().mkdirs(); // a folder holds the file's name, so the file cannot be created
        Activity export = export();
        export.findViewById(R.id.button_confirm).performClick();
        BleThermometer.run(100);
        // Nothing is started for sharing, and the alert message begins with the
        // history_export_fail text.
        assertNull(shadowOf(export).getNextStartedActivity());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(export.getString(R.string.history_export_fail)));
        // Removes the folder made above.
        csv().delete();
    }
}
