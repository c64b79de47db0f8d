/*
 * Shows one Bluetooth sensor's stored temperature or humidity history as a line chart, avg/max/min
 * figures and a histogram for a day, week, month or year window, and refreshes that store from the
 * device. onCreate loads the device's saved map, starts a HistoryGATT read and draws from local
 * data. The read reports back through EventBus progress and data events, which persist samples and
 * calibration offsets and trigger a redraw. Every redraw goes through showChartData: it reads the
 * whole stored list, cuts it to the calendar switch's window, adds the calibration offset and, if
 * needed, converts to Fahrenheit before filling the views. A separate HistoryClearDataGATT wipes
 * the device's history after confirmation, and the activity stays on EventBus from onCreate until
 * onDestroy.
 */
package com.valbenia.engbird.module.history;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;
import com.valbenia.engbird.bean.DateRange;
import com.valbenia.engbird.bean.DeviceStructCfgData;
import com.valbenia.engbird.bean.DeviceStructHistoryData;
import com.valbenia.engbird.event.CalendarDayCheckDataEvent;
import com.valbenia.engbird.event.DeviceHistoryDataClearEvent;
import com.valbenia.engbird.event.DeviceHistoryDataEvent;
import com.valbenia.engbird.event.DeviceHistoryDataProgressEvent;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.lib.SimpleTools;
import com.valbenia.engbird.module.base.BaseActivity;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;
import com.valbenia.engbird.module.history.lib.HistoryClearDataGATT;
import com.valbenia.engbird.module.history.lib.HistoryGATT;
import com.valbenia.engbird.module.history.view.ViewCalendar;
import com.valbenia.engbird.module.history.view.ViewCalendarDay;
import com.valbenia.engbird.module.history.view.ViewHistoryCalendarSwitch;
import com.valbenia.engbird.module.history.view.ViewHistoryStatistics;
import com.valbenia.engbird.module.history.view.ViewHistorySubTypeSwitch;
import com.valbenia.engbird.module.history.view.ViewHistoryTypeSwitch;
import com.valbenia.engbird.module.history.view.ViewStatusRssiWeak;
import com.valbenia.engbird.module.history.view.ViewTimeRangeSelection;
import com.valbenia.inkbirdchart2019.ViewHistoryChart;
import com.valbenia.inkbirdchart2019.lib.HistoryTool;
import com.valbenia.inkbirdhistogram2020.ViewHistogram;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also serves as the ViewTimeRangeSelection listener: the picker's day, week, month and year taps
 * arrive in the four onBtn...Click overrides below.
 */
public class HistoryActivity extends BaseActivity implements ViewTimeRangeSelection.ViewTimeRangeSelectionListener {

    private static final String TAG = "HistoryActivity";
    /**
     * Bluetooth address taken from the launching intent; it keys every SimpleDB read and write in
     * this class and filters incoming device events.
     */
    private String macAddr;
    /**
     * Read from the intent with a default of true; true hides the temperature/humidity switch, and
     * the value is passed to HistoryGATT and the log screen.
     */
    private Boolean onlyTemp;
    /**
     * Persisted device map from SimpleDB. The chart methods read the calibration keys and
     * "existTempExt"/"existHumExt" from it. onDeviceHistoryDataEvent writes new values into it and
     * saves the whole map back.
     */
    private Map<String,Object> deviceData;
    /**
     * Holds "temp" or "hum"; showChartData draws nothing for any other value.
     */
    private String selectedType;
    private ViewHistoryTypeSwitch viewHistoryTypeSwitch;
    private ViewHistoryCalendarSwitch viewHistoryCalendarSwitch;
    private ViewHistoryChart viewHistoryChart;
    private ViewHistoryStatistics viewHistoryStatistics;
    private ViewTimeRangeSelection viewTimeRangeSelection;
    private TextView textViewSummary1,textViewSummary2;
    private ViewHistorySubTypeSwitch viewHistorySubTypeSwitch;
    /**
     * Main-thread handler created in onCreate; it defers chart drawing and delayed reconnects, and
     * onDestroy clears it.
     */
    private Handler mHander;
    /**
     * Current read link, replaced on each connectDevice call, so the disconnect calls in
     * onProgressEvent always act on the newest attempt.
     */
    private HistoryGATT historyGATT;
    private HistoryClearDataGATT historyClearDataGATT;
    private TextView textView_text_status;
    private String tempUnit;
    private Button button_clear_all_history;
    private String tempUnitString;
    /**
     * Set by a low-signal progress event and copied into each HistoryGATT built afterwards;
     * nothing in this class sets it back to false.
     */
    private boolean isWeakRSSILastConnecting;
    /**
     * Mirrors the calendar switch's range type and is given to the chart setup; the four range
     * callbacks keep the two in step.
     */
    private int datelineRangeType;
    private ViewStatusRssiWeak viewStatusRssiWeak;

    /**
     * Last configuration block received with device data, kept from onDeviceHistoryDataEvent.
     */
    DeviceStructCfgData cfgData;

