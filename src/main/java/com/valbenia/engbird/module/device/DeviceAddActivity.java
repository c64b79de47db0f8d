/*
 * Lets the user choose a placement preset and add one nearby Bluetooth LE sensor to local storage.
 * onCreate builds the preset list and its 4-column grid, then checks permissions and Bluetooth
 * state, then shows a dialog whose button starts repeated 5 s LE scans. The scan callback keeps
 * the strongest unsaved device named "sps" or "tps" in shared fields, and each scan window's end
 * either shows that device's address or scans again. Done either saves at once through
 * saveDeviceForAdding, or first connects through LiteGATT and saves only when a DeviceConnectEvent
 * reports the read state.
 */
package com.valbenia.engbird.module.device;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;
import com.valbenia.engbird.event.DeviceConnectEvent;
import com.valbenia.engbird.lib.DeviceUtil;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.lib.SimpleTools;
import com.valbenia.engbird.module.base.BaseActivity;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;
import com.valbenia.engbird.module.device.lib.LiteGATT;
import com.valbenia.engbird.module.device.views.ViewDevicePlace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceAddActivity extends BaseActivity {

    private static final String TAG = "DeviceAddActivity";

    /**
     * Length in ms of each LE scan window, which is also the pause between rescans when a window
     * finds nothing.
     */
    private static final long SCAN_PERIOD = 5000;
    private Handler mHandler;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Strongest candidate of the current scan window; reset to null by every restart, and a null
     * value at Done shows the not-found dialog.
     */
    private BluetoothDevice devicePrepared;

    private LiteGATT liteGATT;
    /**
     * Raw advertisement bytes of devicePrepared, always replaced together with it, so
     * saveDeviceForAdding can parse the device's current readings.
     */
    private byte[] scanRecordPrepared;

    private int timePrepared = 5000;
    /**
     * Starts far below any real RSSI so the first matching device always wins: a device at -70
     * replaces -1000, and a later one at -80 is ignored.
     */
    private int rssiPrepared = -1000;
    /**
     * Set by the scan callback from the kept advertisement; it decides whether Done saves directly
     * or connects over GATT first.
     */
    private boolean mustReadForHistoryRecord = false;
    /**
     * Request codes that onRequestPermissionsResult and onActivityResult match to route back into
     * initBluetooth.
     */
    private int REQUEST_LOCATION = 11;
    private int REQUEST_ENABLE_BT = 12;

    /**
     * Preset rows shared by reference with the adapter; a row's index equals its grid position and
     * the value stored in placeSelected.
     */
    private ArrayList<Map<String, Object>> dataList;

    private Timer timerForDiscovery;

    private AdapterDevicePlace adapterDevicePlace;
    private RecyclerView recyclerView;

    /**
     * Index of the chosen preset; 0 matches the tile the adapter draws checked at first.
     */
    private int placeSelected = 0;

    /**
     * Last state recorded from DeviceConnectEvent; the disconnect branch reads it to tell a
     * completed read from a failed attempt.
     */
    private int connectState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_add);
        // Registered before any connection can start, so no event from LiteGATT is missed;
        // onDestroy unregisters.
        EventBus.getDefault().register(this); //注册
        // Created on the main thread, so every runnable posted to it from the scan callback or the
        // background event handler touches views on the UI thread.
        mHandler = new Handler();
        // Must run before initViews, since the adapter and setViewPlaceData(0) both read dataList.
        initDATA();

        initViews();

        // Runs last because its dialog starts scans whose results update views that initViews has
        // already set up.
        initBluetooth();


    }

    /**
     * Builds ten place presets, each with a title, an icon and integer temperature and humidity
     * bounds, then two blank rows that pad the 4-column grid to 12 cells, three full rows.
     */
    public void initDATA() {
        dataList = new ArrayList();
        dataList.add(new HashMap() {
            {
                put("title", getString(R.string.place_indoor));
                put("icon", R.mipmap.ic_place_house);
                put("suitable_temperature_min", 18);
                put("suitable_temperature_max", 28);
                put("suitable_humidity_min", 30);
                put("suitable_humidity_max", 80);
            }
        });
        dataList.add(new HashMap() {
            {
                put("title", getString(R.string.place_outdoor));
                put("icon", R.mipmap.ic_place_outdoor);
                put("suitable_temperature_min", 17);
                put("suitable_temperature_max", 25);
                put("suitable_humidity_min", 45);
                put("suitable_humidity_max", 75);
            }
        });
        dataList.add(new HashMap() {
            {
                put("title", getString(R.string.place_child));
                put("icon", R.mipmap.ic_place_child);
                put("suitable_temperature_min", 18);
                put("suitable_temperature_max", 22);
                put("suitable_humidity_min", 45);
                put("suitable_humidity_max", 55);
            }
        });
        dataList.add(new HashMap() {
            {
                put("title", getString(R.string.place_car));
                put("icon", R.mipmap.ic_place_car);
                put("suitable_temperature_min", 18);
                put("suitable_temperature_max", 25);
                put("suitable_humidity_min", 50);
                put("suitable_humidity_max", 80);
            }
        });
        dataList.add(new HashMap() {
            {
                put("title", getString(R.string.place_drug));
                put("icon", R.mipmap.ic_place_drug);
                put("suitable_temperature_min", 10);
                put("suitable_temperature_max", 20);
                put("suitable_humidity_min", 45);
                put("suitable_humidity_max", 75);
            }
        });
        dataList.add(new HashMap() {
            {
                put("title", getString(R.string.place_clothes));
                put("icon", R.mipmap.ic_place_clothes);
                put("suitable_temperature_min", 10);
                put("suitable_temperature_max", 30);
                put("suitable_humidity_min", 30);
                put("suitable_humidity_max", 60);
            }
        });
        dataList.add(new HashMap() {
            {
                put("title", getString(R.string.place_wine));
                put("icon", R.mipmap.ic_place_wine);
                put("suitable_temperature_min", 10);
                put("suitable_temperature_max", 12);
                put("suitable_humidity_min", 60);
                put("suitable_humidity_max", 80);
            }
        });
        dataList.add(new HashMap() {
            {
                put("title", getString(R.string.place_pet));
                put("icon", R.mipmap.ic_place_pet);
                put("suitable_temperature_min", 16);
                put("suitable_temperature_max", 28);
                put("suitable_humidity_min", 45);
                put("suitable_humidity_max", 80);
            }
        });
        dataList.add(new HashMap() {
            {
                put("title", getString(R.string.place_fruit));
                put("icon", R.mipmap.ic_place_fruit);
                put("suitable_temperature_min", 5);
                put("suitable_temperature_max", 20);
                put("suitable_humidity_min", 60);
                put("suitable_humidity_max", 70);
            }
        });
        dataList.add(new HashMap() {
            {
                put("title", getString(R.string.place_other));
                put("icon", R.mipmap.ic_place_other);
                put("suitable_temperature_min", 18);
                put("suitable_temperature_max", 28);
                put("suitable_humidity_min", 30);
                put("suitable_humidity_max", 80);
            }
        });
        // The blank rows have no title or bound keys, so they must never become placeSelected; the
        // adapter gives click listeners only to positions below 10.
        dataList.add(new HashMap() {
            {
                put("blank", true);
            }
        });
        dataList.add(new HashMap() {
            {
                put("blank", true);
            }
        });

    }

    public void initViews() {
        ViewHeaderBar viewHeaderBar = (ViewHeaderBar) findViewById(R.id.view_header_bar);

        viewHeaderBar.leftButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        viewHeaderBar.rightButtonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A candidate exists only after a scan window has ended with a match and no
                // restart has reset it since.
                if (devicePrepared != null) {
                    //无需读取历史记录时直接保存，否则先通过GATT连接设备
                    if (!mustReadForHistoryRecord) {
                        // No GATT read is needed here, so the profile is saved from the
                        // advertisement alone and the screen closes at once.
                        saveDeviceForAdding();
                        finish();
                    } else {
                        // A new LiteGATT per press; its outcome arrives later as
                        // DeviceConnectEvent in onDeviceConnectEvent, which also dismisses this
                        // HUD.
                        liteGATT = new LiteGATT();
                        liteGATT.discoverAndConnect(devicePrepared.getAddress());
                        showProgressHUD(getString(R.string.device_adding));

                    }


                } else {
                    showAlertDialogThenFinish("", getString(R.string.device_settings_notfound_status));
                }
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        adapterDevicePlace = new AdapterDevicePlace(dataList);

        // Four columns, matching the position % 4 column test the adapter uses for left spacers.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);

        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerView.setAdapter(adapterDevicePlace);

        // Shows the bounds of preset 0, the tile the adapter draws checked by default.
        setViewPlaceData(0);
    }

    /**
     * Combines the MAC address, the chosen preset's title and bounds, and a creation time with
     * values parsed from the kept advertisement, then stores the result under the MAC address. It
     * is called on the UI thread from Done or on a background thread from the read event.
     */
    private void saveDeviceForAdding() {
        Map devicePlaceMap = dataList.get(placeSelected);
        final Map deviceProfileMap = new HashMap<String, Object>() {
            {
                put("macAddr", devicePrepared.getAddress());
                put("placeName", devicePlaceMap.get("title").toString());
                put("suitable_temperature_min", devicePlaceMap.get("suitable_temperature_min"));
                put("suitable_temperature_max", devicePlaceMap.get("suitable_temperature_max"));
                put("suitable_humidity_min", devicePlaceMap.get("suitable_humidity_min"));
                put("suitable_humidity_max", devicePlaceMap.get("suitable_humidity_max"));
                // Stored in seconds: 12345678 ms becomes 12345.
                put("time_created", System.currentTimeMillis() / 1000);
            }
        };

        // Nothing is stored when the device reports no name.
        if (devicePrepared.getName() == null)
            return;
        // Marks an "tps" device as temperature-only; when a scan record exists, the parsed
        // onlyTemp value below replaces this flag.
        if (devicePrepared.getName().equals("tps"))
            deviceProfileMap.put("onlyTemp", true);
        if (scanRecordPrepared != null) {
            Map deviceProfileNowMap = DeviceUtil.parseAdvertisementPacket(devicePrepared.getAddress(), scanRecordPrepared);
            deviceProfileMap.put("value_battery", deviceProfileNowMap.get("value_battery"));
            deviceProfileMap.put("onlyTemp", deviceProfileNowMap.get("onlyTemp"));
            deviceProfileMap.put("valueTemp", deviceProfileNowMap.get("valueTemp"));
            deviceProfileMap.put("valueHum", deviceProfileNowMap.get("valueHum"));
            deviceProfileMap.put("valueTempExt", deviceProfileNowMap.get("valueTempExt"));
            deviceProfileMap.put("valueHumExt", deviceProfileNowMap.get("valueHumExt"));
            deviceProfileMap.put("existTempExt", deviceProfileNowMap.get("existTempExt"));
            deviceProfileMap.put("existHumExt", deviceProfileNowMap.get("existHumExt"));
        }
        // Keyed by MAC address, the same key the scan callback checks through isExistMacAddr to
        // skip devices already added.
        SimpleDB.saveDevice(devicePrepared.getAddress(), deviceProfileMap);
    }

    /**
     * The dialog cannot be cancelled or dismissed by touching outside it, so its button, which
     * starts the first scan, is the only way forward.
     */
    private void presentDialogForDiscovery() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startOrRestartDiscovery();
            }
        });
        builder.setMessage(R.string.dialog_message_add_device);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Only ViewHolders currently attached are updated, because findViewHolderForAdapterPosition
     * returns null for off-screen positions, which the loop skips; the summary texts are then
     * refreshed.
     */
    private void onclickPlace(int selected) {
        placeSelected = selected;

        for (int i = 0; i < dataList.size(); i++) {
            AdapterDevicePlace.ViewHolder viewHolderForAdapterPosition = (AdapterDevicePlace.ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);

            if (viewHolderForAdapterPosition != null) {
                if (i == selected) {
                    viewHolderForAdapterPosition.viewDevicePlace.setChecked(true);
                } else {
                    viewHolderForAdapterPosition.viewDevicePlace.setChecked(false);
                }
            }
        }

        setViewPlaceData(selected);
    }

    /**
     * Bounds are stored as Integer, so each is read through toString and parsed to Double before
     * the optional Fahrenheit conversion and formatting. Indoor 18 to 28 gives 64.4 and 82.4 in F,
     * shown as "64" and "82", and its humidity shows as "30.0% - 80.0%".
     */
    private void setViewPlaceData(int selected) {
        String title = dataList.get(selected).get("title").toString();
        Double temp_min = Double.valueOf(dataList.get(selected).get("suitable_temperature_min").toString());
        Double temp_max = Double.valueOf(dataList.get(selected).get("suitable_temperature_max").toString());
        Double hum_min = Double.valueOf(dataList.get(selected).get("suitable_humidity_min").toString());
        Double hum_max = Double.valueOf(dataList.get(selected).get("suitable_humidity_max").toString());

        String tempUnit = MainApplication.getIntance().getTempUnit();
        String tempUnitString = SimpleTools.getTemperatureUnitString(tempUnit);

        // Only the unit "F" is converted; any other unit shows the stored Celsius values
        // unchanged.
        if (tempUnit.equals("F")) {
            temp_min = (9.0f / 5 * temp_min + 32);
            temp_max = (9.0f / 5 * temp_max + 32);
        }

        TextView text_value_usage_scenarios = (TextView) findViewById(R.id.text_value_usage_scenarios);
        text_value_usage_scenarios.setText(title);

        TextView text_value_suitable_temperature = (TextView) findViewById(R.id.text_value_suitable_temperature);
        text_value_suitable_temperature.setText(String.format("%.0f", temp_min) + tempUnitString + " - " + String.format("%.0f", temp_max) + tempUnitString);

        TextView text_value_suitable_humidity = (TextView) findViewById(R.id.text_value_suitable_humidity);
        text_value_suitable_humidity.setText(String.format("%.1f", hum_min) + "% - " + String.format("%.1f", hum_max) + "%");


    }

    /**
     * Re-entered after a permission grant and after Bluetooth is turned on, so each call reruns
     * every check from the top and reaches the discovery dialog only when all of them pass.
     */
    public void initBluetooth() {
        // A missing grant for any of three permissions triggers a request for four, which adds
        // coarse location.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED
        ) {
            // ---------------权限申请-------------
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN},
                    REQUEST_LOCATION);

        } else {

            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // Device doesn't support Bluetooth
            if (bluetoothAdapter == null) {
                Log.d(TAG, "initOther: Device doesn't support Bluetooth");
                // Returns without scanning or finishing, so the screen stays open with nothing
                // running.
                return;
            }


            // Asks the user to turn Bluetooth on; onActivityResult calls back into this method
            // once that succeeds.
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {

                presentDialogForDiscovery();
            }
        }

    }


    /**
     * Called from the dialog button and again from checkPrepareDeviceAndRender whenever a window
     * ends empty, so the waiting layout stays up until a device is found.
     */
    private void startOrRestartDiscovery() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.layout_device_setting).setVisibility(View.GONE);
                findViewById(R.id.layout_waiting).setVisibility(View.VISIBLE);

            }
        });
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
        }

        // Clearing the candidate and resetting RSSI makes every window choose afresh, so Done can
        // never use a device from an earlier window.
        devicePrepared = null;
        rssiPrepared = -1000;
        scanLeDevice(true);

    }

    /**
     * Reached from the scan-end runnable, so it runs on the main thread; it hides the waiting
     * layout, then either shows the candidate or restarts the scan.
     */
    private void checkPrepareDeviceAndRender() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.layout_waiting).setVisibility(View.GONE);

            }
        });

        if (devicePrepared != null) {
            Log.d(TAG, "checkPrepareDeviceAndRender: RSSI:" + rssiPrepared + " DeviceName: " + devicePrepared.getName() + " Mac Address:" + devicePrepared.getAddress() + "\n");

            // Posted rather than run in place, so it runs after the current runnable and reads
            // devicePrepared at that time.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.text_mac_addr)).setText(devicePrepared.getAddress());

                    findViewById(R.id.layout_device_setting).setVisibility(View.VISIBLE);

                }
            });

        } else {
            // 没发现任何设备，那么重新再走一次
            Log.d(TAG, "checkPrepareDeviceAndRender: 没有找到设备，重新再搜");
            startOrRestartDiscovery();
        }
    }

    private boolean mScanning = false;

    /**
     * With enable, it schedules the window's end first and then starts scanning; without it,
     * scanning stops at once. Both calls pass the same leScanCallback field, which stopLeScan
     * needs to match the running scan.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    // When the 5 s scan window ends, scanning stops and the best device found is
                    // shown. If none was found, the scan starts again, so it keeps repeating every
                    // 5 s until a device appears or onDestroy drops this task.
                    checkPrepareDeviceAndRender();

                }
            }, SCAN_PERIOD);

            mScanning = true;
            // Relies on bluetoothAdapter having been set by initBluetooth, which reaches the
            // discovery dialog only after its null check.
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            mScanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }

    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                // Keeps only devices named "sps" or "tps" that are not yet saved, and of those the
                // strongest: readings of -82, then -65, then -70 leave the -65 device.
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

                    Log.d(TAG, "onLeScan: " + device.getAddress());

                    String deviceName = device.getName();
                    String macAddress = device.getAddress();
                    if (device != null)
                        if ((deviceName != null) && (deviceName.equals("sps") || deviceName.equals("tps"))
                        ) {
                            Log.d(TAG, "onReceive: " + " deviceName: " + deviceName + " Address: " + macAddress + "\n");

                            if (SimpleDB.isExistMacAddr(macAddress)) {
                                Log.d(TAG, "onReceive: 已经添加了的设备");
                            } else {
                                Log.d(TAG, "onReceive: 还没有加");
                                Log.d(TAG, "onReceive: " + "  RSSI: " + rssi + "dBm");
                                if (rssi > rssiPrepared) {
                                    devicePrepared = device;
                                    scanRecordPrepared = scanRecord;
                                    rssiPrepared = rssi;
                                    // The flag is true when byte 22 of the kept record equals
                                    // 0x06, and it is replaced together with the device, so it
                                    // always describes the current candidate.
                                    mustReadForHistoryRecord = scanRecord[22] == (byte)0x06;

                                }


                            }
                        }

                }
            };

    /**
     * Only the first result, fine location, is checked: a grant reruns initBluetooth, and a denial
     * closes the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initBluetooth();
            } else {
                finish();
            }
        }
    }

    /**
     * On RESULT_OK the Bluetooth check reruns and goes on to the discovery dialog; any other
     * result closes the screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "onActivityResult: 蓝牙成功打开，重新初始化蓝牙");
                initBluetooth();
            } else {
                //Bluetooth not enabled.
                Log.d(TAG, "onActivityResult: 蓝牙未打开，Finish");
                finish();
            }
        }

    }

    /**
     * The header's back button also ends up here through onBackPressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending scan-window end, so the scan does not restart, and stops an LE scan
        // still running.
        mHandler.removeCallbacksAndMessages(null);
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            scanLeDevice(false);
        }
        // After this, events from a LiteGATT still connecting no longer reach this activity.
        EventBus.getDefault().unregister(this); //解除注册
        // liteGATT exists only if Done took the GATT path, so the connection is closed only in
        // that case.
        if (liteGATT != null)
            liteGATT.disconnect();
        super.onDestroy();

    }


    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceConnectEvent(DeviceConnectEvent deviceConnectEvent) {

        // Runs on a background thread, so every UI step below is posted through mHandler, which
        // was created on the main thread in onCreate. Of the state codes received,
        // 2 and 1 are only recorded, while 0, -1 and 6 end the adding attempt.
        if (deviceConnectEvent.connectionState == DeviceConnectEvent.STATE_CONNECTED) {
            Log.d(TAG, "onDeviceConnectEvent: 已连接");
            connectState = DeviceConnectEvent.STATE_CONNECTED;

        } else if (deviceConnectEvent.connectionState == DeviceConnectEvent.STATE_CONNECTING) {
            Log.d(TAG, "onDeviceConnectEvent: 正在连接");
            connectState = DeviceConnectEvent.STATE_CONNECTING;
        } else if (deviceConnectEvent.connectionState == DeviceConnectEvent.STATE_DISCONNECTED) {
            Log.d(TAG, "onDeviceConnectEvent: 已断开连接");
            dismissProgressHUD();

            // The read branch records its state before calling disconnect, so the disconnect that
            // follows a successful read skips this failure dialog.
            if (connectState != DeviceConnectEvent.STATE_READED) {
                // The dialog is posted to the main thread and shown 100 ms after the HUD is
                // dismissed.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showAlertDialogThenFinish("", getString(R.string.device_add_fail));
                    }
                }, 100);

            }
        } else if (deviceConnectEvent.connectionState == DeviceConnectEvent.STATE_NOTFOUND) {
            Log.d(TAG, "onDeviceConnectEvent: 没有找到设备");
            dismissProgressHUD();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAlertDialogThenFinish("", getString(R.string.device_settings_notfound_status));

                }
            }, 100);

        } else if (deviceConnectEvent.connectionState == DeviceConnectEvent.STATE_READED) {
            // Recorded before disconnect, so the DISCONNECTED event that disconnect may trigger
            // does not count as a failure.
            connectState = DeviceConnectEvent.STATE_READED;
            liteGATT.disconnect();

            dismissProgressHUD();
            // Saves on this background thread before the success dialog is posted to the main
            // thread.
            saveDeviceForAdding();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAlertDialogThenFinish("", getString(R.string.device_add_success));
                }
            }, 100);


        }
    }

    /**
     * Renders each dataList row as one tile; its layout and click handling depend on the row's
     * grid position.
     */
    class AdapterDevicePlace extends RecyclerView.Adapter<AdapterDevicePlace.ViewHolder> {

        private ArrayList<Map<String, Object>> dataList;

        public AdapterDevicePlace(ArrayList dataList) {
            this.dataList = dataList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemViewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_device_place, viewGroup, false);
            return new ViewHolder(view);
        }

        // 作用主要是为子view绑定数据
        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int position) {
            Map deviceInfo = dataList.get(position);

            // Only position 0 is set checked here, matching placeSelected's default of 0.
            if (position == 0) {
                viewHolder.viewDevicePlace.setChecked(true);
            }
            if (deviceInfo.containsKey("title"))
                viewHolder.viewDevicePlace.setTitle(deviceInfo.get("title").toString());
            if (deviceInfo.containsKey("icon"))
                viewHolder.viewDevicePlace.setIcon((Integer) deviceInfo.get("icon"));

            // Blank rows carry no title or icon, so of the setters above only setBlank applies to
            // them.
            if (deviceInfo.containsKey("blank"))
                viewHolder.viewDevicePlace.setBlank();

            //前8个，加上底部分隔
            if (position < 8) {
                viewHolder.viewDevicePlace.showSpacerBottom();
            }

            // The column is position % 4, so position 5, in column 1, gets a left spacer while
            // position 4, in column 0, does not.
            if (position % 4 != 0) {
                viewHolder.viewDevicePlace.showSpacerLeft();
            }

            // Positions 0 to 9 are the ten presets; the blanks at 10 and 11 have no bounds, so
            // they get no listener. The listener passes the position captured at bind time.
            if (position < 10) {
                viewHolder.viewDevicePlace.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onclickPlace(position);
                    }
                });
            }


        }

        // 返回Item总条数
        @Override
        public int getItemCount() {
            // With the two blank rows this is 12, three full rows of the 4-column grid.
            return dataList.size();
        }

        // 内部类，绑定控件
        public class ViewHolder extends RecyclerView.ViewHolder {

            ViewDevicePlace viewDevicePlace;

            public ViewHolder(View view) {
                super(view);

                // Each item layout must contain a view_device_place view, which every bind and
                // selection change writes to.
                viewDevicePlace = (ViewDevicePlace) view.findViewById(R.id.view_device_place);

            }
        }
    }
}
