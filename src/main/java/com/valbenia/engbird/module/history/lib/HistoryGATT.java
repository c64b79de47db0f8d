/*
 * Downloads stored temperature and, unless onlyTemp is set, humidity history from one BLE device
 * over GATT. All protocol steps run as messages or runnables on a private HandlerThread. A
 * download starts either by scanning (discoverAndConnect) or by connecting straight to an address
 * whose cached RSSI is acceptable (connectWithoutDiscover). After connecting, the code discovers
 * services, caches the fff0 characteristics by short UUID, enables fff6 notifications, reads
 * config from fff1, then writes one-byte commands to fff8 for each header, content and CRC.
 * Replies on fff6 are routed by the waitingFor* flags. Results and progress go out as EventBus
 * events, and delayed watchdog runnables cover timeouts.
 */
package com.valbenia.engbird.module.history.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.bean.DeviceStructCfgData;
import com.valbenia.engbird.bean.DeviceStructHistoryData;
import com.valbenia.engbird.event.DeviceHistoryDataEvent;
import com.valbenia.engbird.event.DeviceHistoryDataProgressEvent;
import com.valbenia.engbird.lib.SimpleBluetoothManager;
import com.valbenia.engbird.lib.SimpleSharedPreferences;
import com.valbenia.engbird.lib.SimpleTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the whole state of one download for one device address; the GATT callbacks and the handler
 * steps read and write the same public fields, so the order in which steps are queued is what
 * keeps them consistent.
 */
public class HistoryGATT {
    public static final String TAG = "HistoryGATT" ;
    /**
     * Handler message codes. For all but CFG_DATA, handleMessage writes a command byte to fff8:
     * TEMP_HEADER 2, HUM_HEADER 4, TEMP_CONTENT 1, HUM_CONTENT 3, TEMP_CONTENT_CRC 7,
     * HUM_CONTENT_CRC 8.
     */
    private static final int BLE_SET_NOTIFY = 0x01 ;    //打开通知FFF6
    private static final int BLE_CALL_TEMP_HEADER = 0x02 ;
    private static final int BLE_CALL_HUM_HEADER = 0x03 ;
    private static final int BLE_CALL_TEMP_CONTENT = 0x04 ;
    private static final int BLE_CALL_HUM_CONTENT = 0x05 ;
    private static final int BLE_CALL_TEMP_CONTENT_CRC = 0x06 ;
    private static final int BLE_CALL_HUM_CONTENT_CRC = 0x07 ;
    private static final int BLE_CALL_CFG_DATA = 0x08 ;  //读取配置数据

    /**
     * Carries the device address in msg.obj; the handler passes it to connect().
     */
    private static final int BLE_CONNECT = 0x15 ;  //连接设备

    /**
     * Besides the scan timeout, the same period is used as the connect timeout in
     * connectWithoutDiscover.
     */
    private static final long SCAN_PERIOD = 10*1000 ;  //10秒搜索

    public BluetoothDevice bleDevice ;
    public BluetoothGatt bluetoothGatt ;
    public String bluetoothDeviceAddress ;

    /**
     * Wall-clock milliseconds from System.currentTimeMillis, passed to parseHistoryContent for
     * each section.
     */
    public long requestDateline;

    /**
     * Gap before nearly every queued protocol step, including the first scan and the connect
     * message.
     */
    public int delayMillis = 500 ;   //毫秒

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    /**
     * Shared by all instances and keyed by device address; saveInstance puts an entry once
     * connectGatt returns a GATT object, and a later instance for the same address replaces the
     * earlier one.
     */
    private static Map<String,HistoryGATT> mapInstance = new HashMap<String,HistoryGATT>() ;

    /**
     * A signal is accepted only from minRSSI to 10 inclusive: -90 is rejected, -80 is accepted.
     */
    private int minRSSI = -85 ; //默认将信号弱的扔掉

    /**
     * Set to STATE_CONNECTED only by onConnectionStateChange; the write and read helpers do
     * nothing unless it is.
     */
    public int connectionState = STATE_DISCONNECTED;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created once by initHander on handlerThread's looper; removeCallbacksAndMessages(null) on it
     * cancels every pending step and watchdog at once.
     */
    private Handler handler ;  //操作过程
    HandlerThread handlerThread;
    /**
     * True from the start of a scan until it is stopped; onLeScan drops results while it is false.
     */
    private boolean mScanning;

    /**
     * Either "temp" or "hum"; it picks which history object is read and saved and which message
     * follows a header or CRC reply.
     */
    public String callWhat = "temp" ;

    /**
     * Parsed from the fff1 read and passed with each section to parseHistoryContent and to the
     * result event.
     */
    public DeviceStructCfgData cfgData ;

    /**
     * After each fff8 write, writeOneByteFFF8 leaves exactly one of these three true, so the next
     * fff6 notification is parsed as header, content or CRC.
     */
    public boolean waitingForHeader = false ;
    public boolean waitingForContent = false ;
    public boolean waitingForContentCRC = false ;