    /**
     * Full stored temperature list: reloaded from SimpleDB on each temperature redraw and replaced
     * when the device sends new data. The calendar day check reads it to decide which days are
     * greyed.
     */
    ArrayList<Map<String, Object>> dataListTemp;
    /**
     * Local-midnight milliseconds of the first and last sample days in dataListTemp; 0 means not
     * yet worked out.
     */
    private long firstDatelineTemp;
    private long lastDatelineTemp;
    /**
     * Full stored humidity list, reloaded on each humidity redraw and replaced by new device data.
     */
    ArrayList<Map<String, Object>> dataListHum;

    private ViewHistogram viewHistogram;
    private TextView titleHistogram;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        //注册 EventBus
        EventBus.getDefault().register(this);

        // The unit code picks the chart path: "F" makes showChartDataTemp convert Celsius values.
        // The derived display string labels the temperature statistics and axis.
        tempUnit = MainApplication.getIntance().getTempUnit();
        tempUnitString = SimpleTools.getTemperatureUnitString(tempUnit);
        mHander = new Handler();

        // These must be read before initViews, which hides the type switch when onlyTemp is true.
        macAddr = getIntent().getStringExtra("macAddr");
        onlyTemp = getIntent().getBooleanExtra("onlyTemp", true);

        initViews();
        initListener();

        // When a previous read stored "history_last_seen" (milliseconds), the calendar opens on
        // that day rather than its own starting date.
        deviceData = SimpleDB.getDevice(macAddr);
        if(deviceData != null && deviceData.containsKey("history_last_seen")){
            long lastSeen = Long.parseLong(deviceData.get("history_last_seen").toString());
            viewHistoryCalendarSwitch.setCurrentDate( new Date(lastSeen));
            viewHistoryCalendarSwitch.setTextByDatelineRangeType();
        }

