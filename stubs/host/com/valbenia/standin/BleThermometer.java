// Stands in for the BLE thermometer ("sps": temperature and humidity, "tps": temperature only),
// played on the host through Robolectric's Bluetooth shadows: it advertises its reading to the
// app's LE scans and serves service fff0 (fff1 config, fff2 live reading, fff6 notifications,
// fff8 history commands, fff9 clear/disconnect) from the readings, history and config it is given.
package com.valbenia.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

public class BleThermometer {
    private static final List<BleThermometer> ALL = new ArrayList<>();

    public final BluetoothDevice device;
    public final boolean onlyTemp;
    private final Application app = RuntimeEnvironment.getApplication();
    /** Advertising (in reach) or not. */
    public boolean on = true;
    public int rssi = -60;
    /** Readings in °C and %; probe is the external probe mode (advertisement byte 18). */
    public float temp = 25f, hum = 50f, external;
    public int probe, battery = 90;
    /** Advertisement byte 22 = 0x06: the app should read it over GATT before adding it. */
    public boolean askRead;
    /** Answers a wrong content CRC. */
    public boolean badCrc;
    /** Recorded values, oldest first. */
    public final List<Float> tempHistory = new ArrayList<>(), humHistory = new ArrayList<>();
    /** fff1: 1-2 inner, 3-4 outer, 5-6 humidity calibration (hundredths), 7-10 interval (s), 11/13 version, 14-15 CRC. */
    public byte[] config = new byte[16];

    public BleThermometer(String name, String mac) {
        device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        onlyTemp = name.equals("tps");
        config[11] = '1';
        config[13] = '3';
        setInterval(60);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        ALL.removeIf(t -> t.app != app || t.device.equals(device));
        ALL.add(this);
    }

    public void setInterval(int seconds) {
        for (int i = 0; i < 4; i++) config[7 + i] = (byte) (seconds >> (8 * i));
        put(config, 14, crc(config, 0, 14));
    }

    public int interval() {
        return (config[7] & 0xff) | (config[8] & 0xff) << 8 | (config[9] & 0xff) << 16 | config[10] << 24;
    }

    /** Calibration at config offset 1 (inner temperature), 3 (outer) or 5 (humidity). */
    public float calibration(int offset) {
        return (short) ((config[offset] & 0xff) | config[offset + 1] << 8) / 100f;
    }

