/*
 * Clears a device's history over Bluetooth LE, one session per instance. It scans for up to
 * SCAN_PERIOD for the configured address, opens a GATT link and gathers the characteristics of
 * service fff0 under short UUIDs. After delayMillis it writes 0x01 to fff9, and a successful write
 * calls disconnect(). That writes 0x06 to fff9 and drops the link one second later, and the
 * connection callback then closes it. Each stage is reported by posting a
 * DeviceHistoryDataClearEvent on the default EventBus. connectionState gates new sessions, and a
 * static map of instances by address lets checkDeviceStateAndDisconnect end sessions whose link
 * the system still reports as connected.
 */
package com.valbenia.engbird.module.history.lib;

import android.annotation.SuppressLint;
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
import android.util.Log;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.event.DeviceHistoryDataClearEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class HistoryClearDataGATT {
    private static final String TAG = "HistoryClearDataGATT";
    /**
     * Session states held in connectionState; they are this class's own values, separate from the
     * BluetoothProfile states that the GATT callback receives.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True between startLeScan and the next stop, whether that stop comes from a match, the
     * timeout or disconnect(); onLeScan drops every result while it is false.
     */
    private boolean mScanning;
    /**
     * Built with the no-argument Handler constructor, so it runs its posts on the Looper of the
     * thread that created this object, and that thread must have a Looper; the scan timeout, the
     * connect retry, the delayed reset write and the delayed disconnect all go through it.
     */
    private Handler handler;
    // Stops scanning after 10 seconds.
    private static final long SCAN_PERIOD = 10000;
    private String bluetoothDeviceAddress;
    private BluetoothGatt bluetoothGatt;
    /**
     * Only STATE_DISCONNECTED lets discoverAndConnectToClearData start a session; it is written
     * both from handler posts and from inside the GATT callback.
     */
    private int connectionState = STATE_DISCONNECTED;
    /**
     * Wait in milliseconds before the reconnect attempt after a status-133 disconnect and before
     * the reset write that follows service discovery.
     */
    public int delayMillis = 500;

    /**
     * Filled by saveInstance after each successful connectGatt, one entry per device address; a
     * later instance for the same address replaces the earlier one, and entries stay after their
     * session ends.
     */
    private static Map<String, HistoryClearDataGATT> mapInstance = new HashMap<>();

    public HistoryClearDataGATT() {
        handler = new Handler();
    }

    /**
     * Starts a session for the given address unless one is running or still inside disconnect()'s
     * one-second wait, in which case it returns without doing anything. The adapter is fetched
     * from the application context on the first call only. Results arrive only as events.
     */
    public void discoverAndConnectToClearData(String mBluetoothDeviceAddress) {
        if (bluetoothAdapter == null) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) MainApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (connectionState != STATE_DISCONNECTED) {
            return;
        }
        this.bluetoothDeviceAddress = mBluetoothDeviceAddress;
        // A device found in an earlier session, or that session's scan timeout still pending,
        // must not decide whether this scan finds one.
        handler.removeCallbacksAndMessages(null);
        bleDevicePrepareToConnect = null;
        scanLeDevice(true);
        connectionState = STATE_CONNECTING;
        // 开始发现相匹配的设备
    }

    /**
     * The device matched in the current session. Null means none has been found yet, which the
     * scan timeout reads as not found; isConnectedOfGATT returns false while it is null, and
     * saveInstance needs it set.
     */
    BluetoothDevice bleDevicePrepareToConnect;
    /**
     * Kept in a field because the same callback object must be passed to both startLeScan and
     * stopLeScan. Results for any address other than bluetoothDeviceAddress are ignored.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d(TAG, "onLeScan: " + device.getAddress());
            if (!device.getAddress().equals(bluetoothDeviceAddress)) {
                // 寻找的设备不相同则直接返回
                return;
            }
            // A result still on its way when the scan stopped connects nothing again.
            if (!mScanning) {
                return;
            }

            // Stopping first clears mScanning, so a second result for the same address returns
            // above instead of opening a second link.
            scanLeDevice(false);
            // Set before connecting so that the pending timeout sees a found device and leaves
            // connectionState and the events alone.
            bleDevicePrepareToConnect = device;

            onDiscoveredAndConnect(device);
        }
    };

    @SuppressLint("MissingPermission")
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            handler.postDelayed(new Runnable() {
                @SuppressLint("MissingPermission")
                @Override
                public void run() {
                    mScanning = false;
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    if (bleDevicePrepareToConnect == null) {
                        EventBus.getDefault().post(new DeviceHistoryDataClearEvent(DeviceHistoryDataClearEvent.STATE_NOTFOUND));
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
     * Asks the system's BluetoothManager for the GATT link state of the matched device instead of
     * reading connectionState, so the answer follows the actual link.
     */
    public boolean isConnectedOfGATT() {
        if (bleDevicePrepareToConnect == null) {
            return false;
        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) MainApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getConnectionState(bleDevicePrepareToConnect, BluetoothGatt.GATT) == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isConnected() {
        return connectionState == STATE_CONNECTED;
    }

    @SuppressLint("MissingPermission")
    private void onDiscoveredAndConnect(BluetoothDevice device) {
        scanLeDevice(false);
        connectionState = STATE_CONNECTING;
        EventBus.getDefault().post(new DeviceHistoryDataClearEvent(DeviceHistoryDataClearEvent.STATE_CONNECTING));
        // autoConnect false asks for a direct connection attempt; gattCallback then receives every
        // link, service and write event for this instance.
        bluetoothGatt = device.connectGatt(MainApplication.getContext(), false, gattCallback);
        if (bluetoothGatt == null) {
            connectionState = STATE_DISCONNECTED;
            EventBus.getDefault().post(new DeviceHistoryDataClearEvent(DeviceHistoryDataClearEvent.STATE_ERROR));
            return;
        }
        // connect() is also called on the fresh handle, and the instance is registered under the
        // device address only once a handle exists.
        bluetoothGatt.connect();
        saveInstance();
    }

    /**
     * Ends the session in two steps. The 0x06 command is written at once; 1000 ms later the link
     * is dropped and connectionState returns to disconnected, so no new session can start during
     * that second. The handle is closed and nulled later, in onConnectionStateChange. Without a
     * handle only the state is reset.
     */
    @SuppressLint("MissingPermission")
    public void disconnect() {
        scanLeDevice(false);
        if (bluetoothGatt != null) {
            Log.d(TAG, "run: bluetoothGatt Send Close x06");
            sendDisconnectData();

            handler.postDelayed(new Runnable() {
                @SuppressLint("MissingPermission")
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

    /**
     * Walks a snapshot of the registered addresses and skips null entries. Each instance is asked
     * for its system-reported link state, and those reported connected get disconnect().
     */
    public static void checkDeviceStateAndDisconnect() {
        List<String> strings = new ArrayList<>(mapInstance.keySet());
        for (String mac: strings) {
            Log.d(TAG, "checkDeviceStateAndDisconnect: " + mac);
            HistoryClearDataGATT instance = mapInstance.get(mac);
            if (instance == null) {
                Log.d(TAG, "checkDeviceStateAndDisconnect: Null");
                continue;
            }
            if (instance.isConnectedOfGATT()) {
                if (instance.isConnectedOfGATT()) {
                    Log.d(TAG, "checkDeviceStateAndDisconnect  disconnect");
                    instance.disconnect();
                } else {
                    Log.d(TAG, "checkDeviceStateAndDisconnect: Nothing");
                }
            } else {
                Log.d(TAG, "checkDeviceStateAndDisconnect: Not Connected");
            }
        }
    }

    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
                    // The link state comes in newState; connectionState moves to connected before
                    // the event is posted.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        connectionState = STATE_CONNECTED;
                        EventBus.getDefault().post(new DeviceHistoryDataClearEvent(DeviceHistoryDataClearEvent.STATE_CONNECTED));

                        Log.d(TAG, "Connected to GATT server.");
                        // Attempts to discover services after successful connection.
                        Log.d(TAG, "Attempting to start service discovery:" +
                                bluetoothGatt.discoverServices());

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                        // For status 133 the handle is kept and connect() is tried again after
                        // delayMillis, and each such disconnect schedules one more attempt; if the
                        // handle was nulled in the meantime, the session ends with the
                        // disconnected event instead.
                        if (status == 133) {
                            handler.postDelayed(new Runnable() {
                                @SuppressLint("MissingPermission")
                                @Override
                                public void run() {
                                    if (bluetoothGatt != null)
                                        bluetoothGatt.connect();
                                    else {
                                        connectionState = STATE_DISCONNECTED;
                                        Log.d(TAG, "bluetoothGatt Error & null");
                                        EventBus.getDefault().post(new DeviceHistoryDataClearEvent(DeviceHistoryDataClearEvent.STATE_DISCONNECTED));
                                    }
                                }
                            }, delayMillis);
                        } else {
                            // Any other disconnect closes and nulls the handle, and later steps
                            // check that null to detect a dropped link. The fail event is added
                            // whenever connectionState is not STATE_CONNECTED at this moment, for
                            // example when the link drops before it was ever connected.
                            Log.d(TAG, "onConnectionStateChange: bluetoothGatt.close()");
                            bluetoothGatt.close();
                            bluetoothGatt = null;
                            Log.d(TAG, "run: onConnectionStateChange: bluetoothGatt = null");
                            EventBus.getDefault().post(new DeviceHistoryDataClearEvent(DeviceHistoryDataClearEvent.STATE_DISCONNECTED));
                            Log.d(TAG, "Disconnected from GATT server.");
                            if (connectionState != STATE_CONNECTED) {
                                EventBus.getDefault().post(new DeviceHistoryDataClearEvent(DeviceHistoryDataClearEvent.STATE_DISCONNECTED_AND_FAIL));
                            }
                            connectionState = STATE_DISCONNECTED;
                        }
                    } else {
                        Log.d(TAG, "onConnectionStateChange: " + newState);
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        List<BluetoothGattService> gattServices = gatt.getServices();
                        for (BluetoothGattService gattService : gattServices) {
                            // Shortens the UUID to its first dash-separated group, lowercased,
                            // with 0000fff replaced by fff; a first group of 0000fff0 becomes
                            // fff0, while 0000180a stays as it is, so only fff-prefixed UUIDs get
                            // the short form.
                            String serviceUUID = gattService.getUuid().toString().split("-")[0].toLowerCase().replace("0000fff", "fff");
                            Log.d(TAG, "onServicesDiscovered: " + serviceUUID);
                            if (serviceUUID.equals("fff0")) {
                                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                                    String characteristicUUID = gattCharacteristic.getUuid().toString().split("-")[0].toLowerCase().replace("0000fff", "fff");
                                    // Keyed by short UUID, so a repeated key keeps the last
                                    // characteristic; entries are only added or replaced, never
                                    // cleared, on this instance.
                                    mapGattCharacteristic.put(characteristicUUID, gattCharacteristic);
                                }
                            }

                        }
                        Log.d(TAG, "onServicesDiscovered: over");

                        // Discovery can finish after onConnectionStateChange has closed and nulled
                        // the handle; that case is reported as an error and no write is scheduled.
                        if (bluetoothGatt == null) {
                            EventBus.getDefault().post(new DeviceHistoryDataClearEvent(DeviceHistoryDataClearEvent.STATE_ERROR));
                        } else {
                            EventBus.getDefault().post(new DeviceHistoryDataClearEvent(DeviceHistoryDataClearEvent.STATE_PREPARED));
                            handler.postDelayed(new Runnable() {
                                @SuppressLint("MissingPermission")
                                @Override
                                public void run() {
                                    resetHistoryData();
                                }
                            }, delayMillis);
                        }
                    } else {
                        Log.d(TAG, "onServicesDiscovered received: " + status);
                        // A failed discovery ends the session as an unknown error.
                        EventBus.getDefault().post(new DeviceHistoryDataClearEvent(DeviceHistoryDataClearEvent.STATE_ERROR));
                        disconnect();
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);
                    // Only a successful reset (0x01) to fff9 ends the session with 7. A failed write
                    // other than the disconnect command (0x06) posts -2 and disconnects, while
                    // successful writes elsewhere are ignored; the disconnect command is not sent
                    // again for its own failure, the link is dropped anyway.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        String characteristicUUID = characteristic.getUuid().toString().split("-")[0].toLowerCase().replace("0000fff", "fff");
                        if (characteristicUUID.equals("fff9") && characteristic.getValue()[0] == 0x01) {
                            EventBus.getDefault().post(new DeviceHistoryDataClearEvent(DeviceHistoryDataClearEvent.STATE_WRITED));
                            disconnect();
                        }
                    } else if (characteristic.getValue()[0] != 6) {
                        EventBus.getDefault().post(new DeviceHistoryDataClearEvent(DeviceHistoryDataClearEvent.STATE_DISCONNECTED_AND_FAIL));
                        disconnect();
                    }
                }
            };


