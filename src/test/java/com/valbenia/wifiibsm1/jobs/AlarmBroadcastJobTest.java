/*
 * Sends the "TIMER_ACTION" broadcast under Robolectric and checks what is done with the shared
 * preferences and the notification manager. alarm seeds two timers, sets the importance of the
 * app's own process, and sends the broadcast for one timer. It then asserts that only that timer's
 * values were cleared. The test calls it first in the foreground and then in the background, so a
 * notification must appear only in the second case.
 */
package com.valbenia.wifiibsm1.jobs;

import static com.valbenia.wifiibsm1.jobs.WifiJobSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmBroadcastJobTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Timer values live in the preferences file named after the package. Each key is the device
     * id, then the timer number, then a suffix: "dev" and 2 give "dev2clock_time".
     */
    private final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);

    /** The timer 2 of device "dev" and timer 1 of "other" are set; timer 2 of "dev" goes off. */
    private void alarm(int importance) {
        for (String timer : new String[]{"dev2", "other1"}) {
            prefs.edit().putString(timer + "clock_time", "12:30").putLong(timer + "clock_interval_time", 600)
                    .putString(timer + "clock_content", "Turn the meat").commit();
        }
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = context.getPackageName();
        process.importance = importance;
        // The single process entry for the app's own package carries the importance, and that
        // importance is the only thing that differs between the two calls.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        context.sendBroadcast(new Intent("TIMER_ACTION").putExtra("title", "Grill").putExtra("content", "Turn the meat")
                .putExtra("devId", "dev").putExtra("number", 2));
        idle(0);
        assertNull(prefs.getString("dev2clock_time", null));
        // The interval is read with a default of -1, so getting 0 shows it was written as 0 rather
        // than removed. Time and content, by contrast, read back as null.
        assertEquals(0, prefs.getLong("dev2clock_interval_time", -1));
        assertNull(prefs.getString("dev2clock_content", null));
        // "other1" carries the same content text but under a different key, so it must survive.
        assertEquals("12:30", prefs.getString("other1clock_time", null));
    }

    @Test
    public void timerClearsItsValuesAndNotifiesInTheBackgroundOnly() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        alarm(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // The foreground call posts nothing, so the single notification counted after the second
        // call comes from the background case alone.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        alarm(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("alarm_channel", posted.get(0).getChannelId());
        assertEquals("Grill", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Turn the meat", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