        // Starts the device read with a direct connect, skipping discovery. The chart drawn below
        // uses data already stored; fresh samples come in through onDeviceHistoryDataEvent.
        connectDevice(true);
        // selectedType must be set before showChartData dereferences it; the screen starts on
        // temperature with a day range.
        selectedType = "temp";
        datelineRangeType = ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_DAY;
        showChartData();

    }

    /**
     * Binds the views to fields; it must run before initListener, which attaches click listeners
     * to them.
     */
    public void initViews(){
        ((ViewHeaderBar)findViewById(R.id.view_header_bar)).leftButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        viewStatusRssiWeak = findViewById(R.id.text_status_rssi_weak);

        textView_text_status = findViewById(R.id.text_status);

        viewHistoryTypeSwitch = findViewById(R.id.view_type_switch);
        viewHistoryCalendarSwitch = findViewById(R.id.view_calendar_switch);
        viewHistoryChart = findViewById(R.id.view_history_chart);

        viewHistogram = findViewById(R.id.view_history_histogram);
        titleHistogram = findViewById(R.id.view_history_histogram_title);

        viewHistorySubTypeSwitch =  findViewById(R.id.view_sub_switch);
        viewHistoryStatistics = findViewById(R.id.view_history_stat);
        viewTimeRangeSelection = findViewById(R.id.view_time_range_selection_new);
        textViewSummary1 = findViewById(R.id.text_summary_1);
        textViewSummary2 = findViewById(R.id.text_summary_2);

        // The range picker is an overlay in the activity layout and starts hidden.
        dismissTimeRangeDialog();
        viewHistoryCalendarSwitch.layout_button.setVisibility(View.GONE);
        if(onlyTemp){
            viewHistoryTypeSwitch.setVisibility(View.GONE);
        }
        button_clear_all_history = findViewById(R.id.button_clear_all_history);


        // Routes the picker's range taps to onBtnDayClick and its three siblings.
        viewTimeRangeSelection.listener = this;
    }

    public void initListener(){
        findViewById(R.id.action_button_log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the first instant of the shown range in milliseconds, so the log screen
                // opens on the same period.
                DateRange dateRange = viewHistoryCalendarSwitch.getCurrentDatelineRange();

                Intent intent = new Intent(HistoryActivity.this, HistoryLogActivity.class);
                intent.putExtra("macAddr",macAddr);
                intent.putExtra("onlyTemp",onlyTemp);
                intent.putExtra("dateline_selected",dateRange.dateBegin.getTime());
                startActivity(intent);
            }
        });

        // Each type button updates its icon state, records selectedType and redraws the whole view
        // for the other quantity.
        viewHistoryTypeSwitch.imageView_ic_btn_temp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHistoryTypeSwitch.switchToTemp();
                selectedType = "temp";
                showChartData();
            }
        });

        viewHistoryTypeSwitch.imageView_ic_btn_hum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHistoryTypeSwitch.switchToHum();
                selectedType = "hum";
                showChartData();
            }
        });


        viewHistoryCalendarSwitch.btn_time_range_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeRangeDialog();
            }
        });

        // The arrows move the calendar by one period of the current range type. The previous or
        // next range's begin becomes the current date, then the label is refreshed and the chart
        // redrawn.
        viewHistoryCalendarSwitch.btn_arrow_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateRange dateRange = viewHistoryCalendarSwitch.getPrevDatelineRange();
                viewHistoryCalendarSwitch.setCurrentDate(dateRange.dateBegin);
                viewHistoryCalendarSwitch.setTextByDatelineRangeType();
                showChartData();
            }
        });
        viewHistoryCalendarSwitch.btn_arrow_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateRange dateRange = viewHistoryCalendarSwitch.getNextDatelineRange();
                viewHistoryCalendarSwitch.setCurrentDate(dateRange.dateBegin);
                viewHistoryCalendarSwitch.setTextByDatelineRangeType();
                showChartData();
            }
        });

        // Tapping the overlay itself, outside its buttons, hides the picker again.
        findViewById(R.id.view_time_range_selection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTimeRangeDialog();
            }
        });

        // Buttons inside the picker overlay, each wired to the matching listener callback below.
        View btnDay = findViewById(R.id.btn_range_day);
        View btnWeek = findViewById(R.id.btn_range_week);
        View btnMonth = findViewById(R.id.btn_range_month);
        View btnYear = findViewById(R.id.btn_range_year);

        btnDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnDayClick();
            }
        });
        btnWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnWeekClick();
            }
        });
        btnMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnMonthClick();
            }
        });
        btnYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnYearClick();
            }
        });

        viewHistoryCalendarSwitch.view_text_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 年视图不弹出日历
                if(viewHistoryCalendarSwitch.getRangeType() != ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_YEAR){
                    showCalendarDialog();
                }
            }
        });

        // Each tap flips the toggle and sends the same new flag to the chart series of that name.
        // With "in" currently enabled, a tap calls enableTypeIn(false) and hiddenLine("lineIn",
        // false).
        viewHistorySubTypeSwitch.imageView_ic_btn_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean enabled = viewHistorySubTypeSwitch.getStatusIn();
                viewHistorySubTypeSwitch.enableTypeIn(!enabled);
                viewHistoryChart.hiddenLine("lineIn",!enabled);
            }
        });
        viewHistorySubTypeSwitch.imageView_ic_btn_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean enabled = viewHistorySubTypeSwitch.getStatusOut();
                viewHistorySubTypeSwitch.enableTypeOut(!enabled);
                viewHistoryChart.hiddenLine("lineOut",!enabled);
            }
        });
        button_clear_all_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 正在读取历史数据时不允许清除
                if(historyGATT != null
                        && historyGATT.connectionState != HistoryGATT.STATE_DISCONNECTED){
                    showAlertDialog("",getString(R.string.history_btn_clear_all_busy));
                    return;
                }
                // Reached only when no read link exists or the link reports STATE_DISCONNECTED;
                // any other state shows the busy notice instead.
                showClearHistoryDialog();
            }
        });
    }

    /**
     * The range type is set on the switch first because showChartData takes its window from
     * getCurrentDatelineRange. datelineRangeType must match, since the chart setup receives that
     * field.
     */
    @Override
    public void onBtnDayClick() {
        viewHistoryCalendarSwitch.setRangeType(ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_DAY);
        dismissTimeRangeDialog();
        datelineRangeType = ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_DAY;
        showChartData();

    }

    @Override
    public void onBtnWeekClick() {
        // Same steps as onBtnDayClick, with the week range.
        viewHistoryCalendarSwitch.setRangeType(ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_WEEK);
        dismissTimeRangeDialog();
        datelineRangeType = ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_WEEK;
        showChartData();

    }

    @Override
    public void onBtnMonthClick() {
        // Same steps as onBtnDayClick, with the month range.
        viewHistoryCalendarSwitch.setRangeType(ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_MONTH);
        dismissTimeRangeDialog();
        datelineRangeType = ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_MONTH;
        showChartData();
    }

    @Override
    public void onBtnYearClick() {
        // Same steps as onBtnDayClick, with the year range.
        viewHistoryCalendarSwitch.setRangeType(ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_YEAR);
        dismissTimeRangeDialog();
        datelineRangeType = ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_YEAR;
        showChartData();
    }

    /**
     * Builds a fresh HistoryGATT for each attempt and carries over the weak-signal flag. true
     * connects straight to macAddr; false runs discovery first, which the STATE_NEED_RECONNECT
     * retry uses.
     */
    private void connectDevice(Boolean withoutDiscover){
        historyGATT = new HistoryGATT();
        historyGATT.isWeakRSSILastConnecting = isWeakRSSILastConnecting;
        if(withoutDiscover){
            historyGATT.connectWithoutDiscover(macAddr,onlyTemp);
        }else {
            historyGATT.discoverAndConnect(macAddr,onlyTemp);
        }
    }

    /**
     * Converts the switch's range from milliseconds to the seconds used by stored "dateline"
     * values: a begin of 86 400 000 ms becomes 86 400 s.
     */
    public void showChartData(){
        DateRange dateRange = viewHistoryCalendarSwitch.getCurrentDatelineRange();
        if(selectedType.equals("temp")){
            showChartDataTemp(dateRange.dateBegin.getTime()/1000,dateRange.dateEnd.getTime()/1000);
        }
        if(selectedType.equals("hum")){
            showChartDataHum(dateRange.dateBegin.getTime()/1000,dateRange.dateEnd.getTime()/1000);
        }
    }

    /**
     * Redraws the temperature view for [beginTime, endTime] in seconds. It shows the chart views
     * first, then switches to the no-data panel when nothing is stored or the window holds no
     * samples.
     */
    public void showChartDataTemp(final long beginTime, final long endTime){

        showChartNoData(false);

        dataListTemp = SimpleDB.getDeviceHistoryDataOfTemp(macAddr);
        // The summary counts the whole stored list, not only the samples inside the window.
        updateSummery(dataListTemp);
        if(dataListTemp != null && dataListTemp.size() > 0){

            ArrayList<Map<String, Object>> list;

            // 取出本次绘图所需要的历史数据
            list = HistoryTool.getSubDatalistWithTimeRange(dataListTemp,beginTime,endTime);


            if(list == null || list.size() == 0){
                showChartNoData(true);
                return;
            }

            // 在这里校准一下，因为有外插的缘故
            boolean existTempExt = deviceData.containsKey("existTempExt")
                    && deviceData.get("existTempExt") != null
                    ? Boolean.parseBoolean(deviceData.get("existTempExt").toString()): false;
            // The offset is stored in hundredths and added to every sample in the window: a stored
            // 150 adds 1.5, so 20.0 becomes 21.5. A missing or null flag counts as false, so
            // cfgData_ca_in_temp is used. A missing offset key means 0. The values are written
            // back into the maps held by list.
            if (existTempExt){
                float valCaOut = deviceData.containsKey("cfgData_ca_out")
                        ? Float.parseFloat(deviceData.get("cfgData_ca_out").toString()): 0;
                valCaOut = valCaOut/100;
                for (int i = 0; i < list.size(); i++) {
                    Map<String, Object> itemMap = list.get(i);
                    itemMap.put("value",((float)itemMap.get("value") + valCaOut));
                }
            }else {
                float valCaInTemp = deviceData.containsKey("cfgData_ca_in_temp")
                        ? Float.parseFloat(deviceData.get("cfgData_ca_in_temp").toString()): 0;
                valCaInTemp = valCaInTemp/100;
                for (int i = 0; i < list.size(); i++) {
                    Map<String, Object> itemMap = list.get(i);
                    itemMap.put("value",((float)itemMap.get("value") + valCaInTemp));
                }
            }

            ArrayList<Map<String, Object>> listFahrenheit = new ArrayList<>();
            // Conversion runs after calibration, so the offset is applied in Celsius and then
            // scaled: 21.5 becomes 21.5 × 1.8 + 32 = 70.7. The new maps carry only value and
            // dateline.
            if (tempUnit.equals("F")){
                for (Map<String, Object> map : list) {
                    Map<String, Object> newMap = new HashMap<>();
                    newMap.put("value",(((float)map.get("value"))* 1.8f + 32.f));
                    newMap.put("dateline",map.get("dateline"));
                    listFahrenheit.add(newMap);
                }
                list = listFahrenheit;
            }

            // 整理成绘图数据，包含 avg、max、min 统计值
            Map<String, Object> chartData = HistoryTool.formatChartData(list);

            viewHistoryChart.lineWidth = 5; // 折线的宽度
            // Clears the fixed Y bounds that the humidity view sets on the same chart instance.
            viewHistoryChart.maxAutoResizeY = null;
            viewHistoryChart.minAutoResizeY = null;
            // Resets the chart for the current range type and the begin of the shown range before
            // drawLine adds the series.
            viewHistoryChart.setOrResetWithInitData(
                    datelineRangeType,
                    viewHistoryCalendarSwitch.getCurrentDatelineRange().dateBegin,
                    7,
                    7,
                    0,
                    false,
                    tempUnitString,
                    true);
            drawLine(chartData);
            // Statistic slots are filled left to right with avg, max and min from formatChartData.
            viewHistoryStatistics.setLeftValue((float)chartData.get("avg"),tempUnitString);
            viewHistoryStatistics.setCenterValue((float)chartData.get("max"),tempUnitString);
            viewHistoryStatistics.setRightValue((float)chartData.get("min"),tempUnitString);

            titleHistogram.setText(R.string.title_activity_history_distribution_temp);
            // The histogram receives the same calibrated, unit-converted values as the line.
            drawDistribution(chartData);

        }else {
            showChartNoData(true);
        }
    }

    /**
     * Same flow as showChartDataTemp, but for relative humidity in %RH and without unit
     * conversion.
     */
    public void showChartDataHum(final long beginTime, long endTime){

        showChartNoData(false);

        dataListHum = SimpleDB.getDeviceHistoryDataOfHum(macAddr);
        updateSummery(dataListHum);
        if(dataListHum != null && dataListHum.size() > 0){

            ArrayList<Map<String, Object>> list;

            // 取出本次绘图所需要的历史数据
            list = HistoryTool.getSubDatalistWithTimeRange(dataListHum,beginTime,endTime);

            if(list == null || list.size() == 0){
                showChartNoData(true);
                return;
            }

            float valCaOut;
            // 在这里校准一下，因为有外插的缘故
            boolean existHumExt = deviceData.containsKey("existHumExt")
                    && deviceData.get("existHumExt") != null
                    ? Boolean.parseBoolean(deviceData.get("existHumExt").toString()): false;
            // Uses cfgData_ca_out when an external humidity probe is flagged, otherwise
            // cfgData_ca_hum, in hundredths as for temperature. valCaOut keeps the offset for the
            // Y bounds below.
            if (existHumExt){
                valCaOut = deviceData.containsKey("cfgData_ca_out")
                        ? Float.parseFloat(deviceData.get("cfgData_ca_out").toString()): 0;
                valCaOut = valCaOut/100;
                for (int i = 0; i < list.size(); i++) {
                    Map<String, Object> itemMap = list.get(i);
                    itemMap.put("value",((float)itemMap.get("value") + valCaOut));
                }
            }else {
                valCaOut = deviceData.containsKey("cfgData_ca_hum")
                        ? Float.parseFloat(deviceData.get("cfgData_ca_hum").toString()): 0;
                valCaOut = valCaOut/100;
                for (int i = 0; i < list.size(); i++) {
                    Map<String, Object> itemMap = list.get(i);
                    itemMap.put("value",((float)itemMap.get("value") + valCaOut));
                }
            }

            // 整理成绘图数据，包含 avg、max、min 统计值
            Map<String, Object> chartData = HistoryTool.formatChartData(list);
            // The Y bounds are 0 to 100 shifted by the offset, and the long cast truncates toward
            // zero. An offset of −2.5 gives 97.5 → 97 and −2.5 → −2.
            viewHistoryChart.maxAutoResizeY = (long)(100L + valCaOut);
            viewHistoryChart.minAutoResizeY = (long)(0L + valCaOut);
            viewHistoryChart.setOrResetWithInitData(
                    datelineRangeType,
                    viewHistoryCalendarSwitch.getCurrentDatelineRange().dateBegin,
                    5,
                    100,
                    0,
                    false,
                    "%RH",
                    true);
            // The statistics are set before drawLine here; since the draw is posted to mHander, it
            // runs after this method in either order.
            viewHistoryStatistics.setLeftValue((float)chartData.get("avg"),"%RH");
            viewHistoryStatistics.setCenterValue((float)chartData.get("max"),"%RH");
            viewHistoryStatistics.setRightValue((float)chartData.get("min"),"%RH");
            drawLine(chartData);

            titleHistogram.setText(R.string.title_activity_history_distribution_hum);
            drawDistribution(chartData);
        }else {
            showChartNoData(true);
        }
    }

    /**
     * Posts the draw to mHander so it runs on the main looper after the current work. The series
     * is named "lineIn" and drawn in the same blue for both quantities.
     */
    public void drawLine(final Map<String, Object> chartData){
        mHander.post(new Runnable() {
            @Override
            public void run() {
                // 更新图表
                viewHistoryChart.drawLine(
                        chartData,
                        "lineIn",
                        Color.parseColor("#3366FF")
                );

            }
        });
    }

    /**
     * Collects each non-null "value" from chartData's "list" as a float, skipping null entries,
     * then posts the histogram render to mHander.
     */
    public void drawDistribution(Map<String, Object> chartData){

        final ArrayList<Float> arrayDistribution = new ArrayList<>();
        ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) chartData.get("list");
        for (int i = 0; i < list.size(); i++) {
            if(list.get(i) != null){
                Map<String, Object> itemMap = list.get(i);
                if(itemMap.containsKey("value") && itemMap.get("value") != null){
                    arrayDistribution.add((float) itemMap.get("value"));
                }
            }
        }


        mHander.post(new Runnable() {
            @Override
            public void run() {
                viewHistogram.setOrResetDataAndRender(arrayDistribution);
            }
        });

    }

    /**
     * true swaps the chart, statistics and histogram for the no-data panel; false restores them.
     * Each redraw calls it with false first, so a previous empty state is cleared.
     */
    public void showChartNoData(boolean noData){
        if(noData){
            findViewById(R.id.view_history_chart_nodata).setVisibility(View.VISIBLE);
            viewHistoryChart.setVisibility(View.GONE);
            viewHistoryStatistics.setVisibility(View.GONE);

            viewHistogram.setVisibility(View.GONE);
            titleHistogram.setVisibility(View.GONE);
        }else {
            findViewById(R.id.view_history_chart_nodata).setVisibility(View.GONE);
            viewHistoryChart.setVisibility(View.VISIBLE);
            viewHistoryStatistics.setVisibility(View.VISIBLE);

            viewHistogram.setVisibility(View.VISIBLE);
            titleHistogram.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the two summary lines: the size of dataList (0 for null), and the last-read time from
     * "history_last_seen" formatted as yyyy-MM-dd HH:mm:ss in the default time zone. Without that
     * key the time stays 0 and the second line is hidden.
     */
    private void updateSummery(ArrayList<Map<String, Object>> dataList){
        long timeInMilles = 0l;
        if (deviceData.containsKey("history_last_seen")){
            timeInMilles = Long.parseLong(deviceData.get("history_last_seen").toString());
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMilles);
        Date date = new Date(timeInMilles);
        SimpleDateFormat dateFormat =  new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
        String timeFormated = dateFormat.format(date);
        String log1 = "* "+ (dataList != null ? dataList.size() : 0) + " samples saved";
        String log2 = "* " + getString(R.string.last_seen) + " " + timeFormated;
        textViewSummary1.setText(log1);
        textViewSummary2.setText(log2);
        if (timeInMilles == 0){
            textViewSummary2.setVisibility(View.GONE);
        }else {
            textViewSummary2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the confirmation on baseHand. The dialog is neither cancelable nor closed by outside
     * taps, so the user must pick confirm or cancel. Confirm shows the progress HUD and starts a
     * separate clear link; its outcome returns as DeviceHistoryDataClearEvent, where the HUD is
     * dismissed.
     */
    private void showClearHistoryDialog(){
        baseHand.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder;
                // create dialog
                { //设置共有的属性
                    builder = new AlertDialog.Builder(HistoryActivity.this);
                    // Add the buttons
                    builder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                            showProgressHUD();
                            historyClearDataGATT = new HistoryClearDataGATT();
                            historyClearDataGATT.discoverAndConnectToClearData(macAddr);

                        }
                    });
                    builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
                }

                { //设置文本样式
                    builder.setTitle(getString(R.string.history_btn_clear_all));
                    builder.setMessage(getString(R.string.history_btn_clear_all_dialog));

                }
                // Create the AlertDialog object
                AlertDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    /**
     * Opens a full-screen calendar set to the current range type and the begin of the shown range.
     */
    private void showCalendarDialog(){
        final Dialog dialog = new Dialog(this, R.style.NormalDialog);
        View dialogView = View.inflate(this, R.layout.dialog_calendar, null);
        dialog.setContentView(dialogView);
        final ViewCalendar viewCalendar = dialogView.findViewById(R.id.view_calendar);
        DateRange dateRange = viewHistoryCalendarSwitch.getCurrentDatelineRange();
        viewCalendar.setDatelineRangeType(viewHistoryCalendarSwitch.getRangeType());

        viewCalendar.setOrResetCalendarView(dateRange.dateBegin.getTime());
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.NormalDialog);

        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.show();

        // Confirm moves both the switch and the chart to the chosen begin date and redraws; with
        // no selection it only closes. Both buttons dismiss the dialog.
        viewCalendar.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date dateSelected = viewCalendar.getSelectedDateBegin();
                if(dateSelected != null){
                    viewHistoryCalendarSwitch.setCurrentDate(dateSelected);
                    viewHistoryCalendarSwitch.setTextByDatelineRangeType();
                    viewHistoryChart.setCurrentDate(viewHistoryCalendarSwitch.getCurrentDatelineRange().dateBegin);
                    showChartData();
                }
                dialog.dismiss();
            }
        });
        viewCalendar.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the range picker by visibility; it is a layout overlay, not a window.
     */
    private void showTimeRangeDialog(){
        findViewById(R.id.view_time_range_selection).setVisibility(View.VISIBLE);
    }

    private void dismissTimeRangeDialog(){
        findViewById(R.id.view_time_range_selection).setVisibility(View.GONE);
    }

    /**
     * Handles one quantity's finished read for this device; events for other addresses are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)//在ui线程执行
    public void onDeviceHistoryDataEvent(DeviceHistoryDataEvent event) {
        if(!event.macAddr.equals(macAddr)){
            return;
        }
        cfgData = event.cfgData; // 保存起来，做参数保存用
        // Copies the offsets into deviceData under the keys the chart methods read, so the next
        // redraw uses the device's current calibration. The read time is stamped in milliseconds
        // and the whole map is saved.
        deviceData.put("cfgData_ca_in_temp",event.cfgData.ca_in_temp);
        deviceData.put("cfgData_ca_hum",event.cfgData.ca_hum);
        deviceData.put("cfgData_ca_out",event.cfgData.ca_out);
        deviceData.put("cfgData_interval",event.cfgData.interval);
        deviceData.put("cfgData_version",event.cfgData.version);
        deviceData.put("cfgData_reserved",event.cfgData.reserved);
        deviceData.put("history_last_seen",System.currentTimeMillis());
        // Moves the calendar to today so the newly read samples are in view.
        viewHistoryCalendarSwitch.setCurrentDate(new Date());
        viewHistoryCalendarSwitch.setTextByDatelineRangeType();
        SimpleDB.saveDevice(macAddr,deviceData );

        DeviceStructHistoryData structHistoryData = event.deviceStructHistoryData;
        // callWhat picks which stored list is replaced. Any other value saves no samples, but the
        // view is still redrawn.
        if(structHistoryData.callWhat.equals("temp")){
            SimpleDB.saveDeviceHistoryDataOfTemp(macAddr,structHistoryData.dataList);
            dataListTemp = structHistoryData.dataList;
            // The calendar's first and last days are worked out again from the new list.
            firstDatelineTemp = 0;
            lastDatelineTemp = 0;
        }
        if(structHistoryData.callWhat.equals("hum")){
            SimpleDB.saveDeviceHistoryDataOfHum(macAddr,structHistoryData.dataList);
            dataListHum = structHistoryData.dataList;
        }
        showChartData();

    }
    /**
     * Runs on an EventBus background thread, once per calendar day cell. A day is greyed unless
     * its begin falls within the days covered by dataListTemp. The humidity list is not consulted,
     * and with no temperature data every day is grey.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)//在子线程执行
    public void onCalendarDayCheckDataEvent(CalendarDayCheckDataEvent event) {
        ViewCalendarDay viewCalendarDay = event.viewCalendarDay;
        Date dateBegin = viewCalendarDay.date;


        if(dataListTemp != null && dataListTemp.size() != 0){

            // Computed only while still 0, so the value is worked out once from dataListTemp as it
            // was at that moment, and again after each temperature read from the device resets
            // it. The first and last list entries are taken as
            // the oldest and newest samples. The stored "dateline" is in seconds, so it is
            // multiplied by 1000 before Calendar uses it.
            if(firstDatelineTemp == 0){
                firstDatelineTemp = (long) dataListTemp.get(0).get("dateline");
                firstDatelineTemp = firstDatelineTemp * 1000l;
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(firstDatelineTemp);
                // Truncates to local midnight; the milliseconds field is already 0 because the
                // value came from whole seconds.
                calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH),0,0,0);
                firstDatelineTemp = calendar.getTime().getTime();
            }
            if(lastDatelineTemp == 0){
                lastDatelineTemp = (long) dataListTemp.get(dataListTemp.size()-1).get("dateline");
                lastDatelineTemp = lastDatelineTemp * 1000l;
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(lastDatelineTemp);
                calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH),0,0,0);
                lastDatelineTemp = calendar.getTime().getTime();
            }
            // Compared in seconds with both ends inclusive. Samples from 14:00 on one day to 09:00
            // three days later give bounds at the two midnights, so all four day cells stay
            // active.
            long datelineBegin = dateBegin.getTime() / 1000l;
            if(datelineBegin >= firstDatelineTemp /1000l && datelineBegin <= lastDatelineTemp/1000l ){
                viewCalendarDay.setGray(false);
            }else {
                viewCalendarDay.setGray(true);
            }
        }else {
            viewCalendarDay.setGray(true);
        }
    }
    /**
     * Maps each progress state of the current read to the status strip's text and colour. Events
     * with a null or different address are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)//在ui线程执行
    public void onProgressEvent(DeviceHistoryDataProgressEvent event) {
        if(event.macAddr == null){
            return;
        }
        if(!event.macAddr.equals(macAddr)){
            return;
        }


        switch (event.state){
            case DeviceHistoryDataProgressEvent.STATE_UNKNOWN_ERROR:    //数据异常：未知蓝牙传输错误，请断开后重试
                Log.d(TAG, "onProgressEvent: 未知蓝牙错误");
                textView_text_status.setText(R.string.device_status_error);
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusError));
                // Unknown errors end the link, and no retry is scheduled for this state.
                historyGATT.disconnect();
                break;
            case DeviceHistoryDataProgressEvent.STATE_SEARCHING_DEVICES:     //正在搜索设备

                Log.d(TAG, "onProgressEvent: 正在搜索设备");
                textView_text_status.setText(R.string.device_history_searching_devices);
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnecting));

                break;

            case DeviceHistoryDataProgressEvent.STATE_PROGRESS:     //正在读取数据
                Log.d(TAG, "onProgressEvent: 进度" + event.progress );
                // progress is a fraction: 0.4567 is shown as "loading 45.67%".
                textView_text_status.setText(String.format("loading %.2f%%",event.progress * 100));
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
                break;
            case DeviceHistoryDataProgressEvent.STATE_RSSI_LOW:    //信号太低
                Log.d(TAG, "onProgressEvent: 信号太低，请靠近设备");
                // Shows the weak-signal banner and flags the condition for the next connectDevice;
                // the banner is hidden again on the next STATE_CONNECTING.
                viewStatusRssiWeak.setVisibility(View.VISIBLE);
                viewStatusRssiWeak.start();
                isWeakRSSILastConnecting = true;
                break;
            case DeviceHistoryDataProgressEvent.STATE_NOT_FOUND:    //设备未找到
                Log.d(TAG, "onProgressEvent: 设备未找到");
                textView_text_status.setText(R.string.device_settings_notfound_status);
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusNotfound));
                break;
            case DeviceHistoryDataProgressEvent.STATE_CONNECTED:    //连接成功

                Log.d(TAG, "onProgressEvent: 连接成功" );
                textView_text_status.setText(R.string.device_settings_connected_status);
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnected));
                break;
            case DeviceHistoryDataProgressEvent.STATE_PREPARED:    //准备就绪
                Log.d(TAG, "onProgressEvent: 准备就绪" );
                textView_text_status.setText(R.string.device_settings_loading_status);
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
                break;
            case DeviceHistoryDataProgressEvent.STATE_CONNECTING:    //正在连接设备

                Log.d(TAG, "onProgressEvent: 正在连接设备" );
                textView_text_status.setText(R.string.device_settings_connecting_status);
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
                viewStatusRssiWeak.setVisibility(View.GONE);
                viewStatusRssiWeak.stop();
                break;
            case DeviceHistoryDataProgressEvent.STATE_DISCONNECTED:    //已断开连接
                Log.d(TAG, "onProgressEvent: 已断开连接" );
                break;
            case DeviceHistoryDataProgressEvent.STATE_DATA_ERROR_TRY_ANGIN:    //蓝牙传输错误
                Log.d(TAG, "onProgressEvent: 蓝牙传输错误，请重试" );
                textView_text_status.setText(R.string.device_settings_data_error_try_angin);
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusNotfound));
                // Transfer errors also end the link without scheduling a retry; the message asks
                // the user to try again.
                historyGATT.disconnect();
                break;
            case DeviceHistoryDataProgressEvent.STATE_PROGRESS_END:     //数据读取完成
                Log.d(TAG, "onProgressEvent: 数据读取完成，开始断开连接" );
                // The read is complete, so the link is dropped; the samples themselves are handled
                // in onDeviceHistoryDataEvent.
                historyGATT.disconnect();
                textView_text_status.setText(R.string.device_settings_connected_prepared_status);
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnectedPrepared));
                break;
            case DeviceHistoryDataProgressEvent.STATE_PROGRESS_END_FOR_NOTHING:    //设备没有历史数据
                Log.d(TAG, "onProgressEvent: 设备没有历史数据" );
                textView_text_status.setText(R.string.device_history_have_nothing);
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
                historyGATT.disconnect();

                // The device holds no samples. The read still counts as seen, and the local lists
                // are wiped so the chart matches the device.
                deviceData.put("history_last_seen",System.currentTimeMillis());
                SimpleDB.saveDevice(macAddr,deviceData );

                actionResetHistoryData();
                break;
            case DeviceHistoryDataProgressEvent.STATE_NEED_RECONNECT:    //重新扫描后连接
                historyGATT.disconnect();
                textView_text_status.setText(R.string.device_history_retrying);
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
                Log.d(TAG, "onProgressEvent: 重新初始化，重新连接蓝牙" );

                // Retries after 2000 ms with discovery first; onDestroy removes this runnable if
                // the screen closes before it fires.
                mHander.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectDevice(false);
                    }
                },2000);
                break;
            case DeviceHistoryDataProgressEvent.STATE_NEED_RECONNECT_DIRECT:    //直连重试
                historyGATT.disconnect();
                textView_text_status.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
                Log.d(TAG, "onProgressEvent: 重新初始化，重新连接蓝牙，直连" );
                // Same 2000 ms delay, but reconnects directly without discovery; the status text
                // is left as it was.
                mHander.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectDevice(true);
                    }
                },2000);
                break;
            default:
                break;
        }
    }
    /**
     * Deletes both stored lists for this address and posts a redraw through baseHand, so the chart
     * reflects the emptied store.
     */
    private void actionResetHistoryData(){

        SimpleDB.delDeviceHistoryDataOfTemp(macAddr);
        SimpleDB.delDeviceHistoryDataOfHum(macAddr);
        baseHand.post(new Runnable() {
            @Override
            public void run() {
                showChartData();
            }
        });
    }
    @Subscribe(threadMode = ThreadMode.MAIN)//在ui线程执行
    public void onDeviceHistoryDataClearEvent(DeviceHistoryDataClearEvent event) {

        // On success, local history is cleared as well. After the HUD is dismissed, the success
        // message goes to showAlertDialogThenFinish after a 100 ms delay.
        if(event.state == DeviceHistoryDataClearEvent.STATE_WRITED){   //清除成功

            SimpleDB.delDeviceHistoryDataOfTemp(macAddr);
            SimpleDB.delDeviceHistoryDataOfHum(macAddr);
            dismissProgressHUD();
            baseHand.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAlertDialogThenFinish("",getString(R.string.history_btn_clear_all_success));
                }
            },100);
        }
        // Disconnect-with-failure and not-found share one message; STATE_ERROR below has its own.
        // Each path dismisses the HUD.
        if(event.state == DeviceHistoryDataClearEvent.STATE_DISCONNECTED_AND_FAIL
                || event.state == DeviceHistoryDataClearEvent.STATE_NOTFOUND){
            dismissProgressHUD();
            showAlertDialog("",getString(R.string.history_btn_clear_all_fail));
        }
        if(event.state == DeviceHistoryDataClearEvent.STATE_ERROR){
            dismissProgressHUD();
            showAlertDialog("",getString(R.string.history_btn_clear_unknown));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish runs after the default back handling.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending retry, then ends any open read link before this screen stops receiving
        // progress events.
        mHander.removeCallbacksAndMessages(null);
        // Ends the current read link; later progress events for it are no longer received after
        // the unregister below.
        if(historyGATT != null){
            historyGATT.disconnect();
        }
        // 反注册
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    /**
     * Draws two series from HistoryTool.getTestData straight onto the chart, on "lineOut" and
     * "lineIn", using the four-argument drawLine. It skips the handler post and the chart reset
     * that the real views go through.
     */
    public void testDrawLine(){
        Map<String, Object> chartDataTest;

        ArrayList<Map<String, Object>> testList;
        testList = HistoryTool.getTestData(150,1);
        chartDataTest = HistoryTool.formatChartData(testList);
        viewHistoryChart.drawLine(
                chartDataTest,"lineOut",
                Color.parseColor("#88EC63"),0);


        testList = HistoryTool.getTestData(60,20);
        chartDataTest = HistoryTool.formatChartData(testList);
        viewHistoryChart.drawLine(
                chartDataTest,"lineIn",
                Color.parseColor("#57EADC"),0);

    }
}
