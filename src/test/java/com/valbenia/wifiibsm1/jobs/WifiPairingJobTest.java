/*
 * Robolectric tests of the Wi-Fi pairing flow. The flow runs from the device list's add button
 * through the notice, the blink-mode choice and the Wi-Fi entry screen to the EZ (fast) and AP
 * (slow) pairing screens and their result dialogs. Each test starts logged in through TuyaCloud,
 * with Wi-Fi on at 2437 MHz on SSID "Home", location on and permitted, and the list open. Devices
 * created in EZ or AP mode are what pairing can find. Each activity is built by hand from the
 * intent the previous one started, and idle() moves the main-looper clock on to reach time limits.
 */
package com.valbenia.wifiibsm1.jobs;

import static com.valbenia.wifiibsm1.jobs.WifiJobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.standin.TuyaCloud;
import com.valbenia.standin.WifiDeviceStandIn;
import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.activity.WifiActivity;
import com.valbenia.wifiibsm1.ith20rw.config.ApConfigNoticeActivity;
import com.valbenia.wifiibsm1.ith20rw.config.EnterWifiActivity;
import com.valbenia.wifiibsm1.ith20rw.config.IbsConfigNoticeActivity;
import com.valbenia.wifiibsm1.ith20rw.config.IbsConfigSelectActivity;
import com.valbenia.wifiibsm1.ith20rw.config.IbsFastConfigActivity;
import com.valbenia.wifiibsm1.ith20rw.config.IbsFastHelpActivity;
import com.valbenia.wifiibsm1.ith20rw.config.IbsSlowConfigActivity;
import com.valbenia.wifiibsm1.ith20rw.config.IbsSlowHelpActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiPairingJobTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built in setUp; pairing tests start from its add button and later count the devices in its
     * recycler view.
     */
    private WifiActivity list;

    @Before
    public void setUp() {
        // reset() comes before logIn(), so the account made here belongs to the cloud state this
        // test works on; pings(null) makes every HttpRequest connection fail.
        TuyaCloud.reset();
        pings(null);
        logIn("1", "ann@example.com");
        // 2437 MHz is a 2.4 GHz channel, so the 2.4 GHz-only notice is not expected here;
        // wifiChecksShowTheirNotices switches to 5180 to raise it.
        wifi(true, 2437);
        location(true);
        // Permissions and the Wi-Fi and location state are set before the list is built and given
        // one second of looper time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        list = Robolectric.buildActivity(WifiActivity.class).setup().get();
        idle(1);
    }

    private void wifi(boolean on, int frequency) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The connection info always names SSID "Home" and the same BSSID; only the enabled state
        // and the frequency differ between calls.
        manager.setWifiEnabled(on);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setFrequency(frequency);
        shadowOf(manager).setConnectionInfo(info);
    }

    private void location(boolean on) {
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    private static <T extends Activity> T open(Class<T> type, Activity from) {
        // Asserts the next started intent targets the expected class, then builds that activity
        // from that very intent, so extras such as the password arrive as the app sent them. When
        // no intent was started, this ends in a NullPointerException rather than an assertion
        // failure.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void click(Activity activity, int id) {
        // idle(0) runs whatever the click queued on the main looper before the caller inspects the
        // result.
        activity.findViewById(id).performClick();
        idle(0);
    }

    /** From the list's add button through the blink-mode choice to the Wi-Fi screen. */
    private EnterWifiActivity enterWifi(int blinkMode) {
        click(list, R.id.homepage_add_device);
        IbsConfigNoticeActivity notice = open(IbsConfigNoticeActivity.class, list);
        click(notice, R.id.tv_add_bbq_next);
        IbsConfigSelectActivity select = open(IbsConfigSelectActivity.class, notice);
        // blinkMode is the view id clicked on the select screen: R.id.ll_rapidly leads to EZ
        // pairing and R.id.ll_slowly to AP pairing in these tests.
        click(select, blinkMode);
        click(select, R.id.tv_c929_help_next);
        return open(EnterWifiActivity.class, select);
    }

    private static String dialogText(int id) {
        // Reads a TextView from the most recently created dialog, whether or not it is still
        // showing.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void assertPairedAndBackInTheList(Activity pairing) {
        // Clicking the success icon is expected to start the list and finish the pairing screen.
        // The idle(0) then lets the list refresh before its adapter is counted, expecting exactly
        // one device, d1, in the first home.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_pair_success).performClick();
        assertEquals(WifiActivity.class.getName(), next(pairing));
        assertTrue(pairing.isFinishing());
        idle(0);
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.home_recycleview)).getAdapter().getItemCount());
        assertEquals("d1", homes().get(0).getDeviceList().get(0).getDevId());
    }

    @Test
    public void ezPairingBindsTheWaitingDeviceElseNotFound() {
        // The device is already waiting before any screen opens, so the first run can fail only
        // through the wrong password.
        new WifiDeviceStandIn("d1", PID, "Grill", dps("19", "f", "111", 0b1110, "107", 7000, "105", 0)).enterEzMode("Home", "secret12");
        EnterWifiActivity enter = enterWifi(R.id.ll_rapidly);
        assertEquals("Home", ((EditText) enter.findViewById(R.id.enter_wifi_name_edit)).getText().toString());
        // A wrong password: the device can't join the network, so the run ends in not-found.
        ((EditText) enter.findViewById(R.id.enter_wifi_pwd_edit)).setText("secret13");
        click(enter, R.id.enter_wifi_confirm);
        IbsFastConfigActivity wrong = open(IbsFastConfigActivity.class, enter);
        // 91 seconds of looper time pass before the not-found dialog is expected, and the home
        // must still have no devices.
        idle(91);
        assertEquals(wrong.getString(R.string.bluetooth_not_found_notice), dialogText(R.id.tv_bbq_dialog_content));
        assertTrue(homes().get(0).getDeviceList().isEmpty());
        ((EditText) enter.findViewById(R.id.enter_wifi_pwd_edit)).setText("secret12");
        click(enter, R.id.enter_wifi_confirm);
        // peekNextStartedActivity leaves the intent queued so open() can still consume it; the
        // copy is kept to start a second run from the same extras later.
        Intent run = shadowOf(enter).peekNextStartedActivity();
        assertEquals("secret12", run.getStringExtra("pwd"));
        IbsFastConfigActivity fast = open(IbsFastConfigActivity.class, enter);
        // idle(0) is enough because the device is already waiting for this password.
        idle(0);
        assertPairedAndBackInTheList(fast);
        assertTrue(enter.isFinishing());

        // A second run from the same intent, with d1 already bound, is expected to show no dialog
        // after one second and the not-found dialog after 90 more; its cancel button finishes the
        // screen.
        fast = Robolectric.buildActivity(IbsFastConfigActivity.class, run).setup().get();
        idle(1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        idle(90);
        assertEquals(fast.getString(R.string.bluetooth_not_found_notice), dialogText(R.id.tv_bbq_dialog_content));
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_bbq_dialog_cancel).performClick();
        assertTrue(fast.isFinishing());
    }

    @Test
    public void apPairingGoesThroughTheHotspotNoticeAndTheRing() {
        // A device of the second product waits in AP mode, so this path goes through the hotspot
        // notice before pairing.
        new WifiDeviceStandIn("d1", PID2, "Grill", dps("19", "c", "111", 0b1111, "105", 0)).enterApMode("Home", "secret12");
        EnterWifiActivity enter = enterWifi(R.id.ll_slowly);
        ((EditText) enter.findViewById(R.id.enter_wifi_pwd_edit)).setText("secret12");
        click(enter, R.id.enter_wifi_confirm);
        ActivityController<ApConfigNoticeActivity> hotspot = Robolectric.buildActivity(ApConfigNoticeActivity.class,
                shadowOf(enter).getNextStartedActivity()).setup();
        // A pause and resume before the user has been sent to Wi-Fi settings must start nothing.
        // Only after hotspot_connect_now has opened ACTION_WIFI_SETTINGS does the next resume
        // start the slow pairing screen and finish the notice.
        hotspot.pause().resume();
        assertTrue(shadowOf(hotspot.get()).getNextStartedActivity() == null);
        click(hotspot.get(), R.id.hotspot_connect_now);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(hotspot.get()).getNextStartedActivity().getAction());
        hotspot.pause().resume();
        Intent run = shadowOf(hotspot.get()).peekNextStartedActivity();
        IbsSlowConfigActivity slow = open(IbsSlowConfigActivity.class, hotspot.get());
        assertTrue(hotspot.get().isFinishing());
        // The slow run is expected to show no dialog after one second and the success dialog
        // within six.
        idle(1);
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        idle(5);
        assertPairedAndBackInTheList(slow);

        // A second slow run from the same intent shows no dialog for 95 seconds and the not-found
        // dialog by 100.
        slow = Robolectric.buildActivity(IbsSlowConfigActivity.class, run).setup().get();
        idle(95);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        idle(5);
        assertEquals(slow.getString(R.string.bluetooth_not_found_notice), dialogText(R.id.tv_bbq_dialog_content));
    }

    @Test
    public void aRefusedTokenClosesTheLoadingDialogInBothModes() {
        // After logout, the token request is expected to fail in both modes with the loading
        // dialog closed, the "No such home" toast, and no screen started.
        TuyaHomeSdk.getUserInstance().logout(callback(ILogoutCallback.class, new ArrayList<>()));
        idle(0);
        for (int mode : new int[]{R.id.ll_rapidly, R.id.ll_slowly}) {
            EnterWifiActivity enter = enterWifi(mode);
            ((EditText) enter.findViewById(R.id.enter_wifi_pwd_edit)).setText("secret12");
            click(enter, R.id.enter_wifi_confirm);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("No such home", ShadowToast.getTextOfLatestToast());
            assertNull(next(enter));
        }
    }

    @Test
    public void aStepWithoutSuccessKeepsTheApRingGoing() throws Exception {
        // Built without an intent of its own, so none of the extras the Wi-Fi screen would pass
        // are present.
        IbsSlowConfigActivity slow = Robolectric.buildActivity(IbsSlowConfigActivity.class).setup().get();
        // onStep is called directly with a device_find step and no success. The private progress
        // field is then read by reflection after two seconds and again five seconds later, and
        // must have grown, so renaming that field breaks this test.
        slow.onStep("device_find", "d1");
        idle(2);
        Field progress = IbsSlowConfigActivity.class.getDeclaredField("progress");
        progress.setAccessible(true);
        int afterBurst = progress.getInt(slow);
        idle(5);
        assertTrue(progress.getInt(slow) > afterBurst);
    }

    @Test
    public void theTwoGuidesLeadToTheirModes() {
        // Each row holds the guide option's view id, the help link's id in the dialog, and the
        // mode expected in the Wi-Fi screen's intent (0 fast, 1 slow).
        int[][] guides = {{R.id.ll_no_blink, R.id.tv_help_fast, 0}, {R.id.ll_stay_wifi, R.id.tv_help_slow, 1}};
        for (int[] guide : guides) {
            click(list, R.id.homepage_add_device);
            IbsConfigNoticeActivity notice = open(IbsConfigNoticeActivity.class, list);
            click(notice, R.id.tv_add_bbq_next);
            IbsConfigSelectActivity select = open(IbsConfigSelectActivity.class, notice);
            click(select, guide[0]);
            click(select, R.id.tv_c929_help_next);
            ShadowDialog.getLatestDialog().findViewById(guide[1]).performClick();
            Intent help = shadowOf(select).getNextStartedActivity();
            assertEquals(guide[2] == 0 ? IbsFastHelpActivity.class.getName() : IbsSlowHelpActivity.class.getName(),
                    help.getComponent().getClassName());
            // receiveResult hands RESULT_OK back to the select screen as if the help screen had
            // returned; that is expected to start EnterWifiActivity carrying the mode and the
            // first home's id.
            shadowOf(select).receiveResult(help, Activity.RESULT_OK, null);
            Intent enter = shadowOf(select).getNextStartedActivity();
            assertEquals(EnterWifiActivity.class.getName(), enter.getComponent().getClassName());
            assertEquals(guide[2], enter.getIntExtra("mode", -1));
            assertEquals(homes().get(0).getHomeId(), enter.getLongExtra("homeId", 0));
        }
    }

    @Test
    public void wifiChecksShowTheirNotices() {
        // 5180 MHz is a 5 GHz channel, so the 2.4 GHz-only notice is expected once the password
        // checks pass.
        wifi(true, 5180);
        EnterWifiActivity enter = enterWifi(R.id.ll_rapidly);
        EditText pwd = enter.findViewById(R.id.enter_wifi_pwd_edit);
        // An empty password gets its notice first; the back button closes it without going on.
        click(enter, R.id.enter_wifi_confirm);
        assertEquals(enter.getString(R.string.add_device_wifi_pwd_empty), dialogText(R.id.wifi_notice_content));
        ShadowDialog.getLatestDialog().findViewById(R.id.wifi_notice_back).performClick();
        // With text present, a space in the password raises its own notice.
        pwd.setText("two words");
        click(enter, R.id.enter_wifi_confirm);
        assertEquals(enter.getString(R.string.add_device_wifi_pwd_space), dialogText(R.id.wifi_notice_content));
        // Continuing past the notice still meets the 2.4 GHz check.
        ShadowDialog.getLatestDialog().findViewById(R.id.wifi_notice_continue).performClick();
        assertEquals(enter.getString(R.string.add_device_wifi_only_24g), dialogText(R.id.wifi_notice_content));
        // With a valid password only the frequency notice remains, and continuing past it starts
        // the fast pairing screen.
        pwd.setText("secret12");
        click(enter, R.id.enter_wifi_confirm);
        assertEquals(enter.getString(R.string.add_device_wifi_only_24g), dialogText(R.id.wifi_notice_content));
        ShadowDialog.getLatestDialog().findViewById(R.id.wifi_notice_continue).performClick();
        idle(0);
        assertEquals(IbsFastConfigActivity.class.getName(), next(enter));

        // The password is kept for this network; location off shows its notice and dialog.
        location(false);
        // Built without an intent and with location off; the name notice joins a fixed sentence
        // with the location-setting string, and a dialog holding wifi_location_confirm is shown.
        enter = Robolectric.buildActivity(EnterWifiActivity.class).setup().get();
        assertEquals(View.VISIBLE, enter.findViewById(R.id.tv_wif_name_notice).getVisibility());
        assertEquals("Location must be on to read the Wi-Fi name. " + enter.getString(R.string.add_device_wifi_loacatin_set),
                ((TextView) enter.findViewById(R.id.tv_wif_name_notice)).getText().toString());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.wifi_location_confirm));
        location(true);
        enter = Robolectric.buildActivity(EnterWifiActivity.class).setup().get();
        assertEquals("secret12", ((EditText) enter.findViewById(R.id.enter_wifi_pwd_edit)).getText().toString());

        // With Wi-Fi off, confirming is expected to show the dialog offering wifi_connect_go.
        wifi(false, 2437);
        click(enter, R.id.enter_wifi_confirm);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.wifi_connect_go));
    }
}
