/*
 * Shared Robolectric setup for the Ble job tests. Before each test, Bluetooth LE is made available
 * and enabled, permissions are granted, the EventBus default instance is replaced and the RSSI
 * cache is cleared. After each test, every screen it opened is destroyed. The helpers open screens
 * through ActivityController, follow the intent a screen started, save a sensor record to SimpleDB
 * and read texts from views and list rows.
 */
package com.valbenia.engbird.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.common.util.concurrent.MoreExecutors;
import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;
import com.valbenia.engbird.lib.SimpleBluetoothManager;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.module.home.HomeActivity;
import com.valbenia.standin.BleThermometer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Bluetooth on, permissions granted, a fresh event bus whose background subscribers run at once; the screens a test opens are closed after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class BleJobBase {
    private static int tests;
    /** One address per test: cards of earlier tests' screens may still time out on theirs. */
    final String MAC = String.format("A4:C1:38:00:%02X:01", ++tests & 0xff);
    /**
     * Controllers of every screen open() built, destroyed in closeScreens.
     */
    private final ArrayList<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void bluetoothOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.init(app);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH",
                "android.permission.BLUETOOTH_ADMIN", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // defaultInstance is EventBus's private static singleton. Replacing it by reflection gives
        // each test a bus with no subscribers left from earlier screens, and Guava's direct
        // executor runs background deliveries on the posting thread.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, EventBus.builder().executorService(MoreExecutors.newDirectExecutorService()).build());
        // The RSSI map is static and would otherwise carry readings into the next test.
        SimpleBluetoothManager.mapDevceRSSI.clear();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        // 1500 ms pass after the screens are destroyed, so work they posted runs before the next
        // test starts.
        BleThermometer.run(1500);
    }

    <T extends Activity> T open(Class<T> c, Intent intent) {
        // setClass points the caller's intent at c, so next() can pass a started intent on as it
        // is. setup() takes the screen through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(c, intent.setClass(RuntimeEnvironment.getApplication(), c)).setup();
        opened.add(controller);
        BleThermometer.run(100);
        return controller.get();
    }

    /** Opens the screen the given one started last. */
    Activity next(Activity from) {
        BleThermometer.run(100);
        // getNextStartedActivity removes the intent it returns; if nothing was started it returns
        // null and the following call fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            // Rethrown as an AssertionError so callers need no throws clause and the test fails.
            throw new AssertionError(e);
        }
    }

    /** A sensor saved by the add screen, with the indoor ranges. */
    static Map<String, Object> saveSensor(String mac, String place, long created) {
        // Callers may add keys such as history_last_seen to the returned map and save it again
        // with SimpleDB.saveDevice.
        Map<String, Object> d = new HashMap<>();
        d.put("macAddr", mac);
        d.put("placeName", place);
        d.put("time_created", created);
        d.put("suitable_temperature_min", 18);
        d.put("suitable_temperature_max", 28);
        d.put("suitable_humidity_min", 30);
        d.put("suitable_humidity_max", 80);
        SimpleDB.saveDevice(mac, d);
        return d;
    }

    /** The home with the sensor's card after its first advertisements. */
    HomeActivity home() {
        HomeActivity home = open(HomeActivity.class, new Intent());
        BleThermometer.run(2500);
        return home;
    }

    static View card(Activity home, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so only
        // visible positions can be read.
        return ((RecyclerView) home.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(position).itemView;
    }

    static boolean shows(View v, String s) {
        // Depth-first: true for a TextView whose text equals s, or for a ViewGroup with any such
        // descendant.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), s)) return true;
        }
        return false;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
