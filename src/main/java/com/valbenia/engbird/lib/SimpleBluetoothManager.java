/*
 * Runs a repeating Bluetooth LE scan for devices named "sps" or "tps". startBLE starts the scan
 * through scanLeDevice, which also posts a task on a private HandlerThread that stops and restarts
 * the scan after SCAN_PERIOD. Scanning goes on in cycles until stopBLE clears the pending task and
 * stops it. Each matching advertisement updates the shared RSSI map, caches the device on
 * MainApplication and posts its raw record on the default EventBus as a DeviceAdvEvent.
 */
package com.valbenia.engbird.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.event.DeviceAdvEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class SimpleBluetoothManager {
    private static final String TAG = "SimpleBluetoothManager";
    private HandlerThread handlerThread;
    private Handler mHandler;

    /**
     * Lazily creates one shared instance on the first call.
     */
    public static SimpleBluetoothManager getInstance(){
        if(instance==null){
            instance = new SimpleBluetoothManager();
        }
        return instance;
    }
    public SimpleBluetoothManager(){
        // The dedicated thread's looper runs the delayed restart tasks, so they execute on this
        // thread rather than on the caller's.
        handlerThread = new HandlerThread("MainBleScan");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }
    public void startBLE(){
        BluetoothManager bluetoothManager = (BluetoothManager)MainApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Only scan if Bluetooth is available and enabled on the device.
        if((bluetoothAdapter!= null) && bluetoothAdapter.isEnabled()) {
            scanLeDevice(true);
        }
        Log.d(TAG, "startBLE: ");
    }
    public synchronized void stopBLE(){
        //移除队列中所有的回调和消息
        mHandler.removeCallbacksAndMessages(null);
        scanLeDevice(false);
        Log.d(TAG, "stopBLE: ");
    }

    private static SimpleBluetoothManager instance = null;
    private BluetoothAdapter bluetoothAdapter;
    public boolean mScanning;
    // Restarts scanning every 60 seconds.
    private static final long SCAN_PERIOD = 60000;
    /**
     * Latest RSSI per device address. The map is static, so every instance shares it, and each new
     * advertisement overwrites the previous value.
     */
    public static Map<String,Integer> mapDevceRSSI= new HashMap<>();

    private BluetoothAdapter.LeScanCallback leScanCallback  = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,byte[] scanRecord) {
            // Devices with a null name are ignored by the check below.
            String deviceName= device.getName();
            String macAddres = device.getAddress();

                if (deviceName!=null&&(deviceName.equals("sps") || deviceName.equals("tps")) ) {
                    mapDevceRSSI.put(macAddres,rssi);
                    Log.d(TAG, "onLeScan: ");
                    MainApplication.getIntance().saveBleDevice(macAddres,device);
                    Log.d(TAG, "Save Device to Cache: MacAddr "+macAddres+" ( "+deviceName+" ) "+rssi);
                    EventBus.getDefault().post(new DeviceAdvEvent(macAddres,scanRecord));
                }
        }
    };

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            //扫描之前先移除消息队列，以防出问题
            mHandler.removeCallbacksAndMessages(null);
            //Runnable使用postDelayed加到消息队列中，SCAN_PERIOD（60S）后执行run方法
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // mScanning is false after stopBLE, so a task that is already running does not
                    // restart the scan. The check and the restart hold the lock stopBLE takes, so a
                    // stop cannot land between them. Otherwise the scan is stopped and restarted
                    // every SCAN_PERIOD.
                    synchronized (SimpleBluetoothManager.this) {
                        if(mScanning) {
                            mScanning = false;
                            bluetoothAdapter.stopLeScan(leScanCallback);
                            Log.d(TAG, "run: 循环再扫");
                            scanLeDevice(true);
                        }
                    }
                }
            }, SCAN_PERIOD);
            // mScanning is set before the scan starts. scanLeDevice(true) relies on the
            // bluetoothAdapter already fetched and checked by startBLE.
            mScanning = true;
            Log.d(TAG, "scanLeDevice: "+ mScanning);
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            mScanning = false;
            Log.d(TAG, "scanLeDevice: "+ mScanning);
            // The null check covers stopBLE being called before startBLE has fetched an adapter.
            if(bluetoothAdapter!=null){
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }
    }
}
