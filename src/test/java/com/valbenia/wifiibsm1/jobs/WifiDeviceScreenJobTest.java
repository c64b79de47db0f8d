/*
 * Tests the ITH20R device screen and its DeviceMoreActivity settings page under Robolectric
 * against TuyaCloud. setUp logs in, binds the single device "a" and opens the list; with one
 * device, the list starts the device screen itself, and that intent builds the screen each test
 * uses. settings() reaches the settings page through the screen's settings button. Rename and
 * removal are then checked on the page, in the cloud data, and back on the device screen.
 */
package com.valbenia.wifiibsm1.jobs;

import static com.valbenia.wifiibsm1.jobs.WifiJobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.standin.TuyaCloud;
import com.valbenia.standin.WifiDeviceStandIn;
import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.activity.DeviceMoreActivity;
import com.valbenia.wifiibsm1.base.base.activity.WifiActivity;
import com.valbenia.wifiibsm1.ith20rw.activity.ITH20RActivity;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WifiDeviceScreenJobTest {
    // Probes 1 and 3 in; the unit is °F.
    private static final Map<String, Object> PROBES_1_3 = dps("19", "f", "111", 0b1010, "107", 7255, "109", 2004, "105", 0);
    /**
     * Kept so tests can push new reports or take the device offline while the screen is open.
     */
    private WifiDeviceStandIn device;
    private ITH20RActivity screen;

    @Before
    public void setUp() {
        TuyaCloud.reset();
        pings(null);
        logIn("1", "ann@example.com");
        device = bind("a", PID, PROBES_1_3);
        WifiActivity list = Robolectric.buildActivity(WifiActivity.class).setup().get();
        idle(1);
        screen = Robolectric.buildActivity(ITH20RActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private DeviceMoreActivity settings() {
        screen.findViewById(R.id.ith20r_settings).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return Robolectric.buildActivity(DeviceMoreActivity.class, intent).setup().get();
    }

    @Test
    public void screenShowsTheProbesAndFollowsTheDevice() {
        assertEquals("Grill a", text(screen, R.id.ith20r_name));
        assertEquals(screen.getString(R.string.normal_online), text(screen, R.id.ith20r_status));
        // Probe 1's 72.55 °F shows as 73℉ and the 2004 value as probe 3's 20℉. Probe 2 is out, so
        // it shows "--".
        assertEquals("1   73℉", text(screen, R.id.ith20r_probe_1));
        assertEquals("2   --", text(screen, R.id.ith20r_probe_2));
        assertEquals("3   20℉", text(screen, R.id.ith20r_probe_3));

        // Switching to °C and leaving only bit 0 clear keeps just probe 1 in. Its 72.55 °F now
        // shows as 23℃, and probe 3 reads "--".
        device.report(dps("19", "c", "111", 0b1110));
        idle(0);
        assertEquals("1   23℃", text(screen, R.id.ith20r_probe_1));
        assertEquals("3   --", text(screen, R.id.ith20r_probe_3));
        device.setOnline(false);
        idle(0);
        assertEquals(screen.getString(R.string.normal_offline), text(screen, R.id.ith20r_status));
        // Going offline blanks the probes as well as changing the status.
        assertEquals("1   --", text(screen, R.id.ith20r_probe_1));
    }

    @Test
    public void settingsRenameTheDevice() {
        DeviceMoreActivity more = settings();
        assertEquals("Grill a", text(more, R.id.common_device_name));
        assertEquals("a", text(more, R.id.common_device_id));

        more.findViewById(R.id.common_name_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.room_rename_edittext)).setText("  ");
        // A name of only spaces is refused with the empty-name toast, and the dialog stays open
        // for the second try.
        dialog.findViewById(R.id.room_rename_confirm).performClick();
        assertEquals(more.getString(R.string.device_bbq_preset_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.room_rename_edittext)).setText("Smoker");
        dialog.findViewById(R.id.room_rename_confirm).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertEquals("Smoker", text(more, R.id.common_device_name));
        assertEquals("Smoker", TuyaHomeSdk.getDataInstance().getDeviceBean("a").getName());
        // The new name must reach the settings page, the device bean and the still-open device
        // screen.
        assertEquals("Smoker", text(screen, R.id.ith20r_name));
    }

    @Test
    public void settingsRemoveOrResetTheDeviceAndReturnToTheList() {
        // Remove and restore both delete the device and close the settings page and the device
        // screen. The device is bound again after each round so the next round starts with it.
        for (int button : new int[]{R.id.common_device_remove, R.id.common_device_restore}) {
            DeviceMoreActivity more = settings();
            more.findViewById(button).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.remove_device_confirm).performClick();
            idle(0);
            assertNull(TuyaHomeSdk.getDataInstance().getDeviceBean("a"));
            assertTrue(more.isFinishing());
            assertTrue(screen.isFinishing());
            bind("a", PID, PROBES_1_3);
        }
        // A device already gone: the cloud refuses.
        DeviceMoreActivity more = settings();
        // The device is removed behind the open page, so the page's own remove is refused with the
        // cloud's error toast and the page stays open.
        TuyaHomeSdk.newDeviceInstance("a").removeDevice(callback(IResultCallback.class, new ArrayList<>()));
        more.findViewById(R.id.common_device_remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_device_confirm).performClick();
        idle(0);
        assertEquals("No permissions", ShadowToast.getTextOfLatestToast());
        assertFalse(more.isFinishing());
    }
}
