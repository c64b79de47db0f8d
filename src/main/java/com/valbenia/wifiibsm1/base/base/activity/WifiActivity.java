/*
 * Shows the user's smart-home devices in a three-column grid and opens a device's screen when it
 * is tapped. onCreate builds the views. initData then finds or creates a home, and initTuyaData
 * fetches that home's details. The result is posted as GET_DATA_DONE to the main-thread handler,
 * which filters the device list, registers SDK listeners and starts a 2-second REFRESH_DEVICE
 * loop. SDK listener callbacks then keep deviceBeans, the list shared with the adapter, in step
 * with added, removed and changed devices. Separately, sendPing races three background PUT
 * requests at start and on each connectivity broadcast to choose the base URL that getApiUrl
 * returns.
 */
package com.valbenia.wifiibsm1.base.base.activity;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.valbenia.engbird.module.home.HomeActivity;
import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.adapter.DeviceAdapter;
import com.valbenia.wifiibsm1.base.base.bean.WifiDeviceBean;
import com.github.kevinsawicki.http.HttpRequest;
import com.valbenia.wifiibsm1.base.base.widget.LoadingDialog;
import com.valbenia.wifiibsm1.base.base.widget.pulltorefresh.BaseRefreshListener;
import com.valbenia.wifiibsm1.base.base.widget.pulltorefresh.PullToRefreshLayout;
import com.valbenia.wifiibsm1.base.setting.activity.PersonalSettingsActivity;
import com.valbenia.wifiibsm1.ith20rw.activity.ITH20RActivity;
import com.valbenia.wifiibsm1.ith20rw.config.IbsConfigNoticeActivity;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.api.ITuyaHomeChangeListener;
import com.tuya.smart.home.sdk.api.ITuyaHomeDeviceStatusListener;
import com.tuya.smart.home.sdk.api.ITuyaHomeStatusListener;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers itself as the home-change, home-status and device-status listener and as the adapter's
 * click listener, so SDK events and taps all arrive at methods of this one screen.
 */