    public DeviceStructHistoryData deviceStructHistoryDataOfTemp ;
    public DeviceStructHistoryData deviceStructHistoryDataOfHum ;

    /**
     * Progress is receiveAll / waitingAll over both sections. Example: a temperature header of 10
     * frames without onlyTemp sets 20; a humidity header of 8 then sets 20/2 + 8 = 18.
     */
    public long waitingAllContentFrameTotal ;
    public long receiveAllContentFrameTotal ;


    /**
     * Set by onLeScan when the wanted address is seen with an acceptable signal; the scan timeout
     * reports NOT_FOUND only while it is still false.
     */
    private Boolean deviceFounded = false ;

    /**
     * When true, scanLeDevice starts the scan without posting its timeout, so the scan runs until
     * a match stops it or disconnect does.
     */
    public boolean isWeakRSSILastConnecting ;
    /**
     * Boxed flag assigned by both entry methods; the header and CRC branches unbox it, so it must
     * be set before a download begins.
     */
    public Boolean onlyTemp ;

    /**
     * Starting the handler thread here means handler already exists when connectWithoutDiscover
     * calls removeCallbacksAndMessages or postDelayed on it.
     */
    public HistoryGATT(){
        initHander();
    };

    /**
     * Connects without scanning, using the RSSI cached in SimpleBluetoothManager for this address.
     * It queues a SCAN_PERIOD timeout and then BLE_CONNECT. Reaching STATE_CONNECTED clears all
     * handler callbacks, which cancels that timeout.
     */
    public void connectWithoutDiscover(String deviceAddress, Boolean onlyTemp) {


        bluetoothDeviceAddress = deviceAddress ;
        int rssi;

        //信号弱不连接
        if(SimpleBluetoothManager.mapDevceRSSI.containsKey(deviceAddress)) {
            rssi = SimpleBluetoothManager.mapDevceRSSI.get(deviceAddress);
            Log.d(TAG, "connectWithoutDiscover: RSSI " +rssi);

            // Example: a cached -95 fails this check, so the method posts RSSI_LOW, then
            // NEED_RECONNECT, and starts no connection.
            if (rssi < minRSSI || rssi > 10) {
                EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress, DeviceHistoryDataProgressEvent.STATE_RSSI_LOW));
                connectionState = STATE_DISCONNECTED;
                // Clears timeouts and queued steps left by an earlier attempt so they cannot fire
                // against this one.
                handler.removeCallbacksAndMessages(null);
                EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress, DeviceHistoryDataProgressEvent.STATE_NEED_RECONNECT));
                return;
            }
        }else{
            EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress, DeviceHistoryDataProgressEvent.STATE_NOT_FOUND));
            connectionState = STATE_DISCONNECTED;
            handler.removeCallbacksAndMessages(null);
            return;
        }

        //定时
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(bluetoothGatt!=null){
                    bluetoothGatt.disconnect() ;
                    if (bluetoothGatt != null) {
                        bluetoothGatt.close();
                    bluetoothGatt = null ;
                    }
                }
                Log.d(TAG, "run: 限制10秒内连不上，自动重连");
                EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress,DeviceHistoryDataProgressEvent.STATE_NEED_RECONNECT));
            }
        }, SCAN_PERIOD);

        // A new download always starts with the temperature header.
        callWhat = "temp" ;
        this.onlyTemp = onlyTemp ;
        // A new download starts from nothing received and no device found.
        waitingAllContentFrameTotal = 0 ;
        receiveAllContentFrameTotal = 0 ;
        deviceFounded = false ;
        // connect() runs on the handler thread after delayMillis, after the timeout above has been
        // posted.
        Message msg = new Message();
        msg.what = BLE_CONNECT;
        msg.obj = deviceAddress;
        handler.sendMessageDelayed(msg, delayMillis);

    }

    /**
     * Used after a scan match. Unlike connect(), it does not check connectionState first, and it
     * registers the instance through saveInstance only when connectGatt returns a GATT object.
     */
    private void connectToDevice(BluetoothDevice bleDevice) {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = ((BluetoothManager) MainApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }
        this.bleDevice = bleDevice;
        connectionState = STATE_CONNECTING;
        EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress, DeviceHistoryDataProgressEvent.STATE_CONNECTING));
        // autoConnect false asks for a direct connection; the result arrives in
        // gattCallback.onConnectionStateChange.
        bluetoothGatt = bleDevice.connectGatt(MainApplication.getContext(), false, gattCallback);

        if(bluetoothGatt==null){
            connectionState = STATE_DISCONNECTED;
            EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress, DeviceHistoryDataProgressEvent.STATE_UNKNOWN_ERROR));
        }else{
            bluetoothGatt.connect() ;
            saveInstance();

        }
    }

    /**
     * Handles BLE_CONNECT. It acts only when STATE_DISCONNECTED, so a connect queued while
     * connecting or connected is dropped without any event.
     */
    private void connect(String deviceAddress) {

        if (bluetoothAdapter == null) {
            bluetoothAdapter = ((BluetoothManager) MainApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }

        if(connectionState == STATE_DISCONNECTED) {

            this.bluetoothDeviceAddress = deviceAddress ;
            // Looks the device up by address in MainApplication; a null result is reported as
            // NOT_FOUND and clears all pending steps.
            bleDevice = MainApplication.getIntance().getBleDevice(deviceAddress);
            connectionState = STATE_CONNECTING;

            if(bleDevice!=null){
                EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress, DeviceHistoryDataProgressEvent.STATE_CONNECTING));
            }else{
                EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress, DeviceHistoryDataProgressEvent.STATE_NOT_FOUND));
                connectionState = STATE_DISCONNECTED;
                handler.removeCallbacksAndMessages(null);
                return;
            }

            bluetoothGatt = bleDevice.connectGatt(MainApplication.getContext(), false, gattCallback);

            //错误
            if(bluetoothGatt==null){
                connectionState = STATE_DISCONNECTED;
                EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress, DeviceHistoryDataProgressEvent.STATE_UNKNOWN_ERROR));
            }else{
                bluetoothGatt.connect() ;
                saveInstance();
            }

        }
    }

    //外部调用
    public void discoverAndConnect(String deviceAddress, Boolean onlyTemp) {
        this.bluetoothDeviceAddress = deviceAddress ;

        bleDevice = MainApplication.getIntance().getBleDevice(deviceAddress);

        if(bleDevice == null) {
            EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress, DeviceHistoryDataProgressEvent.STATE_NOT_FOUND));
            connectionState = STATE_DISCONNECTED;
            return;
        }

        initHander();

        callWhat = "temp" ;
        this.onlyTemp = onlyTemp ;
        waitingAllContentFrameTotal = 0 ;
        receiveAllContentFrameTotal = 0 ;
        deviceFounded = false ;
        if (bluetoothAdapter == null) {
            bluetoothAdapter = ((BluetoothManager) MainApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }
        // After delayMillis it posts SEARCHING_DEVICES and starts the scan on the handler thread;
        // the matching result goes on through leScanCallback to connectToDevice.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress, DeviceHistoryDataProgressEvent.STATE_SEARCHING_DEVICES));
                scanLeDevice(true);
            }
        }, delayMillis);
    }

    /**
     * With enable true, it posts a SCAN_PERIOD timeout (unless isWeakRSSILastConnecting) and
     * starts scanning; with false, it stops the scan at once. The timeout reports NOT_FOUND only
     * if no acceptable match was seen.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {

            if(!isWeakRSSILastConnecting) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mScanning = false;
                        if (bluetoothAdapter != null) {
                            bluetoothAdapter.stopLeScan(leScanCallback);
                        }
                        if (!deviceFounded) {
                                EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress, DeviceHistoryDataProgressEvent.STATE_NOT_FOUND));
                                connectionState = STATE_DISCONNECTED;
                        }

                    }
                }, SCAN_PERIOD);
            }
            // The flag is set before startLeScan so the earliest results are not dropped.
            mScanning = true;

            if (bluetoothAdapter != null) {
                bluetoothAdapter.startLeScan(leScanCallback);
            }

        } else {
            mScanning = false;
            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }
    }

    /**
     * Every scan result is stored in MainApplication under its address, whatever the device. Only
     * the wanted address with an acceptable signal goes further. A weak report is skipped while
     * the scan keeps running, so a later, stronger report from the same device can still match.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,
                                     byte[] scanRecord) {

                    String deviceName = device.getName();
                    String deviceAddress = device.getAddress();

                    MainApplication.getIntance().saveBleDevice(deviceAddress, device);

                    Log.d(TAG, "onLeScan: "+device.getAddress());

                    if (!device.getAddress().equals(bluetoothDeviceAddress)) return;
                    // A result still on its way when the scan stopped connects nothing again.
                    if (!mScanning) return;

                    if (rssi < minRSSI || rssi > 10) {
                        Log.d(TAG, "onLeScan: 设备已经发现 但是信号太低："+rssi);
                        return;
                    }
                    // Set before the scan stops, so the pending scan timeout, which still runs,
                    // sees a match and posts no NOT_FOUND.
                    deviceFounded = true;

                    // Stopping the scan also clears mScanning, so later callbacks for the same
                    // device return early and a second connect is not queued.
                    scanLeDevice(false);
                    Log.d(TAG, "onLeScan: 设备已经发现 " + device.getAddress());

                    // The connection is made on the handler thread after delayMillis, not inside
                    // the scan callback.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectToDevice(device);
                        }
                    }, delayMillis);


                }
            };

    /**
     * Creates the handler thread only once. Each message code maps to one protocol step, and
     * returning false leaves the message otherwise unhandled.
     */
    private void initHander() {
        if (handler == null) {
            handlerThread = new HandlerThread("handlerHistoryGATT");
            handlerThread.start();

            handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        // Only when setCharacteristicNotification succeeds does the sequence go on
                        // to PREPARED and the config read; otherwise no further step is queued and
                        // no event is posted.
                        case BLE_SET_NOTIFY:
                            if(openNotificationFFF6()) {
                                EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress, DeviceHistoryDataProgressEvent.STATE_PREPARED));
                                handler.sendEmptyMessageDelayed(BLE_CALL_CFG_DATA, delayMillis);
                            }
                            break;

                        case BLE_CALL_CFG_DATA:
                            // The reply is handled in onCharacteristicRead, which starts the
                            // temperature header request.
                            readCfgData();
                            break;

                        case BLE_CALL_TEMP_HEADER:
                            {
                                writeOneByteFFF8((byte)2) ;
                            }
                            break;

                        case BLE_CALL_HUM_HEADER:
                            {
                                writeOneByteFFF8((byte)4) ;
                            }
                            break;

                        case BLE_CALL_TEMP_CONTENT_CRC:
                            {
                                writeOneByteFFF8((byte)7) ;
                            }
                            break;
                        case BLE_CALL_HUM_CONTENT_CRC:
                            {
                                writeOneByteFFF8((byte)8) ;
                            }
                            break;

                        case BLE_CALL_TEMP_CONTENT:
                            {
                                // The temperature content request records this time (an empty
                                // temperature header records it instead). parseHistoryContent
                                // gets the same value for the humidity section.
                                requestDateline = System.currentTimeMillis();
                                writeOneByteFFF8((byte)1) ;
                            }
                            break;

                        case BLE_CALL_HUM_CONTENT:
                            {
                                writeOneByteFFF8((byte)3) ;
                            }
                            break;

                        // Queued by connectWithoutDiscover with the address to connect.
                        case BLE_CONNECT:
                            String deviceAddress  = (String)msg.obj ;
                            connect(deviceAddress);
                            break;
                    }
                    return false;
                }
            });
        }

    }

    /**
     * Asks the system BluetoothManager for the real GATT link state, unlike isConnected, which
     * reads this object's own field; the two can differ, for example during the one-second delay
     * in disconnect.
     */
    public boolean isConnectedOfGATT(){
        if(bleDevice == null)return false ;
            BluetoothManager bluetoothManager = ((BluetoothManager) MainApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE));
            int state = bluetoothManager.getConnectionState(bleDevice,BluetoothProfile.GATT);
            return state==BluetoothProfile.STATE_CONNECTED ;
    }

    public boolean isConnected(){
        return connectionState== STATE_CONNECTED ;
    }

    /**
     * Cancels all pending steps and stops any scan. If a GATT object exists, sendDisconnectData
     * writes 0x06 to fff9 first, and gatt.disconnect follows 1000 ms later. Closing the GATT
     * object is left to onConnectionStateChange.
     */
    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        scanLeDevice(false);
        if(bluetoothGatt!=null){
            Log.d(TAG, "run: bluetoothGatt Send Close x06");
            sendDisconnectData() ;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(bluetoothGatt!=null) {
                                        bluetoothGatt.disconnect();
                            Log.d(TAG, "run: bluetoothGatt by: bluetoothGatt.disconnect()");
                        }
                        connectionState = STATE_DISCONNECTED;
                    }
                }, 1000);

        }else{
            // With no GATT object there is nothing to tell the device, so the state is set at
            // once.
            connectionState = STATE_DISCONNECTED;
        }
    }


    /**
     * 检查当前所有连接设备的链接状态
     */
    public static void checkDeviceStateAndDisconnect(){

        Set<String> set = mapInstance.keySet() ;

        List<String> list = new ArrayList<>(set) ;

        for(String mac : list){
            Log.d(TAG, "checkDeviceStateAndDisconnect: "+mac);
            HistoryGATT hg = mapInstance.get(mac);
            //如果空
            if(hg==null){
                Log.d(TAG, "checkDeviceStateAndDisconnect: Null");
                continue;
            }

            //对象是链接状态吗
            if(hg.isConnectedOfGATT()) {

                //如果是断开吧
                if(hg.isConnectedOfGATT()) {
                    Log.d(TAG, "checkDeviceStateAndDisconnect  disconnect");
                    hg.disconnect() ;
                }else{
                    Log.d(TAG, "checkDeviceStateAndDisconnect: Nothing");
                }
            }else{
                Log.d(TAG, "checkDeviceStateAndDisconnect: Not Connected");
            }

        }
    }

    /**
     * Requires bleDevice to be non-null; callers set it just before connectGatt.
     */
    public void saveInstance() {
        mapInstance.put(bleDevice.getAddress(),this) ;
    }


    /**
     * Filled by onServicesDiscovered with keys such as "fff6", "fff8", "fff1" and "fff9". Each
     * helper checks for its key and does nothing if the key is absent.
     */
    public Map<String, BluetoothGattCharacteristic> mapGattCharacteristic = new HashMap<String, BluetoothGattCharacteristic>();

    /**
     * Returns null when callWhat is neither "temp" nor "hum"; the content and CRC branches treat
     * null as NEED_RECONNECT.
     */
    private DeviceStructHistoryData getCorrectDeviceStructHistoryData(){
        if(callWhat.equals("temp")){
            return deviceStructHistoryDataOfTemp ;
        }else if(callWhat.equals("hum")){
            return deviceStructHistoryDataOfHum ;
        }
        return null;
    }

    private void saveCorrectDeviceStructHistoryData(DeviceStructHistoryData deviceStructHistoryData){
        if(callWhat.equals("temp")){
            deviceStructHistoryDataOfTemp = deviceStructHistoryData ;
        }

        if(callWhat.equals("hum")){
            deviceStructHistoryDataOfHum = deviceStructHistoryData ;
        }
    }

    /**
     * Sets the waitingFor* flags to match the command byte before writing it, so the device's fff6
     * reply is parsed by the right branch. The flags change only when fff8 is cached, and nothing
     * is written unless connected with a GATT object.
     */
    private void writeOneByteFFF8(final byte b){

        if(!isConnected())return ;

        if (bluetoothGatt == null) {
            return;
        }

        final byte []datas = new byte[1];
        datas[0] = b ;

        if (mapGattCharacteristic.containsKey("fff8")) {
            if(datas[0] == 0x02 || datas[0] == 0x04) {
                waitingForHeader = true ;
                waitingForContent = false ;
                waitingForContentCRC = false ;
            }

            if(datas[0] == 0x01 || datas[0] == 0x03) {
                waitingForHeader = false ;
                waitingForContent = true ;
                waitingForContentCRC = false ;
            }

            if(datas[0] == 0x07 || datas[0] == 0x08) {
                waitingForHeader = false ;
                waitingForContent = false ;
                waitingForContentCRC = true ;
            }

            BluetoothGattCharacteristic gattCharacteristic = mapGattCharacteristic.get("fff8");

            gattCharacteristic.setValue(datas);

            bluetoothGatt.writeCharacteristic(gattCharacteristic);
        }

    }

    /**
     * Turns on notifications for fff6 locally and writes ENABLE_NOTIFICATION_VALUE to each of its
     * descriptors. The result reflects only setCharacteristicNotification, not whether the
     * descriptor writes succeed.
     */
    private boolean openNotificationFFF6() {
        if ((bluetoothGatt == null)) {
           return false ;
        }

        boolean ok = false ;
        if (mapGattCharacteristic.containsKey("fff6")) {
            BluetoothGattCharacteristic charaProp =
                    mapGattCharacteristic.get("fff6");

            // 接收到蓝牙模块的数据后会回调
            // mBluetoothGattCallback 的
            // onCharacteristicChanged 方法
            ok = bluetoothGatt.setCharacteristicNotification(
                    charaProp, true);

            List<BluetoothGattDescriptor> descriptors= charaProp.getDescriptors();
            if (descriptors!=null&&descriptors.size()>0) {
                for(BluetoothGattDescriptor descriptor:descriptors) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    bluetoothGatt.writeDescriptor(descriptor);
                }
            }
        }

        return ok ;
    }

    //1. 请求配置数据
    public void readCfgData() {
        if(!isConnected())return ;

        if (mapGattCharacteristic.containsKey("fff1")) {

            bluetoothGatt.readCharacteristic(mapGattCharacteristic.get("fff1"));
        }
    }

    /**
     * Writes the single byte 0x01 to fff9 when connected and the characteristic is cached; nothing
     * is sent otherwise.
     */
    public void resetHistoryData() {

        if(!isConnected())return ;

        if (bluetoothGatt == null) {
            return;
        }

        final byte []datas = new byte[1];
        datas[0] = 0x01 ;

        if (mapGattCharacteristic.containsKey("fff9")) {
            BluetoothGattCharacteristic gattCharacteristic = mapGattCharacteristic.get("fff9");

            gattCharacteristic.setValue(datas);

            bluetoothGatt.writeCharacteristic(gattCharacteristic);

        }

    }

    /**
     * Writes 0x06 to fff9; disconnect calls this before dropping the link.
     */
    public void sendDisconnectData() {
        if(!isConnected())return ;

        if (bluetoothGatt == null) {
            return;
        }

        final byte []datas = new byte[1];
        datas[0] = 0x06 ;

        if (mapGattCharacteristic.containsKey("fff9")) {
            BluetoothGattCharacteristic gattCharacteristic = mapGattCharacteristic.get("fff9");

            gattCharacteristic.setValue(datas);

            bluetoothGatt.writeCharacteristic(gattCharacteristic);

        }

    }

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                // The connected branch cancels every pending handler callback, including the
                // connect and scan timeouts, then starts service discovery. A disconnect with
                // status 133 keeps the GATT object and retries it after delayMillis. Any other
                // disconnect closes the GATT object and nulls it.
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

                    if (newState == BluetoothProfile.STATE_CONNECTED) {

                        //取消所有定时器
                        handler.removeCallbacksAndMessages(null);

                        // Must be set before discovery goes on, because the later fff8 writes and
                        // the fff1 read return early unless isConnected is true.
                        connectionState = STATE_CONNECTED;

                        EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress, DeviceHistoryDataProgressEvent.STATE_CONNECTED));

                        Log.d(TAG, "Connected to GATT server.");
                        // discoverServices is called inside the log string; its result arrives in
                        // onServicesDiscovered.
                        Log.d(TAG, "Attempting to start service discovery:" +
                                bluetoothGatt.discoverServices());

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // The GATT object is kept and reconnected after delayMillis, so no
                        // DISCONNECTED event is posted unless it has been nulled by then.
                        if(status == 133){
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(bluetoothGatt!=null){
                                        bluetoothGatt.connect();
                                    }else{
                                        connectionState = STATE_DISCONNECTED;
                                        Log.d(TAG, "bluetoothGatt Error & null");
                                        EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress, DeviceHistoryDataProgressEvent.STATE_DISCONNECTED));
                                    }
                                }
                            }, delayMillis);
                        }else {
                            // Closed and then nulled, so every later step that checks
                            // bluetoothGatt finds null and does nothing.
                            bluetoothGatt.close();
                            Log.d(TAG, "onConnectionStateChange: bluetoothGatt.close()");

                            connectionState = STATE_DISCONNECTED;
                            Log.d(TAG, "Disconnected from GATT server.");

                            EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress, DeviceHistoryDataProgressEvent.STATE_DISCONNECTED));
                            Log.d(TAG, "run: onConnectionStateChange: bluetoothGatt = null");
                            bluetoothGatt = null;
                        }
                    }else{
                        Log.d(TAG, "onConnectionStateChange: "+newState);
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // Short UUIDs come from the first dash-separated group with "0000fff" cut to
                    // "fff". Example: 0000fff6-0000-1000-8000-00805f9b34fb gives "0000fff6", then
                    // "fff6".
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        List<BluetoothGattService> gattServices = gatt.getServices();
                        for (BluetoothGattService gattService : gattServices) {
                            String serviceUUID =
                                    gattService.getUuid().toString().split("-")[0].toLowerCase();
                            serviceUUID = serviceUUID.replace("0000fff", "fff");
                            Log.d(TAG, "onServicesDiscovered: " + serviceUUID);

                            // Only characteristics of service fff0 are cached.
                            if (serviceUUID.equals("fff0")) {
                                List<BluetoothGattCharacteristic> gattCharacteristics =
                                        gattService
                                                .getCharacteristics();
                                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                                    String charUUID = gattCharacteristic.getUuid().toString().split("-")[0].toLowerCase();
                                    charUUID = charUUID.replace("0000fff", "fff");
                                    mapGattCharacteristic.put(charUUID, gattCharacteristic);

                                    // 当找到fff6特征值的时候进行读写操作
                                    if (charUUID.equals("fff6")) {
                                        // Finding fff6 queues BLE_SET_NOTIFY. The other
                                        // characteristics of fff0 are cached in the same loop
                                        // before that message runs after delayMillis.
                                        if(bluetoothGatt!=null) {
                                            handler.sendEmptyMessageDelayed(BLE_SET_NOTIFY, delayMillis);
                                        }else{
                                            EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress, DeviceHistoryDataProgressEvent.STATE_UNKNOWN_ERROR));
                                        }
                                    }

                                    byte[] bytes = gattCharacteristic.getValue();

                                    Log.d(TAG, "gattCharacteristic: getValue");

                                }
                            }
                        }

                        Log.d(TAG, "onServicesDiscovered: over");
                    } else {
                        Log.d(TAG, "onServicesDiscovered received: " + status);
                    }
                }

                // Only logs. The next protocol steps are driven by fff6 notifications and fixed
                // delays, not by write confirmations.
                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);
                    String charUUID = characteristic.getUuid().toString().split("-")[0].toLowerCase();
                    charUUID = charUUID.replace("0000fff", "fff");
                    Log.d(TAG, "onCharacteristicWrite: ");
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (charUUID.equals("fff8")) {
                        }else{
                        }
                    }
                }

                // A successful fff1 read builds cfgData, requests the temperature header, and
                // starts a 5 s watchdog. If no header has set a positive frame total by then, the
                // watchdog posts NEED_RECONNECT.
                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        String charUUID = characteristic.getUuid().toString().split("-")[0].toLowerCase();
                        charUUID = charUUID.replace("0000fff", "fff");
                        if (charUUID.equals("fff1")) {
                            byte[] datas = characteristic.getValue();

                            cfgData = new DeviceStructCfgData(datas) ;

                            // Stored as a string under "timeInterval".
                            SimpleSharedPreferences.putString("timeInterval",String.valueOf(cfgData.interval));

                            callWhat = "temp" ;
                            handler.sendEmptyMessageDelayed(BLE_CALL_TEMP_HEADER, delayMillis);

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(waitingAllContentFrameTotal<=0)
                                    EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress, DeviceHistoryDataProgressEvent.STATE_NEED_RECONNECT));
                                }
                            },5*1000);

                        }
                    }
                }

                // Only fff6 notifications are handled. The waitingFor* flags, set by the last fff8
                // write, decide whether the bytes are a header, a content frame or a content CRC.
                // A notification that arrives while all three flags are false is ignored.
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicChanged(gatt, characteristic);

                    String charUUID = characteristic.getUuid().toString().split("-")[0].toLowerCase();
                    charUUID = charUUID.replace("0000fff", "fff");
                    if (charUUID.equals("fff6")) {
                        byte[] datas = characteristic.getValue();
                        Log.d(TAG, "onCharacteristicChanged: Bytes Length "+datas.length);
                        //头
                        if(waitingForHeader) {

                            // Cleared first, so a repeated header notification falls through every
                            // branch instead of being parsed twice.
                            waitingForHeader = false;

                            DeviceStructHistoryData deviceStructHistoryData = new DeviceStructHistoryData();

                            deviceStructHistoryData.callWhat = callWhat ;

                            deviceStructHistoryData.parseHistoryLen(datas);

                            // crc16l is run with 0x04 and compared with the little-endian 16-bit
                            // value in bytes 4 and 5, so the header needs at least six bytes.
                            // Example: datas[4] = 0x34 and datas[5] = 0x12 give 0x1234.
                            int crc = deviceStructHistoryData.crc16l(datas,0x04) ;

                            int crcReceived = (datas[4] & 0x00FF) ;
                            int crcHigh = (datas[5] & 0x00FF) ;

                            // The shift binds tighter than the mask, so this is (crcHigh << 8) &
                            // 0xFF00.
                            int crcHighShifted = crcHigh<<0x08 & 0xFF00 ;
                            crcReceived |= crcHighShifted ;

                            // On a mismatch every pending step is cancelled and
                            // DATA_ERROR_TRY_ANGIN is posted; the download stops there.
                            if(crc != crcReceived){
                                Log.d(TAG, "onCharacteristicChanged: 报头数据校验不正常 "+deviceStructHistoryData.mLen);
                                handler.removeCallbacksAndMessages(null);
                                EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress,DeviceHistoryDataProgressEvent.STATE_DATA_ERROR_TRY_ANGIN));
                                return ;
                            }

                            //设置接收帧总数
                            if(callWhat.equals("temp")) {
                                if(!onlyTemp) {
                                    waitingAllContentFrameTotal =  deviceStructHistoryData.waitingContentFrameTotal * 2;
                                }else{
                                    waitingAllContentFrameTotal =   deviceStructHistoryData.waitingContentFrameTotal ;
                                }
                            }else{
                                waitingAllContentFrameTotal =  waitingAllContentFrameTotal/2 + deviceStructHistoryData.waitingContentFrameTotal ;
                            }

                            // Saved under callWhat before content is requested, so the content
                            // branch finds this object through getCorrectDeviceStructHistoryData.
                            saveCorrectDeviceStructHistoryData(deviceStructHistoryData);

                            if(callWhat.equals("temp")) {
                                // A zero total means no temperature frames. With onlyTemp the
                                // download ends as END_FOR_NOTHING; otherwise the code moves
                                // straight to the humidity header.
                                if(waitingAllContentFrameTotal>0) {
                                    handler.sendEmptyMessageDelayed(BLE_CALL_TEMP_CONTENT, delayMillis);
                                }else{
                                    if(onlyTemp){
                                        handler.removeCallbacksAndMessages(null);
                                        EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress,DeviceHistoryDataProgressEvent.STATE_PROGRESS_END_FOR_NOTHING));
                                        return ;
                                    }else {
                                        // No temperature content is requested, so the humidity
                                        // dates are counted back from now instead.
                                        requestDateline = System.currentTimeMillis();
                                        callWhat = "hum";
                                        handler.sendEmptyMessageDelayed(BLE_CALL_HUM_HEADER, delayMillis);
                                    }
                                }
                            }else if(callWhat.equals("hum")) {
                                // The humidity total also counts temperature frames, so humidity
                                // content is requested when either section has frames.
                                // END_FOR_NOTHING is posted only when both sections are empty.
                                if(waitingAllContentFrameTotal>0) {
                                    handler.sendEmptyMessageDelayed(BLE_CALL_HUM_CONTENT, delayMillis);
                                }else{
                                    //结束
                                    handler.removeCallbacksAndMessages(null);
                                    EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress,DeviceHistoryDataProgressEvent.STATE_PROGRESS_END_FOR_NOTHING));
                                }
                            }
                        }else if(waitingForContent){
                            // Each notification counts as one frame for the section and for the
                            // whole download; its bytes are appended to the section's content.
                            DeviceStructHistoryData deviceStructHistoryData = getCorrectDeviceStructHistoryData();
                            if(deviceStructHistoryData==null){
                                EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress,DeviceHistoryDataProgressEvent.STATE_NEED_RECONNECT));
                                return ;
                            }
                            deviceStructHistoryData.receiveContentFrameTotal += 1 ;
                            receiveAllContentFrameTotal += 1 ;

                            // waitingAllContentFrameTotal is positive here, because content is
                            // requested only when it is above zero. Example: 9 of 18 frames gives
                            // 0.5.
                            final float percent = ((float) receiveAllContentFrameTotal) / waitingAllContentFrameTotal  ;

                    Log.d(TAG, "onCharacteristicChanged:  "+receiveAllContentFrameTotal+" /  "+waitingAllContentFrameTotal);

                    // Progress is posted only up to 1, so extra frames beyond the expected total
                    // post no progress event.
                    if(percent <= 1) {
                                EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress, percent));
                            }


                            deviceStructHistoryData.appendByteContent(datas);

                            saveCorrectDeviceStructHistoryData(deviceStructHistoryData);

                            // Once the whole download's count is reached, the current section's
                            // raw content bytes are written to the device's log file.
                            if(percent >= 1) {
                                SimpleTools.saveDeviceHistoryBytesToLogFile(bleDevice.getAddress(),deviceStructHistoryData.bytesContent);
                            }
                            // A section is complete when its own frame count matches its header.
                            // Clearing the flag and requesting that section's CRC ends the content
                            // phase, and the early return skips the watchdog.
                            if(deviceStructHistoryData.receiveContentFrameTotal == deviceStructHistoryData.waitingContentFrameTotal) {
                                waitingForContent = false ;
                                if(callWhat.equals("temp")) {
                                    handler.sendEmptyMessageDelayed(BLE_CALL_TEMP_CONTENT_CRC, delayMillis);
                                    return ;
                                }else if(callWhat.equals("hum")){
                                    handler.sendEmptyMessageDelayed(BLE_CALL_HUM_CONTENT_CRC, delayMillis);
                                    return ;
                                }
                            }
                            // 超时未收到新帧则报错
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if((connectionState != STATE_DISCONNECTED) && (percent == ((float) receiveAllContentFrameTotal) / waitingAllContentFrameTotal)){
                                        Log.d(TAG, "run: 长时间没收到帧，重新连接设备");
                                        EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress,DeviceHistoryDataProgressEvent.STATE_NEED_RECONNECT));
                                    }
                                }
                            },5*1000);

                        } else if(waitingForContentCRC){
                            // The flag is cleared first, so only one notification is taken as this
                            // section's CRC.
                            waitingForContentCRC = false ;

                            DeviceStructHistoryData deviceStructHistoryData = getCorrectDeviceStructHistoryData();

                            if(deviceStructHistoryData==null){
                                EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress,DeviceHistoryDataProgressEvent.STATE_NEED_RECONNECT));
                                return ;
                            }

                            // A failed content CRC cancels all pending steps and asks for a retry.
                            if(!deviceStructHistoryData.parseContentCRCbytesAndRunCRC(datas)){
                                handler.removeCallbacksAndMessages(null);
                                EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress,DeviceHistoryDataProgressEvent.STATE_DATA_ERROR_TRY_ANGIN));
                            }else {

                                // On success, the section's records are built from requestDateline
                                // and cfgData and posted as one DeviceHistoryDataEvent, so a full
                                // download posts one event for temperature and one for humidity.
                                deviceStructHistoryData.parseHistoryContent(requestDateline,cfgData);

                                EventBus.getDefault().post(new DeviceHistoryDataEvent(bluetoothDeviceAddress, deviceStructHistoryData,cfgData));

                                if(callWhat.equals("temp")) {

                                    // Moves on to humidity and starts a 5 s watchdog. If no
                                    // further content frame has arrived by then, the watchdog
                                    // posts NEED_RECONNECT. A humidity section with no frames ends
                                    // through END_FOR_NOTHING instead, which cancels this
                                    // watchdog.
                                    if(!onlyTemp) {
                                        callWhat = "hum";
                                        handler.sendEmptyMessageDelayed(BLE_CALL_HUM_HEADER, delayMillis);

                                        final long current = receiveAllContentFrameTotal ;
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                //还是那么长
                                                if(current == receiveAllContentFrameTotal){
                                                    EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress,DeviceHistoryDataProgressEvent.STATE_NEED_RECONNECT));
                                                }
                                            }
                                        },5*1000);
                                    }else{
                                        // With onlyTemp the download ends here, and PROGRESS_END
                                        // follows after delayMillis.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                //结束
                                                EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress,DeviceHistoryDataProgressEvent.STATE_PROGRESS_END));
                                            }
                                        },delayMillis);
                                    }
                                }else if(callWhat.equals("hum")){
                                    // Humidity is always the last section, so its CRC success ends
                                    // the download with PROGRESS_END.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            //结束
                                            EventBus.getDefault().post(new DeviceHistoryDataProgressEvent(bluetoothDeviceAddress,DeviceHistoryDataProgressEvent.STATE_PROGRESS_END));
                                        }
                                    },delayMillis);
                                }
                            }
                        }
                    }
                }

            };
}
