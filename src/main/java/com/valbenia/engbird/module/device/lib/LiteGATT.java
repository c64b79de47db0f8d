/*
 * Finds one BLE peripheral by address, connects to its GATT server and reads a characteristic,
 * reporting each step as a DeviceConnectEvent on EventBus. discoverAndConnect starts a scan.
 * leScanCallback matches the address and calls onDiscoveredAndConnect, whose gattCallback starts
 * service discovery on connect, maps the characteristics of service fff0 by short id, then reads
 * fff2 after delayMillis. Scan callbacks, GATT callbacks and the instance's own handler thread all
 * read and write connectionState, bluetoothGatt and mapGattCharacteristic. Connected instances are
 * kept in a static map by address, so checkDeviceStateAndDisconnect can send each one the fff9
 * close byte and then disconnect it.
 */
package com.valbenia.engbird.module.device.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.event.DeviceConnectEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/*
 * 用于提供超简单的GATT读取
 */
public class LiteGATT {
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * Set to connecting when a scan starts, to connected by the GATT callback, and back to
     * disconnected on scan timeout, final link loss or disconnect().
     */
    private int connectionState = STATE_DISCONNECTED;
    private BluetoothAdapter bluetoothAdapter;
    private boolean mScanning;
    private static final long SCAN_PERIOD = 1000 * 10;
    private Runnable scanTimeout;
    // Reconnects after status 133 in a row; after 3 the link is given up as disconnected.
    private int reconnectCount;
    private String bluetoothDeviceAddress;
    private BluetoothGatt bluetoothGatt;
    private static final String TAG = "LiteGATT";
    /**
     * Shared by all instances; onDiscoveredAndConnect stores this instance under the device
     * address, replacing any earlier instance for the same address.
     */
    private static Map<String, LiteGATT> mapInstance = new HashMap<String, LiteGATT>();
    /**
     * Delay in ms used both for the status-133 reconnect retry and for the first read after
     * service discovery.
     */
    public int delayMillis = 500;

    HandlerThread handlerThread;
    /**
     * Runs the scan timeout, reconnect retry, delayed read and delayed disconnect tasks on this
     * instance's own thread rather than the main thread.
     */
    private Handler handler;

    /**
     * Set only when the scan finds the wanted address; while it is null, the scan timeout knows
     * nothing was found.
     */
    BluetoothDevice bleDevicePrepareToConnect;

    /**
     * Keyed by short characteristic id such as fff2 or fff9; filled on service discovery and
     * cleared when the gatt is closed.
     */
    Map<String, BluetoothGattCharacteristic> mapGattCharacteristic;

    public LiteGATT() {
        handlerThread = new HandlerThread("handlerLiteGATT");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        mapGattCharacteristic = new HashMap<String, BluetoothGattCharacteristic>();

    }

