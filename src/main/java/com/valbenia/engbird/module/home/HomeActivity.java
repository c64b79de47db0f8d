/*
 * Shows the saved BLE sensors as a list, keeps each row current from the sensors' advertisement
 * packets, and raises a sound-and-dialog alarm when a reading leaves its configured range. Device
 * maps are loaded from SimpleDB into deviceBaseDataList and sorted by creation time, and
 * mapMacAddrToPosition maps each MAC to its row; the RecyclerView adapter reads the same list.
 * initBLE starts scanning from onStart and onResume, onPause and onStop stop it, and a ten-second
 * timer restarts it. Each DeviceAdvEvent from a known MAC is merged into its row's map, saved back
 * to SimpleDB, pushed to the visible row view, and then checked against that row's limits.
 */
package com.valbenia.engbird.module.home;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;
import com.valbenia.engbird.event.DeviceAdvEvent;
import com.valbenia.engbird.event.DeviceAdvTimeOutEvent;
import com.valbenia.engbird.lib.AppTools;
import com.valbenia.engbird.lib.DeviceUtil;
import com.valbenia.engbird.lib.SimpleBluetoothManager;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.lib.SimpleTools;
import com.valbenia.engbird.module.base.BaseActivity;
import com.valbenia.engbird.module.device.DeviceAddActivity;
import com.valbenia.engbird.module.device.DeviceSettingsActivity;
import com.valbenia.engbird.module.device.lib.LiteGATT;
import com.valbenia.engbird.module.device.lib.SimpleGATT;
import com.valbenia.engbird.module.history.HistoryActivity;
import com.valbenia.engbird.module.history.lib.HistoryClearDataGATT;
import com.valbenia.engbird.module.history.lib.HistoryGATT;
import com.valbenia.engbird.module.home.views.ViewHomeDevice;
import com.valbenia.engbird.module.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "HomeActivity";
    /**
     * One map per saved device, read from SimpleDB and sorted ascending by "time_created"; row
     * positions in the RecyclerView are indexes into this list, and the adapter holds its own
     * reference to it.
     */
    private ArrayList<Map<String, Object>> deviceBaseDataList;
    /**
     * Created once in initDeviceViews; reloadDeviceList hands it each freshly built list, because
     * initDATA replaces this field with a new ArrayList instead of refilling the old one.
     */
    private AdapterHomeDevice adapterHomeDevice;
    private RecyclerView recyclerView;
    /**
     * Request code for the permission prompt in checkPermissions, matched again in
     * onRequestPermissionsResult.
     */
    private int REQUEST_LOCATION_STORAGE = 18;
    /**
     * Request code for the system enable-Bluetooth screen started by initBLE, matched in
     * onActivityResult.
     */
    private int REQUEST_ENABLE_BT = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: mHandler must exist before initBaseViews and initDeviceViews
        // post through it, and initDeviceViews needs the list initDATA builds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // While held, it keeps the screen on, dimmed. It is held only while the screen is started:
        // onStop releases it and onStart takes it again. Not reference counted, so the extra
        // acquire in onStart and the release in onDestroy are harmless.
        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "engbird:wake_lock");
        mWakeLock.setReferenceCounted(false);
        mWakeLock.acquire();

        // Watches the adapter's on/off transitions for as long as the activity exists; the
        // matching unregister is in onDestroy.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, filter);

        // Runs before initDATA, so the device list is read only after the stored data has been
        // converted.
        new AppTools().checkOldDataThenConvertToNewData();

        mHandler = new Handler();
        initBaseViews();
        initDATA();
        checkPermissions(); //检测定位权限
        initDeviceViews();
        //Timer for the BLE scanning Task
        initTaskForBleScan();

        // initDATA has just built a non-null list, so in practice only the empty case triggers a
        // reload here, which also starts reloadDeviceList's single delayed retry.
        if (deviceBaseDataList == null || deviceBaseDataList.size() == 0) {
            reloadDeviceList();
        }
    }

    /**
     * The first run comes ten seconds after creation and then every ten seconds. Each run stops
     * scanning and, unless the screen has stopped, calls initBLE one second later; initBLE waits
     * another second before startBLE, so scanning restarts about two seconds after each stop.
     */
    private void initTaskForBleScan() {
        // The daemon flag keeps this timer thread from holding the process alive; it is cancelled
        // in onDestroy.
        timer = new Timer(true);
        TimerTask task = new TimerTask() {
            public void run() {
                Log.d(TAG, "run: TaskForBleScan ");
                Log.d(TAG, "run: Stop BLE Scan");
                // Runs on the timer's thread, not the main thread; the restart is posted to
                // baseHand so initBLE, which may show dialogs or start activities, runs on that
                // handler's thread.
                stopBLE();
                if (activityStoped == false) {
                    baseHand.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "run: Start BLE Scan");
                            initBLE();
                        }
                    }, 1000);
                }
            }
        };
        long run_delay = 10 * 1000;
        timer.schedule(task, new Date(System.currentTimeMillis() + run_delay), run_delay);
    }

    /**
     * Rebuilds both the row list and the MAC-to-row index from SimpleDB. Each call replaces the
     * list with a new ArrayList, so any holder of the old list must be handed the new one.
     */
    private void initDATA() {
        mapMacAddrToPosition = new HashMap<>();
        deviceBaseDataList = new ArrayList<>();
        deviceMacAddrList = SimpleDB.getAllMacAddress();
        for (int i = 0; i < deviceMacAddrList.size(); i++)
        {
            String macAddr = deviceMacAddrList.get(i);
            Map<String, Object> deviceMap = SimpleDB.getDevice(macAddr);
            deviceBaseDataList.add(deviceMap);
            // The index is filled in SimpleDB order here and then corrected by the sort below at
            // every swap, so after this method each MAC maps to the row its map ends up in.
            mapMacAddrToPosition.put(macAddr, i);
        }
        //Sort list by "time_created" value
        //by ASC
        for (int i = 0; i < deviceBaseDataList.size(); i++)
        {
            for (int j = 0; j < deviceBaseDataList.size()-1; j++)
            {
                Map<String, Object> mapJ = deviceBaseDataList.get(j);
                Map<String, Object> mapJ1 = deviceBaseDataList.get(j+1);
                
                long timeJ = 0;
                long timeJ1 =0;
                if(mapJ.containsKey("time_created")){
                    timeJ = (long)mapJ.get("time_created");
                }
                if(mapJ1.containsKey("time_created")){
                    timeJ1 = (long)mapJ1.get("time_created");
                }
                // Example: rows [B(t=200), A(t=100)] swap to [A, B]; mapJ is B, now at j+1=1, and
                // mapJ1 is A, now at j=0, which is what the two puts record.
                if (timeJ > timeJ1){
                    Collections.swap(deviceBaseDataList, j, j+1);
                    String macAddrJ = mapJ.get("macAddr").toString();
                    String macAddrJ1 = mapJ1.get("macAddr").toString();
                    mapMacAddrToPosition.put(macAddrJ, j+1);
                    mapMacAddrToPosition.put(macAddrJ1, j);
                }
            }
        }
    }

    /**
     * Wires the two toolbar buttons and the empty-state add button to onClick, and sets up
     * pull-to-refresh.
     */
    public void initBaseViews() {
        findViewById(R.id.action_button_setting).setOnClickListener(this);
        findViewById(R.id.action_button_add).setOnClickListener(this);
        findViewById(R.id.no_sensor_btn_add_device).setOnClickListener(this);
        //Swipe Refresh
        mSwipeRefreshLayout = findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.EB_colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadDeviceList();
                // 更新完后调用该方法结束刷新
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, 500);
            }
        });
    }

    /**
     * Must run after initDATA, since the adapter is built around the list that call leaves in
     * deviceBaseDataList.
     */
    public void initDeviceViews() {
        updateOutViewStatus();
        recyclerView = findViewById(R.id.recyclerView);
        adapterHomeDevice = new AdapterHomeDevice(deviceBaseDataList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapterHomeDevice);
    }

    /**
     * Shows the empty-state layout when there are no devices and hides it otherwise. It is posted
     * through mHandler so it runs on the handler's thread whichever thread calls it.
     */
    private void updateOutViewStatus() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (deviceBaseDataList.size() == 0) {
                    findViewById(R.id.layout_no_sensor).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.layout_no_sensor).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Re-reads SimpleDB, points the adapter at the new list and redraws every row.
     */
    public void reloadDeviceList() {
        Log.d(TAG, "reloadDeviceList: 刷新列表");
        initDATA();
        adapterHomeDevice.deviceBaseDataList = deviceBaseDataList;
        adapterHomeDevice.notifyDataSetChanged();
        updateOutViewStatus();
        if (deviceBaseDataList == null ||
                deviceBaseDataList.size() == 0) {
            // Allows one delayed retry per start of the screen. For example, the first empty
            // result raises the counter from 0 to 1 and schedules one more reload after 1000 ms;
            // if that one is also empty, no further retry is queued. onPause and onStop reset the
            // counter to 0.
            if (autoReloadDeviceList < 1) {
                autoReloadDeviceList++;
                baseHand.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadDeviceList();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Prompts only when at least one of the five checked permissions is missing. Its single button
     * requests six permissions, which adds coarse location to the checked set.
     */
    public void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(HomeActivity.this, new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    //蓝牙
                                    Manifest.permission.BLUETOOTH,
                                    Manifest.permission.BLUETOOTH_ADMIN,
                                    //存储
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                            REQUEST_LOCATION_STORAGE);
                }
            });
            b.setMessage(R.string.dialog_message_permission);
            AlertDialog alertBox = b.create();
            alertBox.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_STORAGE) {
            // Only the first result, fine location (the first entry in the request array), decides
            // the outcome. A denial there closes the screen even if the other permissions were
            // granted.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "onRequestPermissionsResult: 用户允许定位授权");
            } else {
                Log.d(TAG, "onRequestPermissionsResult: 用户拒绝定位授权");
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Denying Bluetooth closes the screen; granting it restarts initBLE, which this time gets
        // past the enabled check.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "onActivityResult: 蓝牙成功打开，重新初始化蓝牙");
                initBLE();
            } else {
                Log.d(TAG, "onActivityResult: 蓝牙未打开，Finish");
                finish();
            }
        } else if (requestCode == INTENT_RESULT_ADD_DEVICE_DONE) {
            //注册了配件，外面重置列表
            reloadDeviceList();
        } else if (requestCode == INTENT_RESULT_DEVICE_SETTINGS) {
            reloadDeviceList();
        } else if (requestCode == INTENT_RESULT_APP_SETTINGS) {
            reloadDeviceList();
        } else {
            reloadDeviceList();
        }
    }

    /**
     * Delivered on the main thread. It is received only between onStart's register and onStop's
     * unregister, so no advertisement is handled while the screen is stopped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceAdvEvent(final DeviceAdvEvent event) {
        String macAddr = event.macAddr;
        // Packets from sensors that are not saved are dropped. Because deviceMacAddrList and
        // mapMacAddrToPosition are built from the same SimpleDB read, a MAC that passes here also
        // has a row index for the two calls below.
        if ( deviceMacAddrList.contains(macAddr) == false) {
            return;
        }
        updateDeviceUIWithMacAddr(macAddr, event.scanRecord, null);
        //check 是否报警
        checkAlertTempAndHum(macAddr);
    }

    /**
     * Runs on an EventBus background thread, so it must not touch views; it only asks
     * MainApplication to drop the device that stopped advertising.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceAdvTimeOutEvent(DeviceAdvTimeOutEvent event) {
        Log.d(TAG, "onDeviceAdvTimeOutEvent: " + event.macAddr);
        MainApplication.getIntance().removeBleDevice(event.macAddr);
    }

    //Bluetooth
    private void initBLE() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            b.setMessage(R.string.ble_not_supported);
            AlertDialog alertBox = b.create();
            alertBox.show();
            return;
        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) MainApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // Ensures Bluetooth is available on the devices.
        // If not, display a dialog requesting the user to turn on Bluetooth.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQUEST_ENABLE_BT);
            return;
        }

        //打开蓝牙，一定要先Disconnect GATT
        SimpleGATT.checkDeviceStateAndDisconnect();
        HistoryGATT.checkDeviceStateAndDisconnect();
        HistoryClearDataGATT.checkDeviceStateAndDisconnect();
        LiteGATT.checkDeviceStateAndDisconnect();
        baseHand.postDelayed(new Runnable() {
            @Override
            public void run() {
                // By the time this runs the screen may have paused or stopped; the flag keeps a
                // scan from starting then.
                if (activityStoped ==false) {
                    SimpleBluetoothManager.getInstance().startBLE();
                }
            }
        }, 1000);
    }

    private void stopBLE() {
        SimpleBluetoothManager.getInstance().stopBLE();
    }

    /**
     * Saved MACs in SimpleDB order, used only as a membership test for incoming advertisements.
     */
    private ArrayList<String> deviceMacAddrList;
    /**
     * MAC to row index in deviceBaseDataList, valid only for the list built by the same initDATA
     * call.
     */
    Map<String, Integer> mapMacAddrToPosition;

    /**
     * Has two callers: advertisements pass a scanRecord with a null view, and row binding passes a
     * null scanRecord with the row's view. With a scanRecord, eight parsed fields overwrite the
     * row's map and the map is saved to SimpleDB. Without a view, the on-screen holder for the row
     * is looked up; if the row is off screen nothing is drawn now, and the saved values appear the
     * next time the row is bound.
     */
    private void updateDeviceUIWithMacAddr(String macAddr, byte[] scanRecord, ViewHomeDevice viewHomeDevice) {
        if (mapMacAddrToPosition.containsKey(macAddr) == false) {
            return;
        }
        int position = mapMacAddrToPosition.get(macAddr);
        final Map<String, Object> mapDBData = deviceBaseDataList.get(position);
        boolean scanFromADV = false;
        if (scanRecord != null) {
            Map<String, Object> deviceInfo = DeviceUtil.parseAdvertisementPacket(macAddr, scanRecord);
            Object value_battery = deviceInfo.get("value_battery");
            Object onlyTemp = deviceInfo.get("onlyTemp");
            // Sensor
            Object valueTemp = deviceInfo.get("valueTemp");
            Object valueHum = deviceInfo.get("valueHum");
            Object valueTempExt = deviceInfo.get("valueTempExt");
            Object valueHumExt = deviceInfo.get("valueHumExt");
            Object isExistTempExt = deviceInfo.get("existTempExt");
            Object isExistHumExt = deviceInfo.get("existHumExt");
            mapDBData.put("value_battery", value_battery);
            mapDBData.put("onlyTemp", onlyTemp);
            mapDBData.put("valueTemp", valueTemp);
            mapDBData.put("valueHum", valueHum);
            mapDBData.put("valueTempExt", valueTempExt);
            mapDBData.put("valueHumExt", valueHumExt);
            mapDBData.put("existTempExt", isExistTempExt);
            mapDBData.put("existHumExt", isExistHumExt);
            deviceBaseDataList.set(position, mapDBData);
            // Saving here means a later initDATA, or any screen that reads SimpleDB, sees the
            // latest reading, not only this list.
            SimpleDB.saveDevice(macAddr, mapDBData);

            scanFromADV = true;
        }

        if (viewHomeDevice == null) {
            AdapterHomeDevice.ViewHolder viewHolder = (AdapterHomeDevice.ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (viewHolder != null) {
                viewHomeDevice = viewHolder.viewHomeDevice;
            }
        }

        if (viewHomeDevice != null) {
            ViewHomeDevice finalViewHomeDevice = viewHomeDevice;
            // Lambdas and inner classes can only capture effectively final locals, hence these
            // copies; the flag tells updateUI whether the map was just refreshed from an
            // advertisement.
            boolean finalScanFromADV = scanFromADV;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    finalViewHomeDevice.updateUI(mapDBData, finalScanFromADV);
                }
            });
        }
    }

    /**
     * Does nothing while the application-wide alertOffOn flag is false. Once a dialog is raised,
     * that flag is cleared, so at most one alarm is shown until onStart sets it true again. Any of
     * the twelve required keys missing also skips the check.
     */
    private void checkAlertTempAndHum(String macAddr) {
        if (MainApplication.getIntance().alertOffOn == false) {
            return;
        }
        // Only reached from onDeviceAdvEvent after the membership test, so the MAC always has an
        // index here and the unboxing cannot meet a missing entry.
        int position = mapMacAddrToPosition.get(macAddr);
        final Map<String, Object> mapDBData = deviceBaseDataList.get(position);
        if ( mapDBData.containsKey("placeName") == false ||
                mapDBData.containsKey("onlyTemp") == false ||
                mapDBData.containsKey("existTempExt") == false ||
                mapDBData.containsKey("existHumExt") == false ||
                mapDBData.containsKey("valueTemp") == false ||
                mapDBData.containsKey("valueHum") == false ||
                mapDBData.containsKey("valueTempExt") == false ||
                mapDBData.containsKey("valueHumExt") == false ||

                mapDBData.containsKey("suitable_temperature_min") == false ||
                mapDBData.containsKey("suitable_temperature_max") == false ||
                mapDBData.containsKey("suitable_humidity_min") == false ||
                mapDBData.containsKey("suitable_humidity_max") == false
        ){
            return;
        }
        // Values are converted with toString and parsed because the map mixes types from SimpleDB
        // and from parsed packets. parseBoolean yields true only for the text "true", ignoring
        // case; anything else counts as false.
        Boolean onlyTemp = Boolean.parseBoolean(mapDBData.get("onlyTemp").toString());
        Boolean existTempExt = Boolean.parseBoolean(mapDBData.get("existTempExt").toString());
        Boolean existHumExt = Boolean.parseBoolean(mapDBData.get("existHumExt").toString());
        Float valueTemp = Float.parseFloat(mapDBData.get("valueTemp").toString());
        Float valueHum = Float.parseFloat(mapDBData.get("valueHum").toString());
        Float valueTempExt = Float.parseFloat(mapDBData.get("valueTempExt").toString());
        Float valueHumExt = Float.parseFloat(mapDBData.get("valueHumExt").toString());

        Float temp_min = Float.parseFloat(mapDBData.get("suitable_temperature_min").toString());
        Float temp_max = Float.parseFloat(mapDBData.get("suitable_temperature_max").toString());
        Float hum_min = Float.parseFloat(mapDBData.get("suitable_humidity_min").toString());
        Float hum_max = Float.parseFloat(mapDBData.get("suitable_humidity_max").toString());

        //check Temp
        Float temp_ca = 0.0f;
        // Calibration offsets are stored in hundredths. For example, a stored 150 gives an offset
        // of 1.5, so a reading of 24.0 is compared as 25.5; with a suitable range of 18 to 25 that
        // marks the temperature unsuitable.
        if (mapDBData.containsKey("cfgData_ca_in_temp")) {
            temp_ca = Float.parseFloat(mapDBData.get("cfgData_ca_in_temp").toString());
            temp_ca = temp_ca / 100;
        }
        Float hum_ca = 0.0f;
        if (mapDBData.containsKey("cfgData_ca_hum")) {
            hum_ca = Float.parseFloat(mapDBData.get("cfgData_ca_hum").toString());
            hum_ca = hum_ca / 100;
        }
        Float temp_ca_ext = 0.0f;
        if (mapDBData.containsKey("cfgData_ca_out")) {
            temp_ca_ext = Float.parseFloat(mapDBData.get("cfgData_ca_out").toString());
            temp_ca_ext = temp_ca_ext / 100;
        }

        // true means the value is outside the suitable range
        Boolean tempUnsuitable = false;
        Boolean humUnsuitable = false;
        // When an external probe is present, its reading and offset replace the internal ones for
        // the range check.
        if (existTempExt) {
            if ((valueTempExt+temp_ca_ext) < temp_min ||
                    (valueTempExt+temp_ca_ext) > temp_max) {
                tempUnsuitable = true;
            }
        } else {
            if ((valueTemp+temp_ca) < temp_min ||
                    (valueTemp+temp_ca) > temp_max) {
                tempUnsuitable = true;
            }
        }
        // Sensors that report temperature only never raise a humidity alarm.
        if (!onlyTemp) {
            //check Hum
            if (existHumExt) {
                if ((valueHumExt+temp_ca_ext) < hum_min ||
                        (valueHumExt+temp_ca_ext) > hum_max) {
                    humUnsuitable = true;
                }
            } else {
                if ((valueHum+hum_ca) < hum_min ||
                        (valueHum+hum_ca) > hum_max) {
                    humUnsuitable = true;
                }
            }
        }
        // The per-device switches act last: a missing, null or non-"true" alert_me_temp or
        // alert_me_hum clears the matching flag, whatever the readings were.
        if (mapDBData.containsKey("alert_me_temp") == false ||
                mapDBData.get("alert_me_temp") == null) {
            tempUnsuitable = false;
        }else {
            if (Boolean.parseBoolean(mapDBData.get("alert_me_temp").toString()) == false) {
                //关闭了温度报警，温度恒定为合适
                tempUnsuitable = false;
            }
        }
        if (mapDBData.containsKey("alert_me_hum") == false ||
                mapDBData.get("alert_me_hum") == null) {
            humUnsuitable = false;
        }else {
            if (Boolean.parseBoolean(mapDBData.get("alert_me_hum").toString()) == false) {
                //关闭了湿度报警，湿度恒定为合适
                humUnsuitable = false;
            }
        }

        String alertTitle = null;
        String alertMessage = null;
        // The three branches below are mutually exclusive, so at most one title and message are
        // chosen, and both stay null when neither value is unsuitable.
        if (tempUnsuitable && !humUnsuitable) {
            alertTitle = getString(R.string.alert_title_temperature);
            alertMessage = mapDBData.get("placeName").toString() + " " +
                    getString(R.string.alert_is_unsuitable_temperature);
        }
        if (!tempUnsuitable && humUnsuitable) {
            alertTitle = getString(R.string.alert_title_humidity);
            alertMessage = mapDBData.get("placeName").toString() + " " +
                    getString(R.string.alert_is_unsuitable_humidity);
        }
        if (tempUnsuitable && humUnsuitable) {
            alertTitle = getString(R.string.alert_title_temp_hum);
            alertMessage = mapDBData.get("placeName").toString() + " " +
                    getString(R.string.alert_is_unsuitable_temp_hum);
        }
        if (alertTitle != null && alertMessage != null) {
            // Cleared before the dialog is raised, so advertisements arriving while it is open do
            // not stack further dialogs.
            MainApplication.getIntance().alertOffOn = false;
            showAlert(alertTitle, alertMessage);
        }
    }

    /**
     * Posted to baseHand so the dialog and sound start from that handler's thread. The alarm sound
     * plays, looping, only when the app is in the foreground.
     */
    protected void showAlert(String title, String message) {
        baseHand.post(new Runnable() {
            @Override
            public void run() {
                MediaPlayer mediaPlayer = null;
                if (SimpleTools.isAppForeground(HomeActivity.this
                        , HomeActivity.this.getPackageName())) {
                    //应用程序前台
                    try {
                        //应用前台，播放警告声
                        mediaPlayer = MediaPlayer.create(HomeActivity.this, R.raw.alarm_sound);
                        mediaPlayer.start();
                        mediaPlayer.setLooping(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                final MediaPlayer finalMediaPlayer = mediaPlayer;
                AlertDialog.Builder b = new AlertDialog.Builder(HomeActivity.this);
                b.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                b.setTitle(title);
                b.setMessage(message);
                final AlertDialog mAlertDialog = b.create();

                // Neither Back nor a touch outside closes the dialog, so only the OK button can
                // dismiss it and stop the looping sound.
                mAlertDialog.setCancelable(false);
                mAlertDialog.setCanceledOnTouchOutside(false);
                mAlertDialog.show();
                // Dismissing stops and releases the player. When the app was in the background,
                // the player is null and there is nothing to release.
                mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        //应用在前台收到报警，弹出对话框后，停止声音
                        try {
                            if (finalMediaPlayer != null) {
                                if (finalMediaPlayer.isPlaying()) {
                                    finalMediaPlayer.stop();
                                }
                                //Release
                                finalMediaPlayer.release();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * True between onPause/onStop and the next onStart/onResume; delayed scan starts check it and
     * do nothing while it is set.
     */
    private boolean activityStoped;
    private Timer timer;
    /**
     * Main-thread handler created in onCreate, used to post view updates and the refresh spinner
     * stop.
     */
    private Handler mHandler;

    @Override
    protected void onStart() {
        super.onStart();
        mWakeLock.acquire();
        // Clearing the flag here means the onResume that follows finds it false and does not start
        // a second scan; onResume restarts scanning itself only after a pause that was not
        // followed by onStop.
        activityStoped = false;
        //进入此页面的时候，开启报警。
        MainApplication.getIntance().alertOffOn = true;
        // register this class for events
        EventBus.getDefault().register(this);
        Log.d(TAG, "onStart: ");
        initBLE();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers pause-then-resume without a stop, such as a dialog from another app on top, where
        // onStart does not run again.
        if (activityStoped){
            activityStoped = false;
            initBLE();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause and onStop share this guard, so scanning is stopped and the retry counter reset
        // once per pause/stop sequence.
        if ( !activityStoped){
            activityStoped = true;
            //reset autoReloadDeviceList
            autoReloadDeviceList = 0;
            stopBLE();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
        if ( !activityStoped){
            activityStoped = true;
            //reset autoReloadDeviceList
            autoReloadDeviceList = 0;
            stopBLE();
        }
        // unregister
        EventBus.getDefault().unregister(this);
        mWakeLock.release();
    }

    /**
     * Number of empty-list retries already used by reloadDeviceList since the last pause or stop;
     * capped at one.
     */
    private int autoReloadDeviceList = 0;
    //Swipe
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Only the turning-off transition acts, passing the requires-Bluetooth title and text to
     * showAlertDialog; the other states are only logged.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the fallback when the extra is absent; it matches no case and nothing
                // happens.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "onReceive: STATE_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "onReceive: STATE_TURNING_OFF");
                        showAlertDialog(getString(R.string.requires_bluetooth_title), getString(R.string.requires_bluetooth_content));
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "onReceive: STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "onReceive: STATE_TURNING_ON");
                        break;
                }
            }
        }
    };
    /**
     * Request codes for screens started from here. onActivityResult reloads the list on return for
     * every one of them.
     */
    private static int INTENT_RESULT_ADD_DEVICE_DONE = 16;
    private static int INTENT_RESULT_DEVICE_SETTINGS = 28;
    private static int INTENT_RESULT_APP_SETTINGS = 30;
    private static int INTENT_RESULT_DEVICE_HISTORY = 77;

    protected PowerManager.WakeLock mWakeLock;//锁屏变量

    @Override
    protected void onDestroy() {
        // Undoes the receiver registration taken in onCreate; the wake lock is already released
        // in onStop.
        unregisterReceiver(bluetoothStateReceiver);
        //解锁屏幕
        mWakeLock.release();
        // Stops the periodic scan restarts so no timer run calls stopBLE or posts initBLE after
        // the activity is gone.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // The add button and the empty-state button open the same add screen, and its result
        // reloads the list.
        if (view.getId() == R.id.action_button_setting) {
            Intent settingActivityIntent = new Intent(this, SettingsActivity.class);
            startActivityForResult(settingActivityIntent, INTENT_RESULT_APP_SETTINGS);
        }
        if (view.getId() == R.id.action_button_add ||
                view.getId() == R.id.no_sensor_btn_add_device) {
            Intent intent = new Intent(HomeActivity.this, DeviceAddActivity.class);
            startActivityForResult(intent, INTENT_RESULT_ADD_DEVICE_DONE);
        }
    }

    /**
     * Bottom sheet asking for confirmation; only the confirm area calls onClickDelete, and both
     * areas close the sheet first.
     */
    private void showDeleteDeviceDialog(final int position){
        final Dialog dialog = new Dialog(HomeActivity.this,R.style.NormalDialog);
        View inflate = View.inflate(
                HomeActivity.this, R.layout.dialog_delete_device, null);
        dialog.setContentView(inflate);
        // 获取Dialog所在的窗体
        Window dialogWindow = dialog.getWindow();
        // 设置Dialog从窗体底部弹出
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.BottomDialogStyle);// 添加动画
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        // 显示dialog
        dialog.show();

        View closeAccountConfirmLayout = dialog.findViewById(R.id.close_account_confirm_layout);
        closeAccountConfirmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onClickDelete(position);
            }
        });
        View closeAccountCancelLayout = dialog.findViewById(R.id.close_account_cancel_layout);
        closeAccountCancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Removes the device record and both its temperature and humidity history from SimpleDB,
     * rebuilds the list so rows and indexes shift to match, then shows a success HUD for 1000 ms.
     */
    public void onClickDelete(int position) {
        Map<String, Object> map = deviceBaseDataList.get(position);
        SimpleDB.deleteDevice(map.get("macAddr").toString());
        SimpleDB.delDeviceHistoryDataOfTemp(map.get("macAddr").toString());
        SimpleDB.delDeviceHistoryDataOfHum(map.get("macAddr").toString());
        reloadDeviceList();
        //Show Alert
        super.showMessageHUD(R.mipmap.ic_hud_done, 1000,
                getString(R.string.home_device_delete_success));

    }

    private void openDeviceSettingActivity(int position) {
        String m_macAddr = deviceBaseDataList.get(position).get("macAddr").toString();
        Intent intent = new Intent(HomeActivity.this, DeviceSettingsActivity.class);
        intent.putExtra("macAddr", m_macAddr);
        startActivityForResult(intent, INTENT_RESULT_DEVICE_SETTINGS);
    }

    /**
     * onlyTemp is passed on so the history screen knows whether humidity exists; a missing or null
     * value is sent as false.
     */
    private void openDeviceHistoryActivity(int position) {
        final Map<String, Object> map = deviceBaseDataList.get(position);
        String m_macAddr = map.get("macAddr").toString();
        Boolean onlyTemp = false;
        if (map.containsKey("onlyTemp") && map.get("onlyTemp") != null) {
            onlyTemp = Boolean.parseBoolean(map.get("onlyTemp").toString());
        }
        Intent intent = new Intent(HomeActivity.this, HistoryActivity.class);
        intent.putExtra("macAddr", m_macAddr);
        intent.putExtra("onlyTemp", onlyTemp);
        startActivityForResult(intent, INTENT_RESULT_DEVICE_HISTORY);
    }

    /**
     * Binds each row's delete, settings and history buttons to the row's position and draws the
     * row from its stored map without parsing any packet.
     */
    class AdapterHomeDevice extends RecyclerView.Adapter<AdapterHomeDevice.ViewHolder> {
        /**
         * Public so reloadDeviceList can swap in the list each initDATA creates;
         * notifyDataSetChanged must follow such a swap.
         */
        public ArrayList<Map<String, Object>> deviceBaseDataList;

        public AdapterHomeDevice(ArrayList<Map<String, Object>> dataList) {
            this.deviceBaseDataList = dataList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_home_device, viewGroup, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
            Map<String, Object> map = deviceBaseDataList.get(position);
            viewHolder.viewHomeDevice.viewBtnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDeleteDeviceDialog(position);
                }
            });
            viewHolder.viewHomeDevice.viewBtnSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDeviceSettingActivity(position);
                }
            });
            viewHolder.viewHomeDevice.viewBtnDiagram.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDeviceHistoryActivity(position);
                }
            });

            // Passing the holder's view makes updateDeviceUIWithMacAddr draw into this row
            // directly, since the holder may not yet be findable by position during binding.
            String macAddress = map.get("macAddr").toString();
            updateDeviceUIWithMacAddr(macAddress, null, viewHolder.viewHomeDevice);

        }

        @Override
        public int getItemCount() {
            // Drives the row count from whichever list was last assigned; an empty list shows no
            // rows, with the empty-state layout handled by updateOutViewStatus.
            return deviceBaseDataList.size();
        }


        public class ViewHolder extends RecyclerView.ViewHolder {
            ViewHomeDevice viewHomeDevice;

            public ViewHolder(View view) {
                super(view);
                // Each row layout is expected to contain a ViewHomeDevice, which carries the three
                // buttons wired in onBindViewHolder.
                viewHomeDevice = view.findViewById(R.id.view_home_device);
            }
        }
    }


}
