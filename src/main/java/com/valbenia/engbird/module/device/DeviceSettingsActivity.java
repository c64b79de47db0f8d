/*
 * Shows and edits the stored settings of one Bluetooth sensor, chosen by the "macAddr" intent
 * extra, over a SimpleGATT link that is opened in onCreate and closed in onDestroy. The device
 * record loaded from SimpleDB into deviceData is the shared state: rendering reads it, while the
 * sliders, switches, name result and cache-update events write it back and save it. Connection
 * events drive the status banner. Once the link reports STATE_PREPARED, the config is read, and
 * that in turn triggers a real-time read; each result re-renders the whole screen. Calibration
 * offsets and the sampling interval are sent to the device through SimpleGATT instead of being put
 * into deviceData.
 */
package com.valbenia.engbird.module.device;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;
import com.valbenia.engbird.event.DeviceConnectEvent;
import com.valbenia.engbird.event.DeviceSettingResetHistoryEvent;
import com.valbenia.engbird.event.DeviceUpdateCacheDataEvent;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.lib.SimpleTools;
import com.valbenia.engbird.module.base.BaseActivity;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;
import com.valbenia.engbird.module.device.lib.SimpleGATT;
import com.valbenia.engbird.module.history.view.ViewStatusRssiWeak;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceSettingsActivity extends BaseActivity {

    private static final String TAG = "DeviceSettingsActivity";

    /**
     * Key for both the SimpleDB record and the Bluetooth connection; taken once from the launching
     * intent.
     */
    private String macAddr;
    /**
     * Replaced with a fresh instance by every connectDevice call, so the click handlers and event
     * handlers always act on the most recent connection.
     */
    private SimpleGATT simpleGATT;
    private TextView textView_text_status;
    private TextView textView_name_value;
    private TextView textView_interval_value;
    private View row_item_name;
    private View row_item_interval;
    private TextView textView_version_value;
    private EditText viewEditText_calibration_temp;
    private EditText viewEditText_calibration_hum;
    private TextView textView_realtime_temp;
    private TextView textView_realtime_hum;
    private RangeSeekBar rangeSeekBar_temp;
    private RangeSeekBar rangeSeekBar_hum;
    TextView textView_text_seek_max_value_temp;
    TextView textView_text_seek_min_value_temp;
    TextView textView_text_seek_max_value_hum;
    TextView textView_text_seek_min_value_hum;

    /**
     * Read once in onCreate and used only by the temperature slider listener; the render and
     * calibration handlers read the unit from MainApplication again each time.
     */
    private String tempUnit;

    private String tempUnitString;

    Switch view_switch_alert_temp;

    Switch view_switch_alert_hum;

    /**
     * Created with no looper argument in onCreate, so it is bound to the main thread. Runnables
     * posted from the background event handler therefore touch views on the main thread, and
     * onDestroy can drop every pending one at once.
     */
    private Handler mHander;

    /**
     * Request codes that onActivityResult uses to tell whether the name screen or the interval
     * screen returned.
     */
    private int INTENT_RESULT_SETTING_NAME      = 238;
    private int INTENT_RESULT_SETTING_INTERVAL  = 321;

    /**
     * The record returned by SimpleDB.getDevice. It is changed in place and saved whole after each
     * edit, so every save also carries any earlier unsaved changes.
     */
    Map<String,Object> deviceData;

    Button viewButtonResetHistory;
    /**
     * Copied into each new SimpleGATT by connectDevice; only set to true, on STATE_RSSI_LOW, and
     * never cleared in this class.
     */
    private boolean isWeakRSSILastConnecting;    // 最后一次连接时是否是弱信号的提示
    private ViewStatusRssiWeak viewStatusRssiWeak;

    /**
     * When true, the temperature calibration box reads and writes the shared ca_out offset instead
     * of ca_in_temp; existHumExt does the same for humidity. Both stay false when the record has
     * no such key.
     */
    boolean existTempExt = false;
    boolean existHumExt = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the bus is registered before connectDevice so early connection events
        // are not missed, and initDATA runs before initViews because initViews reads onlyTemp from
        // deviceData.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);

        Log.d(TAG, "onCreate: ");
        //注册广播，用于蓝牙传输解析后的结果通知
        EventBus.getDefault().register(this);

        tempUnit = MainApplication.getIntance().getTempUnit();
        tempUnitString = SimpleTools.getTemperatureUnitString(tempUnit);

        mHander = new Handler();

        macAddr = getIntent().getStringExtra("macAddr");

        //读取存储的历史缓存数据
        initDATA();

        initViews();
        initListener();

        //默认校准输入框不可用
        setAllItemEnable(false);

        // 连接设备
        connectDevice(true);

        // Posted on mHander, so if the screen is destroyed within 300 ms, onDestroy's
        // removeCallbacksAndMessages drops it as well.
        mHander.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
            }
        }, 300);

    }

    /**
     * Makes a new SimpleGATT without closing the previous one; the reconnect branches call
     * disconnect on the old instance before scheduling this. With true it connects straight to the
     * address; with false it runs discovery first. onCreate and STATE_NEED_RECONNECT_DIRECT pass
     * true, and STATE_NEED_RECONNECT passes false.
     */
    private void connectDevice( Boolean withoutDiscover){

        simpleGATT = new SimpleGATT();
        simpleGATT.isWeakRSSILastConnecting = isWeakRSSILastConnecting; // 是否处于弱信号连接
        if( withoutDiscover == true) {
            simpleGATT.connectWithoutDiscover(macAddr);
        } else {
            simpleGATT.discoverAndConnect(macAddr);
        }
    }

    /**
     * Expects getDevice to return a map. Flags are parsed from toString, so a stored Boolean true
     * and the text "true" both give true, and any other text gives false.
     */
    private void initDATA(){
        deviceData = SimpleDB.getDevice(macAddr);
        if( deviceData.containsKey("existTempExt") && deviceData.get("existTempExt") != null) {
            existTempExt = Boolean.parseBoolean(deviceData.get("existTempExt").toString());
        }
        if( deviceData.containsKey("existHumExt") && deviceData.get("existHumExt") != null) {
            existHumExt = Boolean.parseBoolean(deviceData.get("existHumExt").toString());
        }
    }

    /**
     * Renders on every start, so the screen is rebuilt from deviceData when it is first shown and
     * when it comes back from the name or interval screens.
     */
    @Override
    protected void onStart() {
        super.onStart();
        reflushDATAandRenderViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The device is disconnected before unregistering, so connection events raised by the
        // disconnect can still arrive while the screen is finishing. A reconnect still queued by
        // a retry code is dropped first, so no new connection opens after the screen is gone.
        mHander.removeCallbacksAndMessages(null);
        if( simpleGATT != null) {
            simpleGATT.disconnect();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    /**
     * Set when leaving by back, which includes the header's back arrow because it calls
     * onBackPressed. The disconnect event produced by onDestroy then leaves the status banner
     * unchanged.
     */
    boolean onBackPressing = false;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        onBackPressing = true;
        finish();
    }

    /**
     * Must run after initDATA, since the name row and the onlyTemp check read deviceData.
     */
    private void initViews() {

        //Header
        ViewHeaderBar viewHeaderBar = findViewById(R.id.view_header_bar);
        viewHeaderBar.leftButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        row_item_name = findViewById(R.id.row_item_name);
        row_item_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When the record has no name yet, an empty string is passed as the "name" extra.
                String placeName = "";
                if( deviceData.containsKey("placeName")) {
                    placeName = deviceData.get("placeName").toString();
                }

                Intent intent = new Intent(DeviceSettingsActivity.this, DeviceSettingsNameActivity.class);
                intent.putExtra("name", placeName);
                startActivityForResult(intent, INTENT_RESULT_SETTING_NAME);
            }
        });

        row_item_interval = findViewById(R.id.row_item_interval);
        row_item_interval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The interval can only be opened while connected, because the chosen value is
                // written straight to the device in onActivityResult.
                if( simpleGATT.isConnected() == false) {
                    showMessageHUD(R.mipmap.ic_hud_error, 2000,
                            getString(R.string.device_setting_NotConnected));
                } else {
                    showDialogIfClickInterval();
                }
            }
        });



        viewStatusRssiWeak = (ViewStatusRssiWeak)findViewById(R.id.text_status_rssi_weak);
        textView_text_status = (TextView)findViewById(R.id.text_status);

        textView_name_value = (TextView)findViewById(R.id.text_name_value);
        textView_interval_value = (TextView)findViewById(R.id.text_interval_value);
        textView_version_value = (TextView)findViewById(R.id.text_version_value);
        viewEditText_calibration_temp = (EditText)findViewById(R.id.text_input_calibration_temp);
        viewEditText_calibration_hum = (EditText)findViewById(R.id.text_input_calibration_hum);
        textView_realtime_temp = (TextView)findViewById(R.id.text_value_realtime_temp);
        textView_realtime_hum = (TextView)findViewById(R.id.text_value_realtime_hum);

        // A missing or null onlyTemp means the humidity rows stay visible. When onlyTemp is true,
        // only the humidity calibration and range rows are hidden; their listeners are still
        // attached.
        boolean onlyTemp = false;
        if( deviceData.containsKey("onlyTemp")) {
            onlyTemp = deviceData.get("onlyTemp") != null ? Boolean.parseBoolean(deviceData.get("onlyTemp").toString()) : false;
        }
        if( onlyTemp == true) {
            findViewById(R.id.row_item_calibration_hum).setVisibility(View.GONE);
            findViewById(R.id.row_range_hum).setVisibility(View.GONE);
        }

        rangeSeekBar_temp = (RangeSeekBar)findViewById(R.id.seekBar_temp);
        rangeSeekBar_hum = (RangeSeekBar)findViewById(R.id.seekBar_hum);
        textView_text_seek_max_value_temp = (TextView)findViewById(R.id.text_seek_max_value_temp);
        textView_text_seek_min_value_temp = (TextView)findViewById(R.id.text_seek_min_value_temp);
        textView_text_seek_max_value_hum = (TextView)findViewById(R.id.text_seek_max_value_hum);
        textView_text_seek_min_value_hum = (TextView)findViewById(R.id.text_seek_min_value_hum);

        view_switch_alert_temp = (Switch)findViewById(R.id.switch_alert_temp);
        view_switch_alert_hum = (Switch)findViewById(R.id.switch_alert_hum);

        viewButtonResetHistory = (Button) findViewById(R.id.button_reset_history);

        View reusltView = findViewById(R.id.layout_content);
        setupKeyboardHideListener(reusltView);
    }

    /**
     * Touches only the two calibration boxes. They start disabled and are enabled only in the
     * STATE_PREPARED branch, so an offset can be typed only after the link is ready.
     */
    private void setAllItemEnable(boolean enable){

        viewEditText_calibration_temp.setEnabled(enable);
        viewEditText_calibration_hum.setEnabled(enable);
    }

    /**
     * Each calibration box commits its value in two ways, on losing focus and on the IME next,
     * previous or done action, and both paths do the same conversion, clamp and write.
     */
    private void initListener(){

        //region 温度校准编辑框的监控
        viewEditText_calibration_temp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Log.d(TAG, "onFocusChange: viewEditText_calibration_temp");

                /**
                 * 当失去焦点时，保存数据
                 */
                if( hasFocus == false) {
                    Log.d(TAG, "onFocusChange: " + hasFocus);
                    EditText editText = (EditText)view;

                    // Text that isn't numeric falls back to 0, so clearing the box writes a zero
                    // offset to the device.
                    Float ca_in_temp = 0.0f;

                    if( SimpleTools.isNumeric(editText.getText().toString()) == true){
                        ca_in_temp = Float.parseFloat(editText.getText().toString());
                    }
                    // Only the 1.8 factor is applied, with no 32 subtracted, because this is an
                    // offset and not an absolute temperature. For example, 1.8 °F becomes 1.0 °C,
                    // and the render multiplies by 1.8 again to show it.
                    if( MainApplication.getIntance().getTempUnit().equals("F")){
                        ca_in_temp = ca_in_temp / 1.8f;     // 如果是F的话， 要转换成C
                    }

                    // The clamp is applied after conversion, so in Fahrenheit an entry of 100
                    // becomes 55.6 °C and is then limited to 50.
                    ca_in_temp = ca_in_temp > 50.0f ? 50.0f : ca_in_temp;    // 最高50
                    ca_in_temp = ca_in_temp < -50.0f ? -50.0f : ca_in_temp;   // 最低-50
                    // With an external probe, the offset goes to the ca_out field instead of the
                    // inside-temperature field.
                    if( existTempExt){
                        if( simpleGATT != null) {
                            simpleGATT.writeCfgDataCaOut(ca_in_temp);
                        }
                    } else {
                        if( simpleGATT != null) {
                            simpleGATT.writeCfgDataInTemp(ca_in_temp);
                        }
                    }
                }
            }
        });
        /**
         * 监听软键盘的完成动作
         */
        viewEditText_calibration_temp.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if( actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_PREVIOUS  ||
                        actionId == EditorInfo.IME_ACTION_DONE  ){
                    // Same conversion as the focus path. Returning true marks the action as
                    // handled, so the IME does not move focus; if the box loses focus later, the
                    // focus listener writes the value again.
                    Float ca_in_temp = 0.0f;

                    if( SimpleTools.isNumeric(textView.getText().toString()) == true){
                        ca_in_temp = Float.parseFloat(textView.getText().toString());
                    }
                    if( MainApplication.getIntance().getTempUnit().equals("F")){
                        ca_in_temp = ca_in_temp / 1.8f;     // 如果是F的话， 要转换成C
                    }

                    ca_in_temp = ca_in_temp > 50.0f ? 50.0f : ca_in_temp;    // 最高50
                    ca_in_temp = ca_in_temp < -50.0f ? -50.0f : ca_in_temp;   // 最低-50

                    if( existTempExt){
                        if( simpleGATT != null) {
                            simpleGATT.writeCfgDataCaOut(ca_in_temp);
                        }
                    } else {
                        if( simpleGATT != null) {
                            simpleGATT.writeCfgDataInTemp(ca_in_temp);
                        }
                    }
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        //endregion

        //region 湿度校准编辑框的监控
        viewEditText_calibration_hum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Log.d(TAG, "onFocusChange: viewEditText_calibration_hum");

                /**
                 * 当失去焦点时，保存数据
                 */
                if( hasFocus == false) {
                    EditText editText = (EditText)view;

                    // Humidity offsets are in percent, so no unit conversion is done; the clamp to
                    // ±50 is the same as for temperature.
                    Float ca_hum = 0.0f;

                    if( SimpleTools.isNumeric(editText.getText().toString()) == true){
                        ca_hum = Float.parseFloat(editText.getText().toString());
                    }
                    ca_hum = ca_hum > 50.0f ? 50.0f : ca_hum;    // 最高50
                    ca_hum = ca_hum < -50.0f ? -50.0f : ca_hum;   // 最低-50

                    // Both external flags route to writeCfgDataCaOut. With both flags set, either
                    // box writes the one ca_out value, and the render then shows it only in the
                    // temperature box.
                    if( existHumExt){
                        if( simpleGATT != null) {
                            simpleGATT.writeCfgDataCaOut(ca_hum);
                        }
                    } else {
                        if( simpleGATT != null) {
                            simpleGATT.writeCfgDataCaHum(ca_hum);
                        }
                    }
                }
            }
        });
        /**
         * 监听软键盘的完成动作
         */
        viewEditText_calibration_hum.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if( actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_PREVIOUS  ||
                        actionId == EditorInfo.IME_ACTION_DONE  ){
                    Float ca_hum = 0.0f;

                    if( SimpleTools.isNumeric(textView.getText().toString()) == true){
                        ca_hum = Float.parseFloat(textView.getText().toString());
                    }
                    ca_hum = ca_hum > 50.0f ? 50.0f : ca_hum;    // 最高50
                    ca_hum = ca_hum < -50.0f ? -50.0f : ca_hum;   // 最低-50

                    if( existHumExt){
                        if( simpleGATT != null) {
                            simpleGATT.writeCfgDataCaOut(ca_hum);
                        }
                    } else {
                        if( simpleGATT != null) {
                            simpleGATT.writeCfgDataCaHum(ca_hum);
                        }
                    }
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        //endregion

        //region 设置温度数据的滑条事件监听
        rangeSeekBar_temp.setOnRangeChangedListener(new OnRangeChangedListener() {

            // These hold the latest thumb values from onRangeChanged so that onStopTrackingTouch
            // can save them. They stay 0 until the first onRangeChanged call.
            private float mLeftValue;
            private float mRightValue;
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {

                Log.d(TAG, "onRangeChanged: " + leftValue);
                Log.d(TAG, "onRangeChanged: " + rightValue);

                mLeftValue = leftValue;
                mRightValue = rightValue;

                // The slider values are Celsius, and only the labels are converted, using the
                // absolute formula: 25 shows as 77 in Fahrenheit.
                if( tempUnit.equals("F")){
                    textView_text_seek_min_value_temp.setText(getString(R.string.range_min) + ":" + String.format("%.0f", leftValue * 1.8 + 32.0) + tempUnitString);
                    textView_text_seek_max_value_temp.setText(getString(R.string.range_max) + ":" + String.format("%.0f", rightValue * 1.8 + 32.0) + tempUnitString);
                } else {
                    textView_text_seek_min_value_temp.setText(getString(R.string.range_min) + ":" + String.format("%.0f", leftValue) + tempUnitString);
                    textView_text_seek_max_value_temp.setText(getString(R.string.range_max) + ":" + String.format("%.0f", rightValue) + tempUnitString);
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
                Log.d(TAG, "onStartTrackingTouch: ");
            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                Log.d(TAG, "onStopTrackingTouch: ");

                // Saved in Celsius and only when the finger lifts, so dragging does not write to
                // storage on every step.
                deviceData.put("suitable_temperature_min", mLeftValue);
                deviceData.put("suitable_temperature_max", mRightValue);
                SimpleDB.saveDevice(macAddr, deviceData);
            }
        });
        //endregion

        //region 湿度数据的滑条事件监听
        rangeSeekBar_hum.setOnRangeChangedListener(new OnRangeChangedListener() {

            private float mLeftValue;
            private float mRightValue;

            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {

                Log.d(TAG, "onRangeChanged: " + leftValue);
                Log.d(TAG, "onRangeChanged: " + rightValue);

                mLeftValue = leftValue;
                mRightValue = rightValue;
                // Humidity labels show the raw slider percent, rounded to whole numbers.
                textView_text_seek_min_value_hum.setText(getString(R.string.range_min) + ":" + String.format("%.0f", leftValue) + "%");
                textView_text_seek_max_value_hum.setText(getString(R.string.range_max) + ":" + String.format("%.0f", rightValue) + "%");
            }
            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

                deviceData.put("suitable_humidity_min", mLeftValue);
                deviceData.put("suitable_humidity_max", mRightValue);
                SimpleDB.saveDevice(macAddr, deviceData);
            }
        });
        //endregion

        //region 温度警报开关(温度值)的监听
        view_switch_alert_temp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                Log.d(TAG, "onCheckedChanged: " + on);
                // The alert choice is saved as soon as it changes. The render's setChecked also
                // reaches this listener whenever it flips the state.
                deviceData.put("alert_me_temp", on);
                SimpleDB.saveDevice(macAddr, deviceData);

                // alertOffOn is set only when more than 1000 ms have passed since
                // MainApplication's lastOnPauseTime. For example, with a pause at 5000 ms, a
                // change at 5800 ms leaves the flag untouched, but a change at 6200 ms sets it.
                if( (MainApplication.getIntance().lastOnPauseTime + 1000) < System.currentTimeMillis()) {
                    MainApplication.getIntance().alertOffOn = true;
                }
            }
        });
        //endregion

        //region 湿度报警开关的监听
        view_switch_alert_hum.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                Log.d(TAG, "onCheckedChanged: " + on);
                deviceData.put("alert_me_hum", on);
                SimpleDB.saveDevice(macAddr, deviceData);

                if( (MainApplication.getIntance().lastOnPauseTime + 1000) < System.currentTimeMillis()) {
                    MainApplication.getIntance().alertOffOn = true;
                }
            }
        });
        //endregion


        viewButtonResetHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Resetting needs a live link, because the reset dialog sends its command through
                // simpleGATT.
                if( simpleGATT.isConnected() == false) {
                    showMessageHUD(R.mipmap.ic_hud_error, 2000,
                            getString(R.string.device_setting_NotConnected));
                } else {
                    showResetHistoryDialog();
                }

            }
        });

    }

    /**
     * Rebuilds every view from deviceData. The device values are stored in hundredths, so each is
     * divided by 100 before display. It is called from onStart, after a name change, and after
     * each cache update.
     */
    private void reflushDATAandRenderViews(){

        // This local hides the field of the same name and uses the unit as it is now, not as it
        // was at onCreate.
        String tempUnitString = SimpleTools.getTemperatureUnitString(MainApplication.getIntance().getTempUnit());

        if( deviceData.containsKey("placeName")) {
            textView_name_value.setText(deviceData.get("placeName").toString());
        }

        // Defaults to 120 seconds when no config has been read yet; the stored value is expected
        // to be an integer string.
        int interval = 120;
        if( deviceData.containsKey("cfgData_interval")) {
            interval = Integer.parseInt(deviceData.get("cfgData_interval").toString());
        }
        // For example, 120 seconds shows as 2 plus the minutes suffix.
        textView_interval_value.setText(seconds2Title(interval));

        if( deviceData.containsKey("cfgData_version")) {
            textView_version_value.setText(deviceData.get("cfgData_version").toString());
        }

        // The stored offset is in hundredths of °C: 150 gives 1.50 °C, which shows as 2.70 in
        // Fahrenheit (only scaled, since it is an offset).
        Float ca_in_temp = 0.0f;
        if( deviceData.containsKey("cfgData_ca_in_temp")) {
            ca_in_temp = Float.parseFloat(deviceData.get("cfgData_ca_in_temp").toString());
            ca_in_temp = ca_in_temp / 100.0f;
            if( MainApplication.getIntance().getTempUnit().equals("F")) {
                ca_in_temp = ca_in_temp * 1.8f;
            }
        }
        // setText does not change focus, so filling the box here does not fire the focus listener
        // and send the value back.
        viewEditText_calibration_temp.setText(String.format("%.2f", ca_in_temp));

        Float ca_hum = 0.0f;
        if( deviceData.containsKey("cfgData_ca_hum")) {
            ca_hum = Float.parseFloat(deviceData.get("cfgData_ca_hum").toString());
            ca_hum = ca_hum / 100.0f;
        }
        viewEditText_calibration_hum.setText(String.format("%.2f", ca_hum));

        // ca_out is the single external offset. It is scaled to Fahrenheit only when it belongs to
        // the temperature probe; for humidity it stays in percent.
        Float ca_out = 0.0f;
        if( deviceData.containsKey("cfgData_ca_out")) {
            ca_out = Float.parseFloat(deviceData.get("cfgData_ca_out").toString());
            ca_out = ca_out / 100.0f;

            // 如果为ext 且 F 的话 需要转换
            if( existTempExt == true && MainApplication.getIntance().getTempUnit().equals("F")) {
                ca_out = ca_out * 1.8f;
            }
        }
        // With an external probe, the box filled just above is overwritten with the ca_out offset,
        // so the box always shows the offset that its own writes target.
        if( existTempExt == true) {
            viewEditText_calibration_temp.setText(String.format("%.2f", ca_out));
        } else if( existHumExt == true) {
            viewEditText_calibration_hum.setText(String.format("%.2f", ca_out));
        }

        // The reading is in hundredths of °C. For example, 2350 gives 23.5 °C, or 74.3 °F; adding
        // a 1.5 °C offset already shown as 2.7 °F gives 77.0 °F.
        Float current_temp = 0.0f;
        if( deviceData.containsKey("realTimeData_temp")) {
            Float intTemp = Float.parseFloat(deviceData.get("realTimeData_temp").toString());
            intTemp = intTemp / 100.0f;

            if( MainApplication.getIntance().getTempUnit().equals("F")) {
                intTemp = (intTemp  * 1.8f) + 32.0f;
            }

            if( existTempExt == true) {
                current_temp = intTemp + ca_out;        // 只是针对C的校准，因为F的校准已经乘过1.8
            } else {
                current_temp = intTemp + ca_in_temp;        // 只是针对C的校准，因为F的校准已经乘过1.8
            }
        }
        textView_realtime_temp.setText( String.format("%.2f" + tempUnitString, current_temp));

        // Same scheme for humidity: 5520 gives 55.2 %, plus ca_out or ca_hum, whichever one the
        // calibration box targets.
        Float realTimeData_hum = 0.0f;
        if( deviceData.containsKey("realTimeData_humidity")) {
            Float hum = Float.parseFloat(deviceData.get("realTimeData_humidity").toString());
            hum = hum / 100.0f;
            if( existHumExt == true) {
                realTimeData_hum = hum + ca_out;
            } else {
                realTimeData_hum = hum + ca_hum;
            }
        }
        // The doubled percent sign prints a literal percent sign after the value.
        textView_realtime_hum.setText(String.format("%.2f%%", realTimeData_hum));

        // Both bounds default to 0 when unset, and the check below then makes the range 0 to 1 °C.
        Float min_suitable_temp = 0.0f;
        if( deviceData.containsKey("suitable_temperature_min")){
            min_suitable_temp = Float.parseFloat(deviceData.get("suitable_temperature_min").toString());
        }
        Float max_suitable_temp = 0.0f;
        if( deviceData.containsKey("suitable_temperature_max")){
            max_suitable_temp = Float.parseFloat(deviceData.get("suitable_temperature_max").toString());
        }
        // Keeps max strictly above min: equal stored values of 20 and 20 become 20 and 21.
        if( max_suitable_temp <= min_suitable_temp) {
            max_suitable_temp = min_suitable_temp + 1;
        }
        // The temperature slider runs from -30 to 100 in Celsius whatever the display unit is;
        // only the labels are converted.
        rangeSeekBar_temp.setRange(-30.0f, 100.0f);
        rangeSeekBar_temp.setProgress(min_suitable_temp, max_suitable_temp);

        if( MainApplication.getIntance().getTempUnit().equals("F")) {

            textView_text_seek_min_value_temp.setText(
                    getString(R.string.range_min) + ":" + String.format("%.0f", min_suitable_temp * 1.8 + 32.0) + tempUnitString);
            textView_text_seek_max_value_temp.setText(
                    getString(R.string.range_max) + ":" + String.format("%.0f", max_suitable_temp * 1.8 + 32.0) + tempUnitString);

        } else {
            textView_text_seek_min_value_temp.setText(
                    getString(R.string.range_min) + ":" + String.format("%.0f", min_suitable_temp) + tempUnitString);
            textView_text_seek_max_value_temp.setText(
                    getString(R.string.range_max) + ":" + String.format("%.0f", max_suitable_temp) + tempUnitString);
        }


        // Humidity defaults to 1–99 % when no range has been saved, with the same rule that max
        // must stay above min.
        Float min_suitable_hum = 1.0f;
        if( deviceData.containsKey("suitable_humidity_min")){
            min_suitable_hum = Float.parseFloat(deviceData.get("suitable_humidity_min").toString());
        }
        Float max_suitable_hum = 99.0f;
        if( deviceData.containsKey("suitable_humidity_max")){
            max_suitable_hum = Float.parseFloat(deviceData.get("suitable_humidity_max").toString());
        }
        if( max_suitable_hum <= min_suitable_hum) {
            max_suitable_hum = min_suitable_hum + 1;
        }
        rangeSeekBar_hum.setRange(0.0f, 100.0f);
        rangeSeekBar_hum.setProgress(min_suitable_hum, max_suitable_hum);
        textView_text_seek_min_value_hum.setText(
                getString(R.string.range_min) + ":" + String.format("%.0f", min_suitable_hum) + "%");
        textView_text_seek_max_value_hum.setText(
                getString(R.string.range_max) + ":" + String.format("%.0f", max_suitable_hum) + "%");


        // Unset or null alert flags mean off. setChecked fires the listeners above whenever it
        // changes a switch, which saves the record again.
        boolean alert_me_temp = false;
        if( deviceData.containsKey("alert_me_temp")) {
            alert_me_temp = deviceData.get("alert_me_temp") != null ? Boolean.parseBoolean(deviceData.get("alert_me_temp").toString()) : false;
        }

        view_switch_alert_temp.setChecked(alert_me_temp);

        boolean alert_me_hum = false;
        if( deviceData.containsKey("alert_me_hum")) {
            alert_me_hum = deviceData.get("alert_me_hum") != null ? Boolean.parseBoolean(deviceData.get("alert_me_hum").toString()) : false;
        }

        view_switch_alert_hum.setChecked(alert_me_hum);
    }



    //region 重置历史数据的对话框
    private void showResetHistoryDialog(){
        // Bottom-anchored, full-width confirmation sheet. Confirm only sends the reset command and
        // closes the sheet; success or failure arrives later as a DeviceSettingResetHistoryEvent.
        final Dialog dialog = new Dialog(this, R.style.NormalDialog);
        View view = View.inflate(this, R.layout.dialog_reset_device_history, null);
        dialog.setContentView(view);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.BottomDialogStyle);
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        dialog.findViewById(R.id.close_account_confirm_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleGATT.resetHistoryData();
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.close_account_cancel_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Any state other than STATE_WRITE_SUCCESS counts as a failure, and the error message stays
     * for 2000 ms instead of 1000.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceSettingResetHistoryEvent(DeviceSettingResetHistoryEvent event) {
        if( event.state == DeviceSettingResetHistoryEvent.STATE_WRITE_SUCCESS) {
            Log.d(TAG, "onDeviceSettingResetHistoryEvent: 发送重置命令成功");
            super.showMessageHUD(R.mipmap.ic_hud_done, 1000,
                    getString(R.string.device_setting_reset_successful));
        } else {
            Log.d(TAG, "onDeviceSettingResetHistoryEvent: 发送重置命令失败");
            super.showMessageHUD(R.mipmap.ic_hud_error, 2000,
                    getString(R.string.device_setting_reset_failure));
        }
    }
    //endregion


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceConnectEvent(DeviceConnectEvent event) {
        // Runs on the main thread and maps each connection state to the banner text and color; the
        // later states also trigger reads or reconnects.
        if( event.connectionState == BluetoothProfile.STATE_CONNECTED) {

            // 标识状态为已连接，等待界面响应， 如果受到改变的通知，则需要确认看是否需要切换什么
            Log.d(TAG, "onDeviceConnectEvent: 已连接");
            textView_text_status.setText(R.string.device_settings_connected_status);
            textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnected));
        } else if( event.connectionState == DeviceConnectEvent.STATE_PREPARED) {

            // Reading starts only once the link is ready. readCfgData leads to a config event,
            // which calls readRealTimeData, whose event sets the banner to the read status.
            Log.d(TAG, "onDeviceConnectEvent: 连接完成，特征值就绪");
            textView_text_status.setText(R.string.device_settings_connected_prepared_status);
            textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnectedPrepared));

            // 连接并准备好之后再进行数据的读取操作
            simpleGATT.readCfgData();

            setAllItemEnable(true);

        } else if (event.connectionState == DeviceConnectEvent.STATE_SEARCH) {
            Log.d(TAG, "onDeviceConnectEvent: 正在搜索");
            textView_text_status.setText(R.string.device_settings_search_status);
            textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
        } else if( event.connectionState == BluetoothProfile.STATE_CONNECTING) {
            Log.d(TAG, "onDeviceConnectEvent: 正在连接");
            textView_text_status.setText(R.string.device_settings_connecting_status);
            textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnecting));

            // Each new connecting attempt hides the weak-signal notice until another
            // STATE_RSSI_LOW arrives.
            viewStatusRssiWeak.setVisibility(View.GONE);
            viewStatusRssiWeak.stop();

        } else if( event.connectionState == BluetoothProfile.STATE_DISCONNECTED) {

            // Skipped after a back press, since the disconnect issued by onDestroy would otherwise
            // repaint the banner as the screen closes.
            if( onBackPressing == false) {
                // 如果不知因为点击了返回按钮导致的结果
                Log.d(TAG, "onDeviceConnectEvent: 已断开连接");
                textView_text_status.setText(R.string.device_settings_disconnected_status);
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusDisconnected));
            }
        } else if( event.connectionState == DeviceConnectEvent.STATE_NOTFOUND) {
            Log.d(TAG, "onDeviceConnectEvent: 没有找到设备");
            textView_text_status.setText(R.string.device_settings_notfound_status);
            textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusNotfound));
        } else if( event.connectionState == DeviceConnectEvent.STATE_RSSI_LOW) {
            Log.d(TAG, "onProgressEvent: 信号太低，请靠近设备");
            viewStatusRssiWeak.setVisibility(View.VISIBLE);
            viewStatusRssiWeak.start();
            // Remembered so that the SimpleGATT built by the next connectDevice call starts in
            // weak-signal mode.
            isWeakRSSILastConnecting = true;
        } else if( event.connectionState == DeviceConnectEvent.STATE_NEED_RECONNECT) {
            // Closes the current link, shows the retrying text, and after 2000 ms reconnects with
            // discovery. The delay is posted on mHander, so onDestroy cancels it if the screen
            // closes first.
            simpleGATT.disconnect();
            textView_text_status.setText(R.string.device_history_retrying);
            textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
            Log.d(TAG, "onProgressEvent: 重新初始化，重新连接蓝牙");
            mHander.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectDevice(false);
                }
            }, 2000);
        } else if( event.connectionState == DeviceConnectEvent.STATE_NEED_RECONNECT_DIRECT) {
            // Same as the branch above, but it reconnects straight to the address and keeps the
            // current banner text, changing only its color.
            simpleGATT.disconnect();
            textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
            Log.d(TAG, "onProgressEvent: 重新初始化，重新连接蓝牙，直连");
            mHander.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectDevice(true);
                }
            }, 2000);
        }
    }


    /**
     * 当收到配置数据或实时温度数据的时候调用
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceUpdateCacheDataEvent(DeviceUpdateCacheDataEvent event) {

        // EventBus delivers this on a background thread, so views are updated only through
        // mHander.post. When an event carries both parts, only cfgData is stored.
        if( event.cfgData != null) {
            deviceData.put("cfgData_reserved", event.cfgData.reserved);
            deviceData.put("cfgData_ca_in_temp", event.cfgData.ca_in_temp);
            deviceData.put("cfgData_ca_out", event.cfgData.ca_out);
            deviceData.put("cfgData_ca_hum", event.cfgData.ca_hum);
            deviceData.put("cfgData_interval", event.cfgData.interval);
            deviceData.put("cfgData_version", event.cfgData.version);
            SimpleDB.saveDevice(macAddr, deviceData);

            // Continues the read chain: once the config is stored, the real-time values are
            // requested.
            simpleGATT.readRealTimeData();


        } else if( event.realTimeData != null) {
            deviceData.put("realTimeData_temp", event.realTimeData.temp);
            deviceData.put("realTimeData_humidity", event.realTimeData.humidity);
            deviceData.put("realTimeData_probe", event.realTimeData.probe);
            SimpleDB.saveDevice(macAddr, deviceData);

            mHander.post(new Runnable() {
                @Override
                public void run() {
                    textView_text_status.setText(R.string.device_settings_readed_status);
                }
            });
        }

        // The render is posted for every event, so the screen is rebuilt even when the event
        // carries neither part.
        mHander.post(new Runnable() {
            @Override
            public void run() {
                reflushDATAandRenderViews();
            }
        });
    }



    /**
     * Below 60 the value is shown in seconds; otherwise it is whole minutes, truncated, so 90
     * shows as 1 minute and 59 as 59 seconds.
     */
    public String seconds2Title(int seconds){
        String title = "";
        if( seconds < 60){
            title = seconds + MainApplication.getContext().getString(R.string.device_setting_interval_s);
        } else {
            title = (seconds / 60) + MainApplication.getContext().getString(R.string.device_setting_interval_min);
        }
        return title;
    }

    /**
     * 从页面回来时的处理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The name is stored only in the local record and re-rendered at once. The interval is
        // written to the device, and deviceData is not changed here.
        super.onActivityResult(requestCode, resultCode, data);

        if( requestCode == INTENT_RESULT_SETTING_NAME) {
            if( resultCode == RESULT_OK && data != null){
                String placeName = data.getStringExtra("placeName");
                deviceData.put("placeName", placeName);
                SimpleDB.saveDevice(macAddr, deviceData);

                // 为了读取显示数据，调用通知界面进行显示
                reflushDATAandRenderViews();
            }
        }

        else if( requestCode == INTENT_RESULT_SETTING_INTERVAL) {
            // resultCode is not checked here, so any returned data sends an interval. A missing
            // "seconds" extra falls back to the stored interval, or to 60. The shown interval
            // stays the stored one until a cache-update event stores a new cfgData_interval.
            if( data != null){
                int seconds = data.getIntExtra("seconds", deviceData.containsKey("cfgData_interval") ? Integer.parseInt(deviceData.get("cfgData_interval").toString()) : 60);
                simpleGATT.writeInterval(seconds);
            }
            Log.d(TAG, "onActivityResult: ");
        }


    }

    /**
     * 显示采样间隔的警告
     */
    private void showDialogIfClickInterval(){

        // Shows a warning first, and only Confirm opens the interval screen, passing the current
        // interval (60 if none has been read). Cancel just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // seconds
                int seconds = deviceData.containsKey("cfgData_interval") ? Integer.parseInt(deviceData.get("cfgData_interval").toString()) : 60;
                Intent intent = new Intent(DeviceSettingsActivity.this, DeviceSettingsIntervalActivity.class);
                intent.putExtra("seconds", seconds);
                startActivityForResult(intent, INTENT_RESULT_SETTING_INTERVAL);
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setMessage(R.string.dialog_message_change_interval);


        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