    /**
     * Ignored unless the state is disconnected, so calls made while a scan or connection is in
     * progress do nothing. The adapter is fetched on first use.
     */
    public void discoverAndConnect(String address) {
        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) MainApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (connectionState == STATE_DISCONNECTED) {
            bluetoothDeviceAddress = address;
            // A device found by an earlier scan would keep this scan's timeout from reporting.
            bleDevicePrepareToConnect = null;
            scanLeDevice(true);
            connectionState = STATE_CONNECTING;
        }
    }

    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    Log.d(TAG, "onLeScan: " + device.getAddress());
                    // Exact string compare, so the address given to discoverAndConnect must match
                    // the case the system reports.
                    if (device.getAddress().equals(bluetoothDeviceAddress)) {
                        scanLeDevice(false);
                        bluetoothAdapter.cancelDiscovery();

                        bleDevicePrepareToConnect = device;
                        onDiscoveredAndConnect(device);

                    }
                }
            };

    /**
     * Enabling schedules a stop after SCAN_PERIOD (10 000 ms). That task is not removed when the
     * device is found early; it still runs, but only reports failure if no device was found. A new
     * scan removes the task left by an earlier one, so it cannot end the new scan early.
     */
    private void scanLeDevice(final boolean enable) {

        if (enable) {
            handler.removeCallbacks(scanTimeout);
            // Stops scanning after a pre-defined scan period.
            handler.postDelayed(scanTimeout = new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    // Only when no device was found does the timeout post STATE_NOTFOUND and free
                    // the state for a new discoverAndConnect.
                    if (bleDevicePrepareToConnect == null) {
                        EventBus.getDefault().post(new DeviceConnectEvent(DeviceConnectEvent.STATE_NOTFOUND));
                        connectionState = STATE_DISCONNECTED;
                    }
                }
            }, SCAN_PERIOD);

            mScanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            mScanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Asks the system BluetoothManager instead of connectionState, so it sees links dropped
     * outside this class; returns false until a scan has found the device.
     */
    public boolean isConnectedOfGATT() {
        if (bleDevicePrepareToConnect == null) {
            return false;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) MainApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        int connectState = bluetoothManager.getConnectionState(bleDevicePrepareToConnect, BluetoothProfile.GATT);
        if (connectState == BluetoothProfile.STATE_CONNECTED) { //获取连接状态
            return true;
        }
        return false;
    }

    /**
     * Reflects only connectionState, which becomes connected in onConnectionStateChange before
     * services have been discovered.
     */
    public boolean isConnected() {
        if (connectionState == STATE_CONNECTED) {
            return true;
        }
        return false;
    }

    private void onDiscoveredAndConnect(BluetoothDevice device) {
        scanLeDevice(false);
        connectionState = STATE_CONNECTING;
        reconnectCount = 0;
        EventBus.getDefault().post(new DeviceConnectEvent(DeviceConnectEvent.STATE_CONNECTING));
        // autoConnect is false, asking for a direct connection; gattCallback receives every later
        // state change of this link.
        bluetoothGatt = device.connectGatt(MainApplication.getContext(), false, gattCallback);
        bluetoothGatt.connect();
        // Needs bleDevicePrepareToConnect, which leScanCallback sets just before calling this
        // method.
        saveInstance();
    }


    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {


                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        connectionState = STATE_CONNECTED;
                        // Resetting here gives a later drop a fresh set of three status-133
                        // retries.
                        reconnectCount = 0;
                        //连接已经建立
                        {
                            EventBus.getDefault().post(new DeviceConnectEvent(DeviceConnectEvent.STATE_CONNECTED));
                            Log.d(TAG, "Connected to GATT server.");

                            //我们现在需要发现BLE服务。
                            Log.d(TAG, "Attempting to start service discovery:" +
                                    bluetoothGatt.discoverServices());
                        }
                        return;
                    }
                    //连接断开
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // On status 133 the existing gatt is kept, the state goes back to
                        // connecting and connect() is retried after delayMillis (500 ms by
                        // default), up to 3 times in a row. Any other status, or a fourth 133,
                        // closes it, resets the state and posts STATE_DISCONNECTED.
                        if (status == 133 && reconnectCount++ < 3) {
                            connectionState = STATE_CONNECTING;

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // During the delay, another disconnect event may have closed
                                    // and nulled the gatt.
                                    if (bluetoothGatt != null) {
                                        bluetoothGatt.connect();
                                    } else {
                                        connectionState = STATE_DISCONNECTED;
                                        Log.d(TAG, "bluetoothGatt Error & null");
                                        EventBus.getDefault().post(new DeviceConnectEvent(BluetoothProfile.STATE_DISCONNECTED));
                                    }
                                }
                            }, delayMillis);


                        } else {
                            Log.d(TAG, "onConnectionStateChange: bluetoothGatt.close()");
                            bluetoothGatt.close();

                            Log.d(TAG, "Disconnected from GATT server.");
                            connectionState = STATE_DISCONNECTED;
                            EventBus.getDefault().post(new DeviceConnectEvent(BluetoothProfile.STATE_DISCONNECTED));
                            Log.d(TAG, "run: onConnectionStateChange: bluetoothGatt = null");
                            // Nulling this and dropping the closed link's characteristics makes
                            // later readRealTimeData, disconnect and the retry task treat the link
                            // as gone.
                            bluetoothGatt = null;
                            mapGattCharacteristic.clear();
                        }
                        return;
                    }
                    Log.d(TAG, "onConnectionStateChange: " + newState);

                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        for (BluetoothGattService service : gatt.getServices()) {
                            // Reduces a full UUID to a short id:
                            // "0000fff0-0000-1000-8000-00805f9b34fb" splits to "0000fff0", which
                            // becomes "fff0". Ids not starting with 0000fff keep all eight
                            // characters.
                            String uuid = service.getUuid().toString().split("-")[0].toLowerCase().replace("0000fff", "fff");
                            Log.d(TAG, "onServicesDiscovered: " + uuid);
                            // Only characteristics under service fff0 are kept; a repeated short
                            // id overwrites the earlier entry.
                            if (uuid.equals("fff0")) {
                                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                                    uuid = characteristic.getUuid().toString().split("-")[0].toLowerCase().replace("0000fff", "fff");
                                    mapGattCharacteristic.put(uuid, characteristic);
                                }
                            }
                        }
                        Log.d(TAG, "onServicesDiscovered: over");
                        // STATE_PREPARED is posted once the map is filled, before the first read
                        // is scheduled.
                        EventBus.getDefault().post(new DeviceConnectEvent(DeviceConnectEvent.STATE_PREPARED));
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                readRealTimeData();
                            }
                        }, delayMillis);

                    } else {
                        // A failed discovery posts no event and schedules no read, leaving the map
                        // as it was.
                        Log.d(TAG, "onServicesDiscovered received: " + status);
                    }
                }


                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    // Only a successful read of fff2 posts STATE_READED; the event carries the
                    // state and not the value read.
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        String uuid = characteristic.getUuid().toString().split("-")[0].toLowerCase().replace("0000fff", "fff");
                        if (uuid.equals("fff2")) {
                            byte[] data = characteristic.getValue();
                            EventBus.getDefault().post(new DeviceConnectEvent(DeviceConnectEvent.STATE_READED));
                        }


                    }

                }

            };

    /**
     * Does nothing if fff2 was not discovered on the current link. The characteristics are dropped
     * when the gatt is closed, so bluetoothGatt is non-null whenever fff2 is present.
     */
    public void readRealTimeData() {

        if (mapGattCharacteristic.containsKey("fff2")) {
            bluetoothGatt.readCharacteristic(mapGattCharacteristic.get("fff2"));
        }
    }

    /**
     * Stops any scan. If a gatt exists, it writes the close byte and waits 1000 ms on the handler
     * thread before gatt.disconnect(), leaving time for the write; connectionState is reset after
     * that delay, or at once if there is no gatt.
     */
    public void disconnect() {
        scanLeDevice(false);
        if (bluetoothGatt != null) {
            /**
             * 主动断开连接
             */
            Log.d(TAG, "run: bluetoothGatt Send Close x06");
            sendDisconnectData();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (bluetoothGatt != null) {
                        bluetoothGatt.disconnect();
                        Log.d(TAG, "run: bluetoothGatt by: bluetoothGatt.disconnect()");
                    }
                    connectionState = STATE_DISCONNECTED;
                }
            }, 1000);
        } else {
            connectionState = STATE_DISCONNECTED;
        }

    }
    /*
     *
     * checkDeviceStateAndDisconnect
     *
     * 从维护的对象map，发现设备是否连接，
     *
     */

    public static void checkDeviceStateAndDisconnect() {

        // Iterates over a copy of the keys, and only instances the system reports as
        // GATT-connected are sent disconnect().
        List<String> keyDevices = new ArrayList<String>(mapInstance.keySet());
        for (String deviceKey : keyDevices) {
            Log.d(TAG, "checkDeviceStateAndDisconnect: " + deviceKey);

            LiteGATT liteGATT = mapInstance.get(deviceKey);
            if(liteGATT == null){
                Log.d(TAG, "checkDeviceStateAndDisconnect: Null");
                continue;
            }
            if (liteGATT.isConnectedOfGATT()) {
                if (liteGATT.isConnectedOfGATT()) {
                    Log.d(TAG, "checkDeviceStateAndDisconnect  disconnect");
                    liteGATT.disconnect();
                }else{
                    Log.d(TAG, "checkDeviceStateAndDisconnect: Nothing");
                }
            }else{
                Log.d(TAG, "checkDeviceStateAndDisconnect: Not Connected");
            }
        }
    }

    /**
     * Keyed by the found device's address, so bleDevicePrepareToConnect must already be set.
     */
    public void saveInstance() {
        mapInstance.put(bleDevicePrepareToConnect.getAddress(), this);
    }

    /**
     * Writes the single byte 0x06 to characteristic fff9 if it was discovered on this link;
     * without fff9 nothing is sent.
     */
    public void sendDisconnectData() {
        byte[] data = {0x06};

        if (mapGattCharacteristic.containsKey("fff9")) {
            BluetoothGattCharacteristic bluetoothGattCharacteristic = mapGattCharacteristic.get("fff9");
            bluetoothGattCharacteristic.setValue(data);
            bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
        }

    }


}