    /** Sends one advertisement to every LE scan the app runs. */
    public void advertise() {
        byte[] r = new byte[31];
        r[9] = (byte) (onlyTemp ? 't' : 's');
        put(r, 14, hundredths(temp));
        put(r, 16, hundredths(hum));
        r[18] = (byte) probe;
        put(r, 19, hundredths(external));
        r[21] = (byte) battery;
        r[22] = (byte) (askRead ? 0x06 : 0);
        // Unlike a real radio, each advertisement reaches the scan callbacks directly and at once
        // on the caller's thread, with the fixed rssi field and a 31-byte record whose other bytes
        // all stay zero.
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            cb.onLeScan(device, rssi, r);
        }
    }

    /** Lets time pass in 100 ms steps: the thermometers that are on advertise each second and the app's loopers run what falls due. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            if (t % 1000 == 0) {
                for (BleThermometer th : new ArrayList<>(ALL)) {
                    if (th.on && th.app == RuntimeEnvironment.getApplication()) th.advertise();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l.getThread().isAlive()) shadowOf(l).idle();
            }
        }
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static UUID uuid(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    private void connected(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(uuid(0xfff0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        int[][] chars = {{0xfff1, rw}, {0xfff2, BluetoothGattCharacteristic.PROPERTY_READ},
                {0xfff6, BluetoothGattCharacteristic.PROPERTY_NOTIFY},
                {0xfff8, BluetoothGattCharacteristic.PROPERTY_WRITE}, {0xfff9, BluetoothGattCharacteristic.PROPERTY_WRITE}};
        for (int[] c : chars) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid(c[0]), c[1], 0);
            ch.setValue(new byte[0]); // the shadow answers a read only when a value is set
            service.addCharacteristic(ch);
        }
        ShadowBluetoothGatt sg = Shadow.extract(gatt);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(service.getCharacteristic(uuid(0xfff6)));
        sg.setGattCallback(new Link(sg.getGattCallback(), service.getCharacteristic(uuid(0xfff6))));
    }

    /** Sits between the shadow and the app's callback: answers reads, takes writes, sends notifications. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic fff6;

        Link(BluetoothGattCallback app, BluetoothGattCharacteristic fff6) {
            this.app = app;
            this.fff6 = fff6;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            app.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            // Every read other than fff2 answers the whole config, whichever characteristic was
            // asked for, and the value the shadow passed in is ignored.
            byte[] v = config.clone();
            if (id(c) == 0xfff2) {
                v = new byte[5];
                put(v, 0, hundredths(temp));
                put(v, 2, hundredths(hum));
                v[4] = (byte) ('0' + probe);
            }
            c.setValue(v);
            app.onCharacteristicRead(g, c, v, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = c.getValue();
            // A write to fff1 with the wrong length or CRC is dropped without a trace: the app
            // still receives the status the shadow gave, as if it had been taken.
            if (id(c) == 0xfff1 && v.length == 16 && crc(v, 0, 14) == ((v[14] & 0xff) | (v[15] & 0xff) << 8)) {
                config = v.clone();
            } else if (id(c) == 0xfff9 && v[0] == 0x01) {
                tempHistory.clear();
                humHistory.clear();
            }
            app.onCharacteristicWrite(g, c, status);
            // The notifications for a history command are delivered inside this write callback,
            // right after the app's onCharacteristicWrite returns. On a device they arrive later,
            // as separate events.
            if (id(c) == 0xfff8) {
                List<Float> h = v[0] <= 2 || v[0] == 7 ? tempHistory : humHistory;
                byte[] content = content(h);
                int start = (h.size() / 10 * 4 + 19) / 20 * 20;
                if (v[0] == 2 || v[0] == 4) {
                    byte[] header = new byte[6];
                    for (int i = 0; i < 4; i++) header[i] = (byte) (h.size() >> (8 * i));
                    put(header, 4, crc(header, 0, 4));
                    notify(g, header);
                } else if (v[0] == 1 || v[0] == 3) {
                    for (int i = 0; i < content.length; i += 20) notify(g, Arrays.copyOfRange(content, i, i + 20));
                } else if (v[0] == 7 || v[0] == 8) {
                    int n = h.size() / 10 * 4;
                    byte[] joined = new byte[n + h.size() % 10 * 2];
                    System.arraycopy(content, 0, joined, 0, n);
                    System.arraycopy(content, start, joined, n, joined.length - n);
                    byte[] crc = new byte[2];
                    put(crc, 0, crc(joined, 0, joined.length) + (badCrc ? 1 : 0));
                    notify(g, crc);
                }
            }
        }

        private void notify(BluetoothGatt g, byte[] value) {
            fff6.setValue(value);
            app.onCharacteristicChanged(g, fff6);
        }
    }

    /** Each ten values travel as their first and last (4 bytes), in 20-byte frames; the rest one by one in a last frame. */
    private static byte[] content(List<Float> h) {
        int pairs = h.size() / 10, rest = h.size() % 10;
        int start = (pairs * 4 + 19) / 20 * 20;
        byte[] b = new byte[start + (rest > 0 ? 20 : 0)];
        for (int i = 0; i < pairs; i++) {
            put(b, 4 * i, hundredths(h.get(10 * i)));
            put(b, 4 * i + 2, hundredths(h.get(10 * i + 9)));
        }
        for (int i = 0; i < rest; i++) put(b, start + 2 * i, hundredths(h.get(pairs * 10 + i)));
        return b;
    }

    private static int id(BluetoothGattCharacteristic c) {
        return (int) (c.getUuid().getMostSignificantBits() >>> 32);
    }

    private static int hundredths(float v) {
        return Math.round(v * 100);
    }

    private static void put(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    /** CRC-16/MODBUS. */
    private static int crc(byte[] b, int from, int to) {
        int crc = 0xffff;
        for (int i = from; i < to; i++) {
            crc ^= b[i] & 0xff;
            for (int j = 0; j < 8; j++) crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xa001 : crc >> 1;
        }
        return crc;
    }
}