public class WifiActivity extends BaseActivity implements
        ITuyaHomeChangeListener, ITuyaHomeDeviceStatusListener, ITuyaHomeStatusListener,
        DeviceAdapter.DeviceClickListener {

    private RecyclerView recyclerView;
    private ImageView addImage;
    private ImageView setImage;
    /**
     * The same list instance is handed to DeviceAdapter in initViews, so each change made to it
     * here has to be followed by a notify call on adapter for the grid to show it.
     */
    private List<WifiDeviceBean> deviceBeans = new ArrayList<>();
    private DeviceAdapter adapter;
    private PullToRefreshLayout refreshLayout;
    /**
     * Null until a home is created or its details load; the tap handlers and onDestroy check it
     * before use.
     */
    private HomeBean homeBean;
    private LoadingDialog loadingDialog;
    /**
     * Time of the last Back press that showed the exit notice; it starts at 0, so the first press
     * always shows the notice.
     */
    private long mExitTime;
    /**
     * Written by whichever ping thread wins in sendPing and read from other threads, hence
     * volatile; it stays null until a ping succeeds.
     */
    private static volatile String apiUrl;
    /**
     * True while a sendPing round is still open for a winner.
     */
    private final AtomicBoolean getApiFlag = new AtomicBoolean();

    /**
     * Returns the winning base URL, or a fixed default while no ping has succeeded yet, for
     * example just after launch before any request has returned.
     */
    public static String getApiUrl() {
        if (apiUrl == null) {
            return "https://api.primary-host.example/v1/";
        }
        return apiUrl;
    }

    /**
     * Message codes for handler: GET_DATA_DONE is posted once homeBean holds fresh details,
     * REFRESH_DEVICE is the self-repeating tick.
     */
    private static final int GET_DATA_DONE = 1;
    private static final int REFRESH_DEVICE = 2;

    /**
     * Created in a field initializer, so it is bound to the thread that builds the activity, the
     * main thread; the SDK callbacks post here so that list and view work happens on that thread.
     * Returning false lets the Handler's own handleMessage run as well.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case GET_DATA_DONE:
                    // Drops a tick left over from an earlier load, so a pull-to-refresh doesn't
                    // start a second loop next to the first.
                    handler.removeMessages(REFRESH_DEVICE);
                    refreshLayout.finishRefresh();
                    if (loadingDialog != null) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }

                    // Rebuilds the list from scratch. A device whose product ID equals one of the
                    // two IDs below is kept; removeDevice is called for every other device in the
                    // home, and its result is ignored.
                    deviceBeans.clear();
                    for (int i = 0; i < homeBean.getDeviceList().size(); i++) {
                        if (!(homeBean.getDeviceList().get(i).getProductId().equals("uhfbevmti9jwoymb") ||
                                (homeBean.getDeviceList().get(i).getProductId().equals("rr7zfyzr9o0escuq")))) {
                            TuyaHomeSdk.newDeviceInstance(homeBean.getDeviceList().get(i).getDevId()).removeDevice(new IResultCallback() {
                                @Override
                                public void onError(String code, String error) {

                                }

                                @Override
                                public void onSuccess() {

                                }
                            });
                        } else {
                            deviceBeans.add(new WifiDeviceBean(homeBean.getDeviceList().get(i)));
                        }
                    }

                    adapter.notifyDataSetChanged();
                    refreshLayout.finishRefresh();

                    // Listeners are registered for the home just loaded; initData dropped the
                    // previous home's status listeners before it queried again.
                    TuyaHomeSdk.getHomeManagerInstance().registerTuyaHomeChangeListener(WifiActivity.this);
                    TuyaHomeSdk.newHomeInstance(homeBean.getHomeId()).registerHomeStatusListener(WifiActivity.this);
                    TuyaHomeSdk.newHomeInstance(homeBean.getHomeId()).registerHomeDeviceStatusListener(WifiActivity.this);
                    handler.sendEmptyMessageDelayed(REFRESH_DEVICE, 2000);
                    // When exactly one device was kept, its screen opens at once, as if position 0
                    // had been tapped.
                    if (deviceBeans.size() == 1) {
                        onItemClickDevice(0);
                    }
                    break;
                case REFRESH_DEVICE:
                    // Every 2000 ms this adds one to each device's probe position, redraws the
                    // grid and re-arms itself. The loop only stops when GET_DATA_DONE clears it
                    // or the screen is destroyed.
                    for (int i = 0; i < deviceBeans.size(); i++) {
                        deviceBeans.get(i).setProbePos(deviceBeans.get(i).getProbePos() + 1);
                    }
                    adapter.notifyDataSetChanged();
                    handler.sendEmptyMessageDelayed(REFRESH_DEVICE, 2000);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Each connectivity broadcast starts a new ping round, so the base URL can change after a
     * network switch.
     */
    private BroadcastReceiver netWorkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendPing();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initViews has to run before initData, because the data callbacks use refreshLayout,
        // loadingDialog and adapter, which initViews creates.
        initViews();
        initData();
        initFcmToken();
        createNotificationChannel();
        sendPing();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(netWorkChangeReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen hides any loading dialog still shown, whether it comes from the first
        // load or from a device tap.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(netWorkChangeReceiver);
        // Stops the REFRESH_DEVICE loop, which would otherwise re-arm itself for good.
        handler.removeCallbacksAndMessages(null);
        TuyaHomeSdk.getHomeManagerInstance().unRegisterTuyaHomeChangeListener(this);
        // homeBean stays null if no load ever succeeded, and then there is no home to unregister
        // from.
        if (homeBean != null) {
            TuyaHomeSdk.newHomeInstance(homeBean.getHomeId()).unRegisterHomeStatusListener(this);
            TuyaHomeSdk.newHomeInstance(homeBean.getHomeId()).unRegisterHomeDeviceStatusListener(this);
        }
    }

    /**
     * Takes a View so it fits the click-handler signature; opens HomeActivity.
     */
    public void goBluetooth(View view) {
        startActivity(new Intent(this, HomeActivity.class));
    }

    private void initViews() {
        setImage = findViewById(R.id.homepage_setting);
        addImage = findViewById(R.id.homepage_add_device);
        refreshLayout = findViewById(R.id.homepage_pulltorefresh);
        recyclerView = findViewById(R.id.home_recycleview);

        final GridLayoutManager manager = new GridLayoutManager(this, 3);
        // While deviceBeans is empty, every position spans all 3 columns, so an item shown for an
        // empty list fills the row. With devices, each item takes one column; for example, 5
        // devices fill a row of 3 and a row of 2.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return deviceBeans.size() == 0 ? manager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(manager);
        adapter = new DeviceAdapter(this, deviceBeans, this);
        recyclerView.setAdapter(adapter);

        // Pull-to-refresh reruns the whole home query; loadMore does nothing.
        refreshLayout.setRefreshListener(new BaseRefreshListener() {
            @Override
            public void refresh() {
                initData();
            }

            @Override
            public void loadMore() {

            }
        });

        setImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WifiActivity.this, PersonalSettingsActivity.class);
                startActivity(intent);
            }
        });

        addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button does nothing until a home is known, because the config screen is
                // started with its homeId.
                if (homeBean != null) {
                    Intent intent = new Intent(WifiActivity.this, IbsConfigNoticeActivity.class);
                    intent.putExtra("homeId", homeBean.getHomeId());
                    startActivity(intent);
                }
            }
        });

        // Shown at once. It is dismissed when the load reaches GET_DATA_DONE, when an error
        // callback runs, or in onPause.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
    }

    /**
     * Queries the user's homes. With none, it creates one named "home" at coordinates 0,0 with no
     * rooms; otherwise it loads the first home returned. Both routes end in initTuyaData.
     */
    private void initData() {
        // Drops the status listeners of the previously loaded home, so a refresh that lands on a
        // different home stops receiving events from the old one.
        if (homeBean != null) {
            TuyaHomeSdk.newHomeInstance(homeBean.getHomeId()).unRegisterHomeStatusListener(this);
            TuyaHomeSdk.newHomeInstance(homeBean.getHomeId()).unRegisterHomeDeviceStatusListener(this);
        }

        TuyaHomeSdk.getHomeManagerInstance().queryHomeList(new ITuyaGetHomeListCallback() {
            @Override
            public void onSuccess(List<HomeBean> homeBeans) {
                if (homeBeans.size() == 0) {
                    TuyaHomeSdk.getHomeManagerInstance().createHome(
                            "home", 0, 0, null, new ArrayList<>(), new ITuyaHomeResultCallback() {
                                @SuppressLint("WrongConstant")
                                @Override
                                public void onSuccess(HomeBean bean) {
                                    homeBean = bean;
                                    // Status 1 accepts the home's invitation before the details
                                    // load; status 2 loads directly. For any other value neither
                                    // branch runs.
                                    if (bean.getHomeStatus() == 1) {
                                        TuyaHomeSdk.getMemberInstance().processInvitation(bean.getHomeId(), true, new IResultCallback() {
                                            @Override
                                            public void onError(String errorCode, String error) {
                                                refreshLayout.finishRefresh();
                                                if (loadingDialog != null) {
                                                    if (loadingDialog.isShowing()) {
                                                        loadingDialog.dismiss();
                                                    }
                                                }
                                                Toast.makeText(WifiActivity.this, error, Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onSuccess() {
                                                initTuyaData(bean.getHomeId());
                                            }
                                        });
                                    } else if (bean.getHomeStatus() == 2) {
                                        initTuyaData(bean.getHomeId());
                                    }
                                }

                                @Override
                                public void onError(String errorCode, String error) {
                                    refreshLayout.finishRefresh();
                                    if (loadingDialog != null) {
                                        if (loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                        }
                                    }
                                    Toast.makeText(WifiActivity.this, error, Toast.LENGTH_SHORT).show();
                                }
                            });
                } else {
                    // Only the first home is used when several exist.
                    initTuyaData(homeBeans.get(0).getHomeId());
                }
            }

            @Override
            public void onError(String errorCode, String error) {
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
                Toast.makeText(WifiActivity.this, error, Toast.LENGTH_SHORT).show();
                refreshLayout.finishRefresh();
            }
        });
    }

    /**
     * Fetches the home's full details, including its device list. The success callback only stores
     * homeBean and hands control to the handler; the list itself is rebuilt there.
     */
    private void initTuyaData(long homeId) {
        TuyaHomeSdk.newHomeInstance(homeId).getHomeDetail(new ITuyaHomeResultCallback() {
            @Override
            public void onSuccess(HomeBean bean) {
                homeBean = bean;
                handler.sendEmptyMessage(GET_DATA_DONE);
            }

            @Override
            public void onError(String errorCode, String error) {
                refreshLayout.finishRefresh();
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
                Toast.makeText(WifiActivity.this, error, Toast.LENGTH_SHORT).show();
                refreshLayout.finishRefresh();
            }
        });
    }

    /**
     * Fetches the Firebase instance token and registers it with the SDK's push service under the
     * "fcm" type. A failure at either step is dropped without notice.
     */
    private void initFcmToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        TuyaHomeSdk.getPushInstance().registerDevice(token, "fcm", new IResultCallback() {
                            @Override
                            public void onError(String code, String error) {

                            }

                            @Override
                            public void onSuccess() {

                            }
                        });
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 means only the first event of a held key counts, so holding Back
        // does not run exit twice.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void exit() {
        // Double-press exit. With a press at t=10000 ms, the notice shows and mExitTime becomes
        // 10000. A second press at 11500 (gap 1500) shuts down; a press at 12500 (gap 2500) shows
        // the notice again and resets the time.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(this, getString(R.string.press_back_notice), Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            // The SDK is shut down before System.exit(0) ends the process.
            TuyaHomeSdk.onDestroy();
            System.exit(0);
        }
    }

    private void sendPing() {
        // The three pings below race each other. The first thread whose PUT returns without
        // throwing while this flag is still set clears the flag and stores its base URL, in one
        // atomic step. Later successes are then ignored. Each call resets the flag, so a new
        // winner can replace the stored URL.
        getApiFlag.set(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // body() waits for the response. A connect timeout after 8000 ms, or any other
                    // exception, skips the flag check, and this host takes no further part in the
                    // round.
                    HttpRequest.put("https://api-global.primary-host.example/ping").connectTimeout(8000).body();
                    if (getApiFlag.compareAndSet(true, false)) {
                        apiUrl = "https://api-global.primary-host.example/v1/";
                    }
                } catch (Exception e) {

                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequest.put("https://api-global.secondary-host.example/ping").connectTimeout(8000).body();
                    if (getApiFlag.compareAndSet(true, false)) {
                        apiUrl = "https://api-global.secondary-host.example/v1/";
                    }
                } catch (Exception e) {

                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequest.put("https://api.primary-host.example/ping").connectTimeout(8000).body();
                    if (getApiFlag.compareAndSet(true, false)) {
                        apiUrl = "https://api.primary-host.example/v1/";
                    }
                } catch (Exception e) {

                }
            }
        }).start();
    }

    private void createNotificationChannel() {
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId,
                            channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Firebase Cloud Message appear in this channel");
            notificationChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/alarm_sound"),
                    Notification.AUDIO_ATTRIBUTES_DEFAULT);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel whose ID already exists does not add a second one, so this can
            // run on every onCreate.
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onItemClickDevice(final int position) {
        if (homeBean != null) {
            // Home details are fetched again before the device screen opens. The tapped device is
            // taken now, so a list changed before that callback runs still opens it.
            final WifiDeviceBean device = deviceBeans.get(position);
            loadingDialog.show();
            TuyaHomeSdk.newHomeInstance(homeBean.getHomeId()).getHomeDetail(new ITuyaHomeResultCallback() {
                @Override
                public void onSuccess(HomeBean bean) {
                    if (loadingDialog != null) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                    Intent intent = new Intent(WifiActivity.this, ITH20RActivity.class);
                    intent.putExtra("isOnline", device.getDeviceBean().getIsOnline());
                    intent.putExtra("homeId", bean.getHomeId());
                    intent.putExtra("devId", device.getDeviceBean().getDevId());
                    startActivity(intent);
                }

                @Override
                public void onError(String errorCode, String error) {
                    if (loadingDialog != null) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                    Toast.makeText(WifiActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onItemClickEmpty() {
        if (homeBean != null) {
            Intent intent = new Intent(WifiActivity.this, IbsConfigNoticeActivity.class);
            intent.putExtra("homeId", homeBean.getHomeId());
            startActivity(intent);
        }
    }

    @Override
    public void onDeviceDpUpdate(String devId, String dpStr) {
        for (int i = 0; i < deviceBeans.size(); i++) {
            if (deviceBeans.get(i).getDeviceBean().getDevId().equals(devId)) {
                deviceBeans.get(i).setDeviceBean(TuyaHomeSdk.getDataInstance().getDeviceBean(devId));
                break;
            }
        }
    }

    @Override
    public void onDeviceStatusChanged(String devId, boolean online) {
        for (int i = 0; i < deviceBeans.size(); i++) {
            if (deviceBeans.get(i).getDeviceBean().getDevId().equals(devId)) {
                deviceBeans.get(i).getDeviceBean().setIsOnline(online);
                break;
            }
        }
    }

    @Override
    public void onSharedDeviceList(List<DeviceBean> sharedDeviceList) {

    }

    @Override
    public void onSharedGroupList(List<GroupBean> sharedGroupList) {

    }

    @Override
    public void onDeviceInfoUpdate(String devId) {

    }

    @Override
    public void onServerConnectSuccess() {

    }

    @Override
    public void onDeviceAdded(String devId) {
        DeviceBean newDevice = TuyaHomeSdk.getDataInstance().getDeviceBean(devId);
        boolean isRepeat = false;
        for (int i = 0; i < deviceBeans.size(); i++) {
            if (deviceBeans.get(i).getDeviceBean().getDevId().equals(devId)) {
                isRepeat = true;
                break;
            }
        }
        if (!isRepeat) {
            deviceBeans.add(new WifiDeviceBean(newDevice));
            if (deviceBeans.size() == 1) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemInserted(deviceBeans.size() - 1);
            }
        }
    }

    @Override
    public void onDeviceRemoved(String devId) {
        for (int i = 0; i < deviceBeans.size(); i++) {
            if (devId.equals(deviceBeans.get(i).getDeviceBean().getDevId())) {
                deviceBeans.remove(i);
                adapter.notifyItemRemoved(i);
                break;
            }
        }
    }

    @Override
    public void onGroupAdded(long groupId) {

    }

    @Override
    public void onGroupRemoved(long groupId) {

    }

    @Override
    public void onMeshAdded(String meshId) {

    }

    @Override
    public void onHomeAdded(long homeId) {

    }

    @Override
    public void onHomeInvite(long homeId, String homeName) {

    }

    @Override
    public void onHomeRemoved(long homeId) {

    }

    @Override
    public void onHomeInfoChanged(long homeId) {

    }

}