//////////////////////////////////////   连接成功开始写入   ///////////////////////////////////////////

    Map<String, BluetoothGattCharacteristic> mapGattCharacteristic = new HashMap<>();

    /**
     * Throws NullPointerException if called before a device has matched; onDiscoveredAndConnect
     * calls it only after onLeScan has set the device.
     */
    public void saveInstance() {
        mapInstance.put(bleDevicePrepareToConnect.getAddress(), this);
    }

    /**
     * 断开连接命令
     */
    @SuppressLint("MissingPermission")
    public void sendDisconnectData() {
        // A single byte 6 is written to fff9 only if discovery stored it; otherwise nothing is
        // sent and disconnect() still drops the link after its delay.
        byte[] command = new byte[1];
        command[0] = 6;

        String uuid = "fff9";

        if (mapGattCharacteristic.containsKey(uuid)) {
            BluetoothGattCharacteristic bluetoothGattCharacteristic = mapGattCharacteristic.get(uuid);
            bluetoothGattCharacteristic.setValue(command);
            bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
        }

    }

    /**
     * 重制历史记录命令
     */
    @SuppressLint("MissingPermission")
    public void resetHistoryData() {
        // The single byte 0x01 is the value onCharacteristicWrite matches before posting the
        // written event and calling disconnect().
        byte[] command = new byte[1];
        command[0] = 0x01;

        String uuid = "fff9";

        // Skipped when fff9 is absent. The session then waits for a disconnect rather than ending
        // through onCharacteristicWrite. A link dropped during the delay before this write posts
        // -4 and writes nothing.
        if (bluetoothGatt == null) {
            EventBus.getDefault().post(new DeviceHistoryDataClearEvent(DeviceHistoryDataClearEvent.STATE_ERROR));
        } else if (mapGattCharacteristic.containsKey(uuid)) {
            BluetoothGattCharacteristic bluetoothGattCharacteristic = mapGattCharacteristic.get(uuid);
            bluetoothGattCharacteristic.setValue(command);

            bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
        }
    }

}
