/*
 * Shows one device's stored temperature and humidity readings for a chosen date range as a list,
 * with a trend arrow on each row and an editable note per reading. onCreate reads the device
 * address and onlyTemp flag from the intent and seeds the calendar switch with a date. loadDATA
 * reads history from SimpleDB, trims it to the switch's current range, adds calibration offsets,
 * merges it through HistoryTool and hands the result to AdapterLog. The arrow buttons and the
 * calendar dialog change the switch's date and then call loadDATA again. Notes live in markData,
 * keyed by a reading's dateline as a string, and the whole map is written back through SimpleDB on
 * each save.
 */
package com.valbenia.engbird.module.history;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;
import com.valbenia.engbird.bean.DateRange;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.lib.SimpleSharedPreferences;
import com.valbenia.engbird.lib.SimpleTools;
import com.valbenia.engbird.module.base.BaseActivity;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;
import com.valbenia.engbird.module.history.view.ViewCalendar;
import com.valbenia.engbird.module.history.view.ViewHistoryCalendarSwitch;
import com.valbenia.engbird.module.history.view.log.ViewHistoryLogItem;
import com.valbenia.inkbirdchart2019.lib.HistoryTool;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 历史记录
 */
public class HistoryLogActivity extends BaseActivity {
    private static final String TAG = "HistoryLogActivity";

    /**
     * Device key passed to every SimpleDB call here and forwarded to the export screen.
     */
    private String macAddr;
    /**
     * Defaults to true when the intent has no extra; it is forwarded to export and makes every row
     * call setOnlyTemp.
     */
    private Boolean onlyTemp;
    /**
     * Compared with "F" in the adapter to decide whether to convert the displayed temperature.
     */
    private String tempUnit;
    private String tempUnitString;
    private Map<String, Object> deviceData;
    /**
     * Read again on each load from preferences with a default of "60"; Integer.valueOf throws if
     * the stored string is not a number.
     */
    private int timeInterval;
    private AdapterLog adapterLog;
    private View viewHistoryNoData;
    private RecyclerView recyclerView;
    private ViewHistoryCalendarSwitch viewHistoryCalendarSwitch;
    /**
     * Rebuilt by each loadDATA; entries hold optional "temp" and "hum" maps, each with a Long
     * "dateline" and a Float "value", as the casts below require.
     */
    private ArrayList<Map<String, Object>> dataList;
    private Map<String, String> markData;  //{"dateline": "someone description"}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_log);
        macAddr = getIntent().getStringExtra("macAddr");
        onlyTemp = getIntent().getBooleanExtra("onlyTemp", true);
        tempUnit = MainApplication.getIntance().getTempUnit();
        tempUnitString = SimpleTools.getTemperatureUnitString(tempUnit);
        dataList = new ArrayList<>();

        initViews();

        // Milliseconds; when the caller sends no date, the list opens on the range containing the
        // current time.
        long intentDateline = getIntent().getLongExtra("dateline_selected", System.currentTimeMillis());
        viewHistoryCalendarSwitch.setCurrentDate(new Date(intentDateline));
        viewHistoryCalendarSwitch.setTextByDatelineRangeType();

