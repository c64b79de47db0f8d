/*
 * Drives the home device list, WifiActivity, under Robolectric against TuyaCloud, with one account
 * logged in by setUp. Devices are bound with data point maps built by dps. The WifiDeviceStandIn
 * returned by bind can then report new points or go offline, and the list must follow. Helpers
 * read row texts through the RecyclerView's view holders. Further tests cover a failed tap after
 * logout, redraws after destroy, home creation, the back-press warning, pull to refresh opening a
 * single device, and taking the API URL from the host that answers a ping.
 */
package com.valbenia.wifiibsm1.jobs;

import static com.valbenia.wifiibsm1.jobs.WifiJobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.kevinsawicki.http.HttpRequest;
import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.standin.TuyaCloud;
import com.valbenia.standin.WifiDeviceStandIn;
import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.activity.WifiActivity;
import com.valbenia.wifiibsm1.ith20rw.activity.ITH20RActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WifiDeviceListJobTest {

    @Before
    public void setUp() {
        TuyaCloud.reset();
        pings(null);
        logIn("1", "ann@example.com");
    }

    private static String row(WifiActivity activity, int position, int id) {
        RecyclerView list = activity.findViewById(R.id.home_recycleview);
        View view = list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
        // A hidden view yields "", so an offline row, whose value and unit are hidden, reads as an
        // empty temperature.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private static String temp(WifiActivity activity, int position) {
        // Value and unit are joined: "23" and "℃" give "23℃".
        return row(activity, position, R.id.homepage_device_temp) + row(activity, position, R.id.homepage_device_temp_unit);
    }

    @Test
    public void listShowsTheTwoProductsFollowsThemAndRemovesOthers() {
        // Probe 1 in (bit 0 clear) at 72.5 °F shown in °C; probe 2 in at 72.5 °F shown in °F, alarm on.
        WifiDeviceStandIn a = bind("a", PID, dps("19", "c", "111", 0b1110, "107", 7250, "105", 0));
        // For b, bit 1 is clear, so probe 2 is in. Its 72.55 °F shows in °F as 73℉, and a 1 under
        // "105" shows the alarm, as row 1 checks. Device x has another product id, so it must be
        // neither listed nor kept in the data instance.
        bind("b", PID2, dps("19", "f", "111", 0b1101, "108", 7255, "105", 1));
        bind("x", "otherproduct", dps());
        WifiActivity activity = Robolectric.buildActivity(WifiActivity.class).setup().get();
        idle(1);
        RecyclerView list = activity.findViewById(R.id.home_recycleview);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Grill a", row(activity, 0, R.id.device_name));
        // 72.5 °F is 22.5 °C, which is shown rounded to 23℃.
        assertEquals("23℃", temp(activity, 0));
        assertEquals("73℉", temp(activity, 1));
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rl_probe_alarm).getVisibility());
        assertNull(TuyaHomeSdk.getDataInstance().getDeviceBean("x"));

        // A new report of 9500 for probe 1 means 95.0 °F, which is 35 °C.
        a.report(dps("107", 9500));
        idle(2);
        assertEquals("35℃", temp(activity, 0));
        a.setOnline(false);
        idle(2);
        // Offline hides the temperature views, so temp reads "".
        assertEquals(activity.getString(R.string.normal_offline), row(activity, 0, R.id.device_status));
        assertEquals("", temp(activity, 0));

        // Device c has only bit 3 clear, so probe 4 is in by the same rule. Its 2000 shows as 20℉,
        // and c joins as the third row.
        bind("c", PID, dps("19", "f", "111", 0b0111, "110", 2000, "105", 0));
        idle(1);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("20℉", temp(activity, 2));
        TuyaHomeSdk.newDeviceInstance("b").removeDevice(callback(IResultCallback.class, new ArrayList<>()));
        idle(1);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Grill c", row(activity, 1, R.id.device_name));
        // With two rows nothing opens on its own. Since b was removed, c's row is now at position
        // 1, and tapping it opens the device with devId "c".
        assertNull(next(activity));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(0);
        assertEquals("c", shadowOf(activity).getNextStartedActivity().getStringExtra("devId"));
    }

    @Test
    public void aFailedTapClosesTheLoadingDialogAndAClosedListStopsRedrawing() {
        bind("a", PID, dps("19", "c", "111", 0b1110, "107", 7250, "105", 0));
        bind("b", PID2, dps("19", "f", "111", 0b1101, "108", 7255, "105", 1));
        ActivityController<WifiActivity> controller = Robolectric.buildActivity(WifiActivity.class).setup();
        WifiActivity activity = controller.get();
        idle(1);
        // Logging out after the list has loaded makes the tap fail. The loading dialog must close,
        // the error toast must show, and nothing may open.
        TuyaHomeSdk.getUserInstance().logout(callback(ILogoutCallback.class, new ArrayList<>()));
        idle(0);
        RecyclerView list = activity.findViewById(R.id.home_recycleview);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("No such home", ShadowToast.getTextOfLatestToast());
        assertNull(next(activity));

        int[] redrawn = {0};
        // The observer counts onChanged calls. After destroy and idling, none may arrive, so no
        // pending refresh redraws a closed list.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onChanged() {
                redrawn[0]++;
            }
        });
        controller.pause().stop().destroy();
        idle(5);
        assertEquals(0, redrawn[0]);
    }

    @Test
    public void aHomeIsMadeWhenNoneAndTheOnlyDeviceOpensAtOnce() {
        WifiActivity activity = Robolectric.buildActivity(WifiActivity.class).setup().get();
        idle(1);
        // No home existed, so loading the list creates exactly one. With no device bound, nothing
        // opens.
        assertEquals(1, homes().size());
        assertNull(next(activity));
        // The first back only warns (a second one within 2 s would end the process).
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.press_back_notice), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Pulled down after a device was bound: the list reloads and opens the only device.
        bind("a", PID, dps("19", "c", "111", 0b1110, "107", 7250, "105", 0));
        View layout = activity.findViewById(R.id.homepage_pulltorefresh);
        long t = SystemClock.uptimeMillis();
        // Twelve events 20 ms apart make the pull: down at y 10, ten moves of 50 px each, and up
        // at y 560. That is a 550 px pull, which must reload the list.
        for (int i = 0; i < 12; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 50, 10 + i * 50, 0));
        }
        idle(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ITH20RActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("a", intent.getStringExtra("devId"));
        // The intent also carries the id of the home that was created.
        assertEquals(homes().get(0).getHomeId(), intent.getLongExtra("homeId", 0));
    }

    @Test
    public void theFirstHostToAnswerThePingGivesTheApiUrl() throws Exception {
        List<String> hosts = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        CountDownLatch asked = new CountDownLatch(3);
        // The factory records each host and calling thread. Every host but one throws, and that
        // one answers 200 with an empty body.
        pings(new HttpRequest.ConnectionFactory() {
            // Synchronized because the pings run on separate threads, and those threads share the
            // two lists.
            public synchronized HttpURLConnection create(URL url) throws IOException {
                hosts.add(url.getHost());
                threads.add(Thread.currentThread());
                asked.countDown();
                if (!url.getHost().equals("api-global.secondary-host.example")) {
                    throw new IOException("unreachable");
                }
                return new HttpURLConnection(url) {
                    public void connect() { }
                    public void disconnect() { }
                    public boolean usingProxy() { return false; }
                    public int getResponseCode() { return 200; }
                    public InputStream getInputStream() { return new ByteArrayInputStream(new byte[0]); }
                };
            }

            public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
                // The proxy overload delegates, so every connection path is recorded the same way.
                return create(url);
            }
        });
        Robolectric.buildActivity(WifiActivity.class).setup();
        // Waits until all three hosts have been asked. It then joins a copy of the thread list, so
        // the pings finish before the URL is read without the loop walking a list that other
        // threads add to.
        asked.await(10, TimeUnit.SECONDS);
        for (Thread thread : new ArrayList<>(threads)) {
            thread.join(10000);
        }
        assertEquals(3, hosts.size());
        // Only the answering host's base URL is kept, even though the failing hosts were asked
        // too.
        assertEquals("https://api-global.secondary-host.example/v1/", WifiActivity.getApiUrl());
    }
}
