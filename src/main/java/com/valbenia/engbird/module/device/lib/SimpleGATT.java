/*
 * Manages one BLE connection to a device chosen by its Bluetooth address. It finds the device
 * either through a timed LE scan or from a cached RSSI table, opens a GATT connection, indexes the
 * fff0 service and then reads and writes its characteristics. Every outcome reaches the rest of
 * the app as a DeviceConnectEvent or a data event on the default EventBus rather than as a return
 * value. Delays and timeouts run on a per-instance HandlerThread, and a successful connect clears
 * all of them at once. Shared state lives in connectionState, bluetoothGatt, the characteristic
 * map and the cached cfgData, which readCfgData must fill before any write method does anything.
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
import com.valbenia.engbird.bean.DeviceStructCfgData;
import com.valbenia.engbird.bean.DeviceStructRealTimeData;
import com.valbenia.engbird.event.DeviceConnectEvent;
import com.valbenia.engbird.event.DeviceSettingResetHistoryEvent;
import com.valbenia.engbird.event.DeviceUpdateCacheDataEvent;
import com.valbenia.engbird.lib.SimpleBluetoothManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class SimpleGATT {
    private static final String TAG = "SimpleGATT";
    /**
     * Decoded block from characteristic fff1; stays null until a read or a successful fff1 write,
     * and the write methods patch its bytes array in place before sending it back.
     */
    DeviceStructCfgData cfgData;
    /**
     * Replaced with a freshly decoded block on each successful read of fff2.
     */
    DeviceStructRealTimeData realTimeData;
    BluetoothDevice bleDevice;
    /**
     * Characteristics of service fff0 keyed by shortened UUID such as fff1, fff2 or fff9; filled
     * by onServicesDiscovered, and each read or write method silently does nothing while its key
     * is absent.
     */
    Map<String, BluetoothGattCharacteristic> mapGattCharacteristic = new HashMap<>();
    /**
     * Signal floor in dBm; a reading is accepted only when it lies between this value and 10
     * inclusive, so -90 is rejected and -70 accepted.
     */
    private int minRSSI = -85 ;
    /**
     * Kept by this class itself and read by isConnected; it can differ from what the system
     * reports through isConnectedOfGATT.
     */
    private int connectionState = STATE_DISCONNECTED;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * Pause in milliseconds before starting a scan, before each connect attempt and before the
     * retry after status 133.
     */
    public int delayMillis = 500;

    public String bluetoothDeviceAddress;
    /**
     * Only read by scanLeDevice: when true no scan timeout is posted, so the scan runs until the
     * target is accepted or disconnect stops it.
     */
    public boolean isWeakRSSILastConnecting;
    /**
     * Reset at each scan start and set when the scan callback accepts the target.
     */
    private Boolean deviceFounded = false;

    // 创建一个Map来保存实例
    private static Map<String, SimpleGATT> mapInstance = Collections.synchronizedMap(new HashMap<>());


    /**
     * Each instance starts its own HandlerThread, so the delayed tasks of one instance run one
     * after another on a single background looper.
     */
    private HandlerThread handlerThread;
    private Handler handler;

    public SimpleGATT() {
        // 初始化HandlerThread和Handler
        if (handler == null) {
            handlerThread = new HandlerThread("handlerSimpleGATT");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }


    /**
     * Needs the device already cached by MainApplication, for example by an earlier scan callback;
     * with no cached entry it reports NOTFOUND and returns without scanning. Otherwise, after
     * delayMillis, it starts a scan whose callback connects once the target appears with
     * acceptable signal.
     */
    public void discoverAndConnect(String bluetoothDeviceAddress) {

        bleDevice = MainApplication.getIntance().getBleDevice(bluetoothDeviceAddress);
        if (bleDevice==null) {
            EventBus.getDefault().post(new DeviceConnectEvent(DeviceConnectEvent.STATE_NOTFOUND));
            connectionState = STATE_DISCONNECTED;
            return;
        }

        this.bluetoothDeviceAddress = bluetoothDeviceAddress;

        // The adapter is fetched lazily here, in connectToDevice and in connectWithoutDiscover,
        // since a scan or connect can start from any of them.
        if(bluetoothAdapter ==null){
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) MainApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        this.bluetoothDeviceAddress = bluetoothDeviceAddress;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 这里是您要延迟执行的任务代码
                scanLeDevice(true);
                EventBus.getDefault().post(new DeviceConnectEvent(DeviceConnectEvent.STATE_SEARCH));
            }
        },delayMillis);
    }


    private BluetoothAdapter bluetoothAdapter;
    private boolean mScanning;

    /**
     * 10000 ms, used both for the scan timeout and for the connect watchdog in
     * connectWithoutDiscover.
     */
    private static final long SCAN_PERIOD = 10000;

    /**
     * Runs for every advertisement seen during a scan and caches each device in MainApplication,
     * so later getBleDevice lookups by address in discoverAndConnect and connectWithoutDiscover
     * can find it.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            device.getName();
            String address = device.getAddress();
            MainApplication.getIntance().saveBleDevice(address,device);

            Log.d(TAG, "onLeScan: " + device.getAddress());
            if (device.getAddress().equals(bluetoothDeviceAddress)) {

                // With minRSSI at -85, a reading of -90 is logged and ignored, and scanning
                // continues in case a stronger advertisement arrives before the timeout.
                if (rssi < minRSSI || rssi > 10) {
                    Log.d(TAG, "onLeScan: 设备已经发现 但是信号太低：" + rssi);
                    return;
                }

                // Marking the device found before stopping the scan keeps the pending timeout from
                // posting NOTFOUND; the connect itself is deferred by delayMillis onto the handler
                // thread.
                deviceFounded = true;
                scanLeDevice(false);
                Log.d(TAG, "onLeScan: 设备已经发现 " + device.getAddress());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 获取与目标设备的连接
                        connectToDevice(device);
                    }
                }, delayMillis);
            }
        }
    };

    /**
     * true resets deviceFounded, arms a SCAN_PERIOD timeout and starts the LE scan; false only
     * stops it, which disconnect uses to end any scan in progress.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            deviceFounded = false;
            // This condition governs only the postDelayed call; mScanning and startLeScan below
            // run whether or not it holds.
            if(isWeakRSSILastConnecting ==false)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    bluetoothAdapter .stopLeScan(leScanCallback);

                    // A timeout reports failure only if the callback never accepted the target
                    // during this scan.
                    if (deviceFounded==false) {
                        EventBus.getDefault().post(new DeviceConnectEvent(DeviceConnectEvent.STATE_NOTFOUND));
                        connectionState = STATE_DISCONNECTED;
                    }
                }
            }, SCAN_PERIOD);

            mScanning = true;
            if (bluetoothAdapter != null)
                bluetoothAdapter .startLeScan(leScanCallback);
        } else {
            mScanning = false;
            if (bluetoothAdapter != null)
                bluetoothAdapter .stopLeScan(leScanCallback);
        }
    }

    /**
     * Opens the GATT link with autoConnect false, so the result and all later steps arrive in
     * gattCallback. The returned BluetoothGatt becomes the object that every read, write and
     * disconnect in this class uses.
     */
    private void connectToDevice(BluetoothDevice device) {
        // 实现设备连接逻辑
        if(bluetoothAdapter ==null){
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) MainApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        bleDevice = device;
        connectionState = STATE_CONNECTING;
        EventBus.getDefault().post(new DeviceConnectEvent(DeviceConnectEvent.STATE_CONNECTING));
        bluetoothGatt = bleDevice.connectGatt(MainApplication.getContext(), false, gattCallback);
        bluetoothGatt.connect();
        // Registration comes after connectGatt, so an instance that never got this far is not
        // reached by checkDeviceStateAndDisconnect.
        saveInstance();
    }


    /**
     * Skips scanning and relies on the RSSI that SimpleBluetoothManager recorded for the address:
     * no entry gives NOTFOUND, a weak one gives RSSI_LOW followed by NEED_RECONNECT, and in both
     * cases pending handler tasks are dropped.
     */
    public void connectWithoutDiscover(String bluetoothDeviceAddress) {

        this.bluetoothDeviceAddress = bluetoothDeviceAddress;
        if (SimpleBluetoothManager.mapDevceRSSI.containsKey(bluetoothDeviceAddress)) {
            int RSSI = SimpleBluetoothManager.mapDevceRSSI.get(bluetoothDeviceAddress);
            Log.d(TAG, "connectWithoutDiscover: RSSI " + RSSI );
            if(RSSI < minRSSI||RSSI>10){
                EventBus.getDefault().post(new DeviceConnectEvent(DeviceConnectEvent.STATE_RSSI_LOW));
                connectionState = STATE_DISCONNECTED;
                handler.removeCallbacksAndMessages(null);
                EventBus.getDefault().post(new DeviceConnectEvent(DeviceConnectEvent.STATE_NEED_RECONNECT));
                return;
            }
        }else{
            EventBus.getDefault().post(new DeviceConnectEvent(DeviceConnectEvent.STATE_NOTFOUND));
            connectionState = STATE_DISCONNECTED;
            handler.removeCallbacksAndMessages(null);
            return;
        }


        //十秒后仍未连接成功就断开
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If no STATE_CONNECTED callback has cleared the handler within SCAN_PERIOD, the
                // link is torn down and NEED_RECONNECT posted. The watchdog is posted before the
                // state check below, so it is armed even when connectionState is already
                // CONNECTING or CONNECTED.
                if (bluetoothGatt != null) {
                    bluetoothGatt.disconnect();
                    if (bluetoothGatt != null) {
                        bluetoothGatt.close();
                        bluetoothGatt = null;
                    }
                }
                connectionState = STATE_DISCONNECTED;
                EventBus.getDefault().post(new DeviceConnectEvent(DeviceConnectEvent.STATE_NEED_RECONNECT));
            }
        },SCAN_PERIOD );

        if(bluetoothAdapter ==null){
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) MainApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }


        // Only a disconnected instance starts a new attempt, with bleDevice refreshed from the
        // MainApplication cache for the current address.
        if(connectionState==STATE_DISCONNECTED) {

            bleDevice = MainApplication.getIntance().getBleDevice(bluetoothDeviceAddress);
            // CONNECTING is set and posted here and again inside connectToDevice after
            // delayMillis, so listeners receive the event twice.
            connectionState = STATE_CONNECTING;
            EventBus.getDefault().post(new DeviceConnectEvent(DeviceConnectEvent.STATE_CONNECTING));
            if(bleDevice !=null)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 获取与目标设备的连接
                    connectToDevice(bleDevice);
                }
            }, delayMillis);
            else
            {
                EventBus.getDefault().post(new DeviceConnectEvent(DeviceConnectEvent.STATE_NOTFOUND));
                connectionState = STATE_DISCONNECTED;
            }
        }
    }


    /**
     * Asks the system BluetoothManager for the GATT profile state of bleDevice instead of trusting
     * connectionState; false when no device has been set.
     */
    public boolean isConnectedOfGATT() {


        if(bleDevice ==null){
            return false;
        }
        BluetoothManager bluetoothManager = (BluetoothManager)MainApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        int state = bluetoothManager.getConnectionState(bleDevice, BluetoothGatt.GATT);
        if (state == BluetoothProfile.STATE_CONNECTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reflects only connectionState, which becomes CONNECTED before services are discovered, so
     * true does not mean the characteristic map is filled yet.
     */
    public boolean isConnected() {
        if(connectionState == STATE_CONNECTED){
            return true;
        }else{
            return  false;
        }
    }



    /**
     * Cancels pending delays and any scan. If a GATT object exists it writes 0x06 to fff9 and
     * calls disconnect a second later, leaving close to the STATE_DISCONNECTED callback.
     * sendDisconnectData only writes while connectionState is CONNECTED.
     */
    public void disconnect() {

        handler.removeCallbacksAndMessages(null);
        scanLeDevice(false);


        if (bluetoothGatt != null ) {

            Log.d(TAG, "run: bluetoothGatt Send Close x06");
            sendDisconnectData();

            // Posting after removeCallbacksAndMessages matters, since posting earlier would have
            // this task cancelled too; the one-second delay lets the fff9 write be issued before
            // the link drops.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 这里是您要延迟执行的任务代码
                    if (bluetoothGatt != null) {
                        bluetoothGatt.disconnect();
                        Log.d(TAG, "run: bluetoothGatt by: bluetoothGatt.disconnect()");
                    }
                    connectionState = STATE_DISCONNECTED;
                }
            },1000);

        }else{

            connectionState = STATE_DISCONNECTED;
        }

    }


    /**
     * Works on a copy of the keys so the loop does not iterate the synchronized map while
     * saveInstance may add to it. Only instances the system reports as GATT-connected get
     * disconnect, and their entries stay in the map.
     */
    public static  void checkDeviceStateAndDisconnect(){
        // 创建一个新的列表，并将 mapInstance 中的所有蓝牙设备添加到这个列表中
        List<String> deviceAddresses = new ArrayList<>(mapInstance.keySet());

        // 使用新创建的列表进行遍历
        for(String deviceAddress : deviceAddresses) {

            // 检查设备状态并断开已连接的设备
            Log.d(TAG, "checkDeviceStateAndDisconnect: " + deviceAddress );
            SimpleGATT gatt = mapInstance.get(deviceAddress);
            if (gatt == null) {
                Log.d(TAG, "checkDeviceStateAndDisconnect: Null" );
                continue;
            }

            if (gatt.isConnectedOfGATT()) {
                if(gatt.isConnectedOfGATT()) {
                    Log.d(TAG, "checkDeviceStateAndDisconnect  disconnect" );
                    gatt.disconnect();
                }
                else{
                   Log.d(TAG, "checkDeviceStateAndDisconnect: Nothing");
                }
            }else{
                Log.d(TAG, "checkDeviceStateAndDisconnect: Not Connected");
            }

        }
    }

    /**
     * Keyed by device address, so a later instance for the same address replaces the earlier one;
     * bleDevice must be non-null here.
     */
    public void saveInstance() {
        // 将实例保存到Map中
        mapInstance.put(bleDevice.getAddress(), this);
    }




    /**
     * Result handlers for the connection opened in connectToDevice; except onServicesDiscovered
     * they act on the bluetoothGatt field and shared state rather than on their gatt argument.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                // Clearing every pending task cancels the scan timeout and the
                // connectWithoutDiscover watchdog, so neither reports failure after success.
                handler.removeCallbacksAndMessages(null);
                connectionState = STATE_CONNECTED;
                EventBus.getDefault().post(new DeviceConnectEvent(DeviceConnectEvent.STATE_CONNECTED));

                Log.d(TAG, "Connected to GATT server.");
                // Service discovery is started inside this log call; its result arrives in
                // onServicesDiscovered.
                Log.d(TAG, "Attempting to start service discovery:" + bluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                //133
                if(status==133) {
                    // For status 133 the same GATT object is kept and connect is retried after
                    // delayMillis; if the field was cleared meanwhile, the link is reported as
                    // disconnected instead.
                    Log.d(TAG, "onConnectionStateChange: Reconnect at 133");


                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (bluetoothGatt != null)
                                bluetoothGatt.connect();
                            else{
                                connectionState = STATE_DISCONNECTED;
                                Log.d(TAG, "bluetoothGatt Error & null");
                                EventBus.getDefault().post(new DeviceConnectEvent(DeviceConnectEvent.STATE_DISCONNECTED));
                            }


                        }
                    }, delayMillis);


                }else    {
                    //连接已经退出后可以关闭。
                     bluetoothGatt.close();
                    // Any other disconnect closes and drops the GATT object, so the next attempt
                    // needs a fresh connectGatt through connectToDevice.
                    Log.d(TAG, "onConnectionStateChange: bluetoothGatt.close()");
                    connectionState = STATE_DISCONNECTED;

                    Log.d(TAG, "Disconnected from GATT server.");

                    EventBus.getDefault().post(new DeviceConnectEvent(DeviceConnectEvent.STATE_DISCONNECTED));

                    Log.d(TAG, "run: onConnectionStateChange: bluetoothGatt = null");
                     bluetoothGatt = null;
                }


            }else{
                // Intermediate states such as connecting or disconnecting are only logged.
                Log.d(TAG, "onConnectionStateChange: " + newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only service fff0 is indexed. UUIDs are shortened by taking the part before the
                // first dash, lowercasing it and replacing 0000fff with fff, so a UUID starting
                // 0000fff1- becomes fff1.
                List<BluetoothGattService> services = gatt.getServices();
                for (BluetoothGattService service : services) {
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    String serviceUUID = service.getUuid().toString().split("-")[0].toLowerCase().replace("0000fff","fff");
                    Log.d(TAG, "onServicesDiscovered: " + serviceUUID);
                    if (serviceUUID.equals("fff0")) {
                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            String keyChar = characteristic.getUuid().toString().split("-")[0].toLowerCase().replace("0000fff","fff");
                            mapGattCharacteristic.put(keyChar, characteristic);
                        }
                    }
                }
                Log.d(TAG, "onServicesDiscovered: over");


                // PREPARED is posted even when no fff0 service was found, in which case the read
                // and write methods do nothing because their keys are missing.
                EventBus.getDefault().post(new DeviceConnectEvent(DeviceConnectEvent.STATE_PREPARED));

            } else {
                // A failed discovery is only logged; listeners waiting for PREPARED get no event.
                Log.d(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {

            // Reads finish here asynchronously: fff1 replaces cfgData, which the write methods
            // need, and fff2 replaces realTimeData, each forwarded in a
            // DeviceUpdateCacheDataEvent. Failed reads and other characteristics are ignored.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String keyChar = characteristic.getUuid().toString().split("-")[0].toLowerCase().replace("0000fff","fff");
                if(keyChar.equals("fff1")) {
                    byte[] bytes = characteristic.getValue();
                    cfgData = new DeviceStructCfgData(bytes);
                    EventBus.getDefault().post(new DeviceUpdateCacheDataEvent(cfgData));
                }else if (keyChar.equals("fff2")){
                    byte[] bytes = characteristic.getValue();
                    realTimeData = new DeviceStructRealTimeData(bytes);

                    EventBus.getDefault().post(new DeviceUpdateCacheDataEvent(realTimeData));
                }
            }
        }

        @Override
        public void onCharacteristicWrite (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                           int status) {


            super.onCharacteristicWrite(gatt, characteristic, status);

            // getValue returns the bytes this class passed to setValue before writing, so fff1
            // re-decodes the block just sent, bytes 14 and 15 included, and fff9 tells apart the
            // 0x01 from resetHistoryData and the 0x06 from sendDisconnectData.
            String keyChar = characteristic.getUuid().toString().split("-")[0].toLowerCase().replace("0000fff","fff");
            Log.d(TAG, "onCharacteristicWrite: ");

            if (status == BluetoothGatt.GATT_SUCCESS) {

                if(keyChar.equals("fff1")) {
                    byte[] bytes = characteristic.getValue();
                    cfgData = new DeviceStructCfgData(bytes);
                    EventBus.getDefault().post(new DeviceUpdateCacheDataEvent(cfgData));
                }else if (keyChar.equals("fff9")) {
                    byte[] bytes = characteristic.getValue();

                    // Indexing bytes[0] needs a non-empty value, which both fff9 writers supply.
                    if (bytes[0] == 0x01) {
                        EventBus.getDefault().post(new DeviceSettingResetHistoryEvent(DeviceSettingResetHistoryEvent.STATE_WRITE_SUCCESS));
                    }

                    if(bytes[0]==0x06) {
                        Log.d(TAG, "onCharacteristicWrite: 成功写入设备断开连接信号");
                    }
                }

            }
        }
    };

    /**
     * Null before the first connect and again after a non-133 disconnect or after the connect
     * watchdog fires.
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * Connects with autoConnect true and, unlike connectToDevice, neither calls connect again nor
     * registers the instance in mapInstance.
     */
    private void onDiscovered(BluetoothDevice device) {

        connectionState = STATE_CONNECTING;
        EventBus.getDefault().post(new DeviceConnectEvent(DeviceConnectEvent.STATE_CONNECTING));
        bluetoothGatt = device.connectGatt(MainApplication.getContext(), true, gattCallback);

    }


    /**
     * Only starts the read; cfgData is filled later in onCharacteristicRead, and until then every
     * cfgData-based write method returns without writing.
     */
    public void readCfgData() {

        if (isConnected()==false) {
            return;
        }

        if (mapGattCharacteristic.containsKey("fff1")) {
            BluetoothGattCharacteristic characteristic = mapGattCharacteristic.get("fff1");
            bluetoothGatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Same as readCfgData but for fff2; the decoded result arrives as a
     * DeviceUpdateCacheDataEvent.
     */
    public void readRealTimeData() {

        if (isConnected()==false) {
            return;
        }

        if (mapGattCharacteristic.containsKey("fff2")) {
            BluetoothGattCharacteristic characteristic = mapGattCharacteristic.get("fff2");
            bluetoothGatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Needs at least 16 bytes: crc16l is given data and 14, and the first two bytes of its
     * little-endian result overwrite positions 14 and 15 before the whole array goes to fff1.
     * data, which for every caller is cfgData.bytes, is changed in place, and cfgData must be
     * non-null, which each caller checks.
     */
    private void writeValueFFF1(byte[] data) {

        if (isConnected()==false) {
            return;
        }

        int nCrc = cfgData.crc16l(data, 14);
        byte[] crcArray = cfgData.convertIntToBytesBySmallEnd(nCrc);
        data[14] = crcArray[0];
        data[15] = crcArray[1];
        if (mapGattCharacteristic.containsKey("fff1")) {
            BluetoothGattCharacteristic characteristic = mapGattCharacteristic.get("fff1");
            characteristic.setValue(data);
            bluetoothGatt.writeCharacteristic(characteristic);
        }
    }



    /**
     * Updates both the field and bytes 7 to 10 of the cached block, little-endian, then sends the
     * whole block; the cache changes even if fff1 was never discovered.
     */
    public void writeInterval(int seconds) {

        if (isConnected()==false) {
            return;
        }

        if(cfgData==null){
            return;
        }

        cfgData.interval = seconds;

        byte[] dataByte = cfgData.convertIntToBytesBySmallEnd(seconds);
        cfgData.bytes[7] = dataByte[0];
        cfgData.bytes[8] = dataByte[1];
        cfgData.bytes[9] = dataByte[2];
        cfgData.bytes[10] = dataByte[3];
        writeValueFFF1(cfgData.bytes);
    }

    public void writeCfgDataInTemp(float temperature) {

        if (isConnected()==false) {
            return;
        }

        if(cfgData==null){
            return;
        }

        // Scaled by 100 and cast to short, so 21.5 becomes 2150, sent in bytes 1 and 2; a scaled
        // value outside -32768 to 32767 wraps around in the cast.
        cfgData.ca_in_temp = (short) (temperature * 100);
        byte[] dataByte = cfgData.convertShortToBytesBySmallEnd(cfgData.ca_in_temp);
        cfgData.bytes[1] = dataByte[0];
        cfgData.bytes[2] = dataByte[1];
        writeValueFFF1(cfgData.bytes);
    }

    public void writeCfgDataCaOut(float temperature) {
        if (isConnected()==false) {
            return;
        }

        if(cfgData==null){
            return;
        }
        // Same scaling as writeCfgDataInTemp, stored in bytes 3 and 4.
        cfgData.ca_out = (short) (temperature * 100);
        byte[] dataByte = cfgData.convertShortToBytesBySmallEnd(cfgData.ca_out);
        cfgData.bytes[3] = dataByte[0];
        cfgData.bytes[4] = dataByte[1];
        writeValueFFF1(cfgData.bytes);
    }

    public void writeCfgDataCaHum(float hum) {

        if (isConnected()==false) {
            return;
        }

        if(cfgData==null){
            return;
        }

        // Same scaling, stored in bytes 5 and 6, so 55.25 becomes 5525.
        cfgData.ca_hum = (short) (hum * 100);
        byte[] dataByte = cfgData.convertShortToBytesBySmallEnd(cfgData.ca_hum);
        cfgData.bytes[5] = dataByte[0];
        cfgData.bytes[6] = dataByte[1];
        writeValueFFF1(cfgData.bytes);
    }

    /**
     * Writes the single byte 0x01 to fff9; onCharacteristicWrite reports success as
     * DeviceSettingResetHistoryEvent with STATE_WRITE_SUCCESS.
     */
    public void resetHistoryData() {
        if (isConnected()==false) {
            return;
        }

        byte[] data = new byte[]{0x01};
        if (mapGattCharacteristic.containsKey("fff9")) {
            BluetoothGattCharacteristic characteristic = mapGattCharacteristic.get("fff9");
            characteristic.setValue(data);
            bluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Writes 0x06 to fff9; disconnect calls this before dropping the link, and
     * onCharacteristicWrite only logs its success.
     */
    public void sendDisconnectData() {
        if (isConnected()==false) {
            return;
        }

        byte[] data = new byte[]{0x06};
        if (mapGattCharacteristic.containsKey("fff9")) {
            BluetoothGattCharacteristic characteristic = mapGattCharacteristic.get("fff9");
            characteristic.setValue(data);
            bluetoothGatt.writeCharacteristic(characteristic);
        }
    }
}