        initListener();
        loadDATA();
    }

    /**
     * 初始化页面
     */
    private void initViews() {
        ViewHeaderBar viewHeaderBar = (ViewHeaderBar) findViewById(R.id.view_header_bar);
        viewHeaderBar.leftButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        viewHistoryCalendarSwitch = (ViewHistoryCalendarSwitch) findViewById(R.id.view_calendar_switch);
        viewHistoryCalendarSwitch.layout_button.setVisibility(View.GONE);
        viewHistoryNoData = findViewById(R.id.view_history_chart_nodata);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter starts with the empty list; loadDATA later assigns a new list object, so it
        // must also set adapterLog.dataList.
        adapterLog = new AdapterLog(dataList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapterLog);
    }

    /**
     * 绑定点击事件
     */
    public void initListener() {
        //跳转到导出页面
        View action_button_export = findViewById(R.id.action_button_export);
        action_button_export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HistoryLogActivity.this, HistoryExportActivity.class);
                intent.putExtra("macAddr", macAddr);
                intent.putExtra("onlyTemp", onlyTemp);
                startActivity(intent);
            }
        });

        //显示选择日期弹窗
        viewHistoryCalendarSwitch.view_text_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Year ranges open no dialog, so the date can then only change through the arrows.
                int datelineCalendarRangeType = viewHistoryCalendarSwitch.getRangeType();
                if (datelineCalendarRangeType == ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_YEAR) {
                    return;  //不支持，点击后没反应
                }
                showCalendarDialog();
            }
        });

        viewHistoryCalendarSwitch.btn_arrow_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new current date is the first moment of the previous range; the label is
                // redrawn before reloading so both match the same range.
                DateRange dateRange = viewHistoryCalendarSwitch.getPrevDatelineRange();
                viewHistoryCalendarSwitch.setCurrentDate(dateRange.dateBegin);
                viewHistoryCalendarSwitch.setTextByDatelineRangeType();
                loadDATA();
            }
        });

        viewHistoryCalendarSwitch.btn_arrow_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same steps as the left arrow, moving one range forward.
                DateRange dateRange = viewHistoryCalendarSwitch.getNextDatelineRange();
                viewHistoryCalendarSwitch.setCurrentDate(dateRange.dateBegin);
                viewHistoryCalendarSwitch.setTextByDatelineRangeType();
                loadDATA();
            }
        });
    }

    /**
     * 加载数据
     */
    public void loadDATA() {
        // Device data is re-read on every load, so calibration values reflect what is stored at
        // that moment.
        deviceData = SimpleDB.getDevice(macAddr);
        loadMarkData();

        DateRange dateRange = viewHistoryCalendarSwitch.getCurrentDatelineRange();
        // Range bounds are converted to seconds before filtering, e.g. 1,700,000,000,000 ms
        // becomes 1,700,000,000.
        long dateline_from = dateRange.dateBegin.getTime() / 1000;
        long dateline_to = dateRange.dateEnd.getTime() / 1000;

        timeInterval = Integer.valueOf(SimpleSharedPreferences.getString("timeInterval", "60"));
        //包含dateline和value
        ArrayList<Map<String, Object>> datalistTemp = SimpleDB.getDeviceHistoryDataOfTemp(macAddr);
        //根据时间范围，去掉多余的数据
        datalistTemp = HistoryTool.getSubDatalistWithTimeRange(datalistTemp, dateline_from, dateline_to);
        // The flag may be stored as a Boolean or a String since it is parsed from toString; a
        // missing key or null value counts as false.
        boolean existTempExt = false;
        if (deviceData.containsKey("existTempExt") && deviceData.get("existTempExt") != null) {
            existTempExt = Boolean.parseBoolean(deviceData.get("existTempExt").toString());
        }
        if (existTempExt) {
            // Probe readings use the cfgData_ca_out offset, while built-in sensor readings use
            // cfgData_ca_in_temp; a missing key means no offset.
            float adjustTempExt = deviceData.containsKey("cfgData_ca_out") ? Float.parseFloat(deviceData.get("cfgData_ca_out").toString()) : 0;
            // Offsets are stored in hundredths: a stored -150 becomes -1.5, so a reading of 23.0
            // is shown as 21.5.
            adjustTempExt = adjustTempExt / 100;
            //在此处调温(探针数据)
            for (int i = 0; i < datalistTemp.size(); i++) {
                Map<String, Object> item = datalistTemp.get(i);
                float valueFinal = (Float) item.get("value") + adjustTempExt;
                // The adjusted value is put back into the same item map; "value" must be a Float
                // or the cast above fails.
                item.put("value", valueFinal);
            }
        } else {
            float adjustTempInside = deviceData.containsKey("cfgData_ca_in_temp") ? Float.parseFloat(deviceData.get("cfgData_ca_in_temp").toString()) : 0;
            adjustTempInside = adjustTempInside / 100;
            //在此处调温(内置传感器)
            for (int i = 0; i < datalistTemp.size(); i++) {
                Map<String, Object> item = datalistTemp.get(i);
                float valueFinal = (Float) item.get("value") + adjustTempInside;
                item.put("value", valueFinal);
            }
        }
        ArrayList<Map<String, Object>> datalistHum = SimpleDB.getDeviceHistoryDataOfHum(macAddr);
        datalistHum = HistoryTool.getSubDatalistWithTimeRange(datalistHum, dateline_from, dateline_to);
        boolean existHumExt = false;
        if (deviceData.containsKey("existHumExt") && deviceData.get("existHumExt") != null) {
            existHumExt = Boolean.parseBoolean(deviceData.get("existHumExt").toString());
        }
        if (existHumExt) {
            // The humidity probe reads the same cfgData_ca_out key as the temperature probe, while
            // built-in humidity uses cfgData_ca_hum; both are divided by 100.
            float adjustHumExt = deviceData.containsKey("cfgData_ca_out") ? Float.parseFloat(deviceData.get("cfgData_ca_out").toString()) : 0;
            adjustHumExt = adjustHumExt / 100;
            //在此处调湿(探针数据)
            for (int i = 0; i < datalistHum.size(); i++) {
                Map<String, Object> item = datalistHum.get(i);
                float valueFinal = (Float) item.get("value") + adjustHumExt;
                item.put("value", valueFinal);
            }
        } else {
            float adjustHumInside = deviceData.containsKey("cfgData_ca_hum") ? Float.parseFloat(deviceData.get("cfgData_ca_hum").toString()) : 0;
            adjustHumInside = adjustHumInside / 100;
            //在此处调湿(内置传感器)
            for (int i = 0; i < datalistHum.size(); i++) {
                Map<String, Object> item = datalistHum.get(i);
                float valueFinal = (Float) item.get("value") + adjustHumInside;
                item.put("value", valueFinal);
            }
        }

        //根据时间间隔取值
        dataList = HistoryTool.MergeArrayTempAndArrayHum(datalistTemp, datalistHum, timeInterval);

        // Without this assignment the adapter would keep drawing the list from the previous load.
        adapterLog.dataList = dataList;
        adapterLog.notifyDataSetChanged();

        //根据数据是否为空，展示不同的情况
        if (dataList == null || dataList.size() == 0) {
            // A null or empty result shows the no-data view and hides the list; otherwise the
            // reverse happens.
            baseHand.post(new Runnable() {
                @Override
                public void run() {
                    viewHistoryNoData.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            });

        } else {
            baseHand.post(new Runnable() {
                @Override
                public void run() {
                    viewHistoryNoData.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                }
            });
        }
    }

    /**
     * 显示日历日期选择器窗口
     */
    private void showCalendarDialog() {
        // Full-screen dialog whose calendar starts with the switch's range type and the start of
        // its current range.
        Dialog dialog = new Dialog(this, R.style.NormalDialog);
        View view = View.inflate(this, R.layout.dialog_calendar, null);
        dialog.setContentView(view);

        ViewCalendar viewCalendar = (ViewCalendar) view.findViewById(R.id.view_calendar);
        //恢复当前控制器存储的周期类型
        DateRange dateRange = viewHistoryCalendarSwitch.getCurrentDatelineRange();
        viewCalendar.setDatelineRangeType(viewHistoryCalendarSwitch.getRangeType());
        viewCalendar.setOrResetCalendarView(dateRange.dateBegin.getTime());

        Window dlgwin = dialog.getWindow();
        dlgwin.setGravity(Gravity.CENTER);
        dlgwin.setWindowAnimations(R.style.NormalDialog);
        dlgwin.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm with no selected date only closes the dialog, leaving the range and data
                // unchanged.
                if (v.getId() == R.id.button_confirm) {
                    Date dateBegin = viewCalendar.getSelectedDateBegin();
                    if (dateBegin != null) {
                        //更新selectTextView的内容，刷新数据
                        viewHistoryCalendarSwitch.setCurrentDate(dateBegin);
                        viewHistoryCalendarSwitch.setTextByDatelineRangeType();
                        //获取数据并刷新控件，并不会初始化控件
                        loadDATA();
                    }
                    dialog.dismiss();
                } else if (v.getId() == R.id.button_cancel) {
                    dialog.dismiss();
                }
            }
        };
        viewCalendar.findViewById(R.id.button_confirm).setOnClickListener(clickListener);
        viewCalendar.findViewById(R.id.button_cancel).setOnClickListener(clickListener);
    }

    /**
     * 显示记录备注的弹窗
     *
     * @param index 从底向上计数
     */
    private void showMarkDialog(final int index) {
        // index is a position in dataList, not in the RecyclerView; rows are drawn in reverse, so
        // index 0 is the bottom row.
        Dialog dialog = new Dialog(this, R.style.NormalDialog);
        View view = View.inflate(this, R.layout.dialog_history_log_mark, null);
        dialog.setContentView(view);

        Window dlgwin = dialog.getWindow();
        dlgwin.setGravity(Gravity.CENTER);
        dlgwin.setWindowAnimations(R.style.NormalDialog);
        dlgwin.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        dialog.show();

        final View buttonCancel = view.findViewById(R.id.button_cancel);
        final View buttonConfirm = view.findViewById(R.id.button_confirm);
        final EditText textViewContent = (EditText) view.findViewById(R.id.text_content);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // After saving, the row is refreshed at position size - index - 1, e.g. with 10 entries
        // index 0 maps to position 9.
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = textViewContent.getText().toString();
                //保存dataList数据
                saveMarkContent(content, index);
                dialog.dismiss();
                //按需更新UI
                adapterLog.notifyItemChanged(dataList.size() - index - 1);
            }
        });
        //初始化弹窗内容
        textViewContent.setText(getMakrContent(index));
        // Focus is requested and the keyboard is forced visible after the dialog is shown, so
        // typing can start at once.
        textViewContent.requestFocus();
        //自动弹出键盘
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * 保存记录的备注项
     *
     * @param content 备注内容
     * @param index   从底向上计数
     */
    public void saveMarkContent(String content, int index) {
        // The note key is the hum dateline when a hum map exists, else the temp dateline, else 0;
        // e.g. temp at 1000 and hum at 1060 gives key "1060".
        Map<String, Object> withTempAndHum = dataList.get(index);
        long dateline = 0;
        if (withTempAndHum.containsKey("temp")) {
            Map<String, Object> temp = (Map<String, Object>) withTempAndHum.get("temp");
            dateline = (Long) temp.get("dateline");
        }
        if (withTempAndHum.containsKey("hum")) {
            Map<String, Object> hum = (Map<String, Object>) withTempAndHum.get("hum");
            dateline = (Long) hum.get("dateline");
        }
        //if marData isn't inited,do it here
        if (markData == null) {
            markData = new HashMap<>();
        }
        // Saving replaces any earlier note for that key; an empty string is stored as is, and its
        // row then shows layout type 0.
        markData.put(String.valueOf(dateline), content);
        // The whole note map is saved each time, not just the changed entry.
        SimpleDB.saveDeviceHistoryMarkData(macAddr, markData);
    }

    /**
     * 获取指定项的备注内容
     *
     * @param index 从底向上计数
     */
    public String getMakrContent(int index) {
        //no mark data loaded, nothing to return
        if (markData == null) {
            return "";
        }
        // The key must be built exactly as in saveMarkContent, or saved notes will not be found.
        Map<String, Object> withTempAndHum = dataList.get(index);
        long dateline = 0;
        if (withTempAndHum.containsKey("temp")) {
            Map<String, Object> temp = (Map<String, Object>) withTempAndHum.get("temp");
            dateline = (Long) temp.get("dateline");
        }
        if (withTempAndHum.containsKey("hum")) {
            Map<String, Object> hum = (Map<String, Object>) withTempAndHum.get("hum");
            dateline = (Long) hum.get("dateline");
        }
        // Readings with no note, or whose key was never saved, get an empty string, so callers
        // never see null from this path.
        if (markData.containsKey(String.valueOf(dateline))) {
            return markData.get(String.valueOf(dateline));
        }
        return "";
    }

    /**
     * 初始化并加载备注数据
     */
    public void loadMarkData() {
        // Runs at the start of every loadDATA, replacing the in-memory notes with the stored ones.
        markData = SimpleDB.getDeviceHistoryMarkData(macAddr);
        //if markData is null,do it here.
        if (markData == null) {
            markData = new HashMap<>();
            // A device with no stored notes gets an empty map saved at once, so later loads find
            // one.
            SimpleDB.saveDeviceHistoryMarkData(macAddr, markData);
        }
    }

    /**
     * 历史记录列表的适配器
     */
    class AdapterLog extends RecyclerView.Adapter<AdapterLog.ViewHolder> {

        //数据源
        public ArrayList dataList;

        //使用构造函数引入数据源
        public AdapterLog(ArrayList<Map<String, Object>> dataList) {
            // Kept by reference; loadDATA swaps in each new list directly through this field.
            this.dataList = dataList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because RecyclerView attaches the item view itself.
            View view = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.recycler_item_history_log, parent, false);
            return new ViewHolder(view);
        }

        /**
         * 绑定相关的View控件
         */
        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
            ViewHistoryLogItem item = holder.viewHistoryLogItem;
            // Rows are reversed: with 5 entries, position 0 shows index 4 and compares it with
            // index 3; index 0 has no earlier entry, so its trends stay 0.
            final int index = dataList.size() - position - 1;
            Map<String, Object> withTempAndHum = (Map<String, Object>) dataList.get(index);
            Map<String, Object> aboveWithTempAndHum = new HashMap<>();
            int index_above = index - 1;
            if (index_above >= 0) {
                aboveWithTempAndHum = (Map<String, Object>) dataList.get(index_above);
            }
            int trendTemp = 0;
            int trendHum = 0;
            //默认数据不变化，都设置成了空白
            if (withTempAndHum.containsKey("temp")) {
                Map<String, Object> temp = (Map<String, Object>) withTempAndHum.get("temp");
                if (aboveWithTempAndHum.containsKey("temp")) {
                    Map<String, Object> above_temp = (Map<String, Object>) aboveWithTempAndHum.get("temp");
                    float valueTemp = (Float) temp.get("value");
                    float valueTempAbove = (Float) above_temp.get("value");
                    // Trend is 1 when higher than the earlier entry, -1 when lower and 0 when
                    // equal, compared in stored units before any conversion.
                    if (valueTemp > valueTempAbove) {
                        trendTemp = 1;
                    }
                    if (valueTemp < valueTempAbove) {
                        trendTemp = -1;
                    }
                }
                float valueTemp = (Float) temp.get("value");
                if (tempUnit.equals("F")) {
                    // Display-only Fahrenheit conversion, e.g. 25.0 becomes 77.0; the stored value
                    // is not changed.
                    valueTemp = valueTemp * 1.8f + 32f;
                }
                item.setTempText(valueTemp, tempUnitString, trendTemp);
                long dateline = (Long) temp.get("dateline");
                // When both maps exist, the hum dateline set below replaces this time, matching
                // the key used for notes.
                item.setTimeWithDateLine(dateline);
            }
            if (withTempAndHum.containsKey("hum")) {
                Map<String, Object> hum = (Map<String, Object>) withTempAndHum.get("hum");
                if (aboveWithTempAndHum.containsKey("hum")) {
                    Map<String, Object> above_hum = (Map<String, Object>) aboveWithTempAndHum.get("hum");
                    float valueHum = (Float) hum.get("value");
                    float valueHumAbove = (Float) above_hum.get("value");
                    if (valueHum > valueHumAbove) {
                        trendHum = 1;
                    }
                    if (valueHum < valueHumAbove) {
                        trendHum = -1;
                    }
                }
                // Humidity is shown as stored with the "%H" suffix; rows without a hum map call
                // setEmptyHum instead.
                item.setHumText((Float) hum.get("value"), "%H", trendHum);
                long dateline = (Long) hum.get("dateline");
                item.setTimeWithDateLine(dateline);
            } else {
                item.setEmptyHum();
            }
            if (onlyTemp) {
                item.setOnlyTemp();
            }
            // The listener captures the list index, not the adapter position, since showMarkDialog
            // and the note methods expect the index.
            item.button_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMarkDialog(index);
                }
            });
            //读取已有的备注信息,有的话，切换为第二种布局
            String content = getMakrContent(index);
            // Rows with a saved note switch to layout type 1; those without use type 0.
            if (content != null && content.length() > 0) {
                item.setLayoutSettingType(1);
            } else {
                item.setLayoutSettingType(0);
            }
        }

        @Override
        public int getItemCount() {
            // Reads the adapter's own field, so the count follows whichever list loadDATA last
            // assigned.
            return dataList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            ViewHistoryLogItem viewHistoryLogItem;

            public ViewHolder(View itemView) {
                super(itemView);
                // The holder caches the item view once so each bind reuses it without another
                // lookup.
                viewHistoryLogItem = (ViewHistoryLogItem) itemView.findViewById(R.id.view_history_log_item);
            }

        }
    }

}
