/*
 * Robolectric tests of app start-up. The splash screen creates the notification channel and, after
 * a delay, opens the device-type choice when logged out or the Wi-Fi list when logged in; when
 * logged in, the Firebase token is handed to TuyaCloud. The type screen saves the choice in
 * preferences and opens the matching screen.
 */
package com.valbenia.wifiibsm1.jobs;

import static com.valbenia.wifiibsm1.jobs.WifiJobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.tuya.smart.standin.TuyaCloud;
import com.valbenia.engbird.module.home.HomeActivity;
import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.activity.SelectTypeActivity;
import com.valbenia.wifiibsm1.base.base.activity.SplashActivity;
import com.valbenia.wifiibsm1.base.base.activity.WifiActivity;
import com.valbenia.wifiibsm1.base.login.activitys.LoginActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiStartJobTest {

    @Before
    public void setUp() {
        // No one is logged in here, so a test runs logged out until it calls logIn.
        TuyaCloud.reset();
    }

    /**
     * Checks the channel exists at once and that nothing has started after 900 ms, then idles one
     * more second. The splash delay is therefore expected to fall between 0.9 and 1.9 seconds, and
     * the caller reads where it went.
     */
    private static Activity splash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(splash.getSystemService(NotificationManager.class)
                .getNotificationChannel(splash.getString(R.string.default_notification_channel_id)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(next(splash));
        idle(1);
        return splash;
    }

    @Test
    public void splashOpensTheListAndRegistersThePushTokenWhenLoggedIn() {
        Activity splash = splash();
        assertEquals(SelectTypeActivity.class.getName(), next(splash));
        // Logged out, no push token reaches TuyaCloud.
        assertNull(TuyaCloud.pushToken());

        logIn("1", "ann@example.com");
        splash = splash();
        assertEquals(WifiActivity.class.getName(), next(splash));
        // The expected token is the one FirebaseInstanceId keeps in preferences, which stays the
        // same across calls until deleted.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), TuyaCloud.pushToken());
    }

    @Test
    public void typeChoiceIsSavedAndOpensItsScreen() {
        // The same screen is clicked twice; each click must overwrite device_type in the
        // package-named preferences and start its own screen.
        Activity select = Robolectric.buildActivity(SelectTypeActivity.class).setup().get();
        Object[][] choices = {{R.id.ll_device_type_wifi, "wifi", LoginActivity.class},
                {R.id.ll_device_type_bluetooth, "bluetooth", HomeActivity.class}};
        for (Object[] choice : choices) {
            select.findViewById((Integer) choice[0]).performClick();
            assertEquals(choice[1], select.getSharedPreferences(select.getPackageName(), Context.MODE_PRIVATE)
                    .getString("device_type", null));
            assertEquals(((Class<?>) choice[2]).getName(), next(select));
        }
    }
}
