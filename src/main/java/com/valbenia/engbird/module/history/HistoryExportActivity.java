/*
 * Lets the user pick a day range with two calendar switches; on confirm it reads the device record
 * and its temperature and humidity history from SimpleDB, clips both to the range in Unix seconds,
 * adds per-device calibration offsets and merges them by the saved time interval. exportCSV then
 * names a file after the range and place, writeCsvFile writes it as UTF-16 little-endian text, and
 * a send chooser is offered. The steps share state through fields, so loadDATA must run before
 * exportCSV, and onDestroy reads filePathCsv to delete the file.
 */
package com.valbenia.engbird.module.history;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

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
import com.valbenia.inkbirdchart2019.lib.HistoryTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Exports one device's history (macAddr extra) over the range picked in the two calendar switches
 * to a file in external storage and offers it through a share chooser; the file is deleted when
 * this screen is destroyed.
 */
public class HistoryExportActivity extends BaseActivity {

    private String macAddr;
    private Map<String, Object> deviceData;
    /**
     * Defaults to true when the extra is absent; it decides whether the humidity column is
     * written.
     */
    private Boolean onlyTemp;

    /**
     * Refilled by loadDATA with merged entries, each holding a temp map, a hum map or both;
     * exportCSV reads it.
     */
    private ArrayList<Map<String, Object>> dataList;

    private String tempUnit;
    private String tempUnitString;
    private int timeInterval;

    private ViewHistoryCalendarSwitch viewHistoryCalendarSwitch_From;
    private ViewHistoryCalendarSwitch viewHistoryCalendarSwitch_To;
    /**
     * Range bounds in Unix seconds, not milliseconds; set in loadDATA and reused by exportCSV for
     * the file name.
     */
    private long datelineBegin;
    private long datelineEnd;
    private static int EXPORT_CSV = 1001;
    /**
     * Set in exportCSV, set to null by writeCsvFile when the write fails, and read by onDestroy to
     * delete the file.
     */
    private String filePathCsv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_export);

        macAddr = this.getIntent().getStringExtra("macAddr");
        onlyTemp = this.getIntent().getBooleanExtra("onlyTemp", true);

        // tempUnit, not tempUnitString, is what the export passes on as the header unit and the
        // conversion test.
        tempUnit = MainApplication.getIntance().getTempUnit();
        tempUnitString = SimpleTools.getTemperatureUnitString(tempUnit);

        initViews();
    }

    private void initViews() {

        ViewHeaderBar headerBar = findViewById(R.id.view_header_bar);
        headerBar.leftButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        viewHistoryCalendarSwitch_From = (ViewHistoryCalendarSwitch)findViewById(R.id.view_calendar_switch_from);
        // Each switch is reduced to its text area: button and arrows are hidden and the text block
        // is stretched to match its parent, so the switch acts as a single date field.
        viewHistoryCalendarSwitch_From.layout_button.setVisibility(View.GONE);
        viewHistoryCalendarSwitch_From.btn_arrow_left.setVisibility(View.GONE);
        viewHistoryCalendarSwitch_From.btn_arrow_right.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params_From = (RelativeLayout.LayoutParams)viewHistoryCalendarSwitch_From.lay_out_text.getLayoutParams();
        params_From.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params_From.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // The same params object is given to lay_out_text and view_text_select, so both get the
        // match-parent size.
        viewHistoryCalendarSwitch_From.lay_out_text.setLayoutParams(params_From);
        viewHistoryCalendarSwitch_From.view_text_select.setLayoutParams(params_From);

        viewHistoryCalendarSwitch_To = (ViewHistoryCalendarSwitch)findViewById(R.id.view_calendar_switch_to);
        viewHistoryCalendarSwitch_To.layout_button.setVisibility(View.GONE);
        viewHistoryCalendarSwitch_To.btn_arrow_left.setVisibility(View.GONE);
        viewHistoryCalendarSwitch_To.btn_arrow_right.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params_To = (RelativeLayout.LayoutParams)viewHistoryCalendarSwitch_To.lay_out_text.getLayoutParams();
        params_To.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params_To.height = ViewGroup.LayoutParams.MATCH_PARENT;
        viewHistoryCalendarSwitch_To.lay_out_text.setLayoutParams(params_To);
        viewHistoryCalendarSwitch_To.view_text_select.setLayoutParams(params_To);

        viewHistoryCalendarSwitch_From.lay_out_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCalendarDialog(viewHistoryCalendarSwitch_From);
            }
        });

        viewHistoryCalendarSwitch_To.lay_out_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCalendarDialog(viewHistoryCalendarSwitch_To);
            }
        });

        // The whole load-and-write export runs synchronously inside this click handler.
        findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportDATA();
            }
        });

    }

    /**
     * Opens a full-screen calendar seeded with the switch's range type and the start of its
     * current range. Confirm copies the chosen begin date into that switch, so loadDATA later
     * reads the new range from the switch itself.
     */
    private void showCalendarDialog(final ViewHistoryCalendarSwitch viewHistoryCalendarSwitch) {
        final Dialog dialog = new Dialog(this, R.style.NormalDialog);
        View dialogView = View.inflate(this, R.layout.dialog_calendar,
                null);
        dialog.setContentView(dialogView);
        final ViewCalendar viewCalendar = dialogView.findViewById(R.id.view_calendar);
        DateRange currentDateline = viewHistoryCalendarSwitch.getCurrentDatelineRange();
        viewCalendar.setDatelineRangeType(viewHistoryCalendarSwitch.getRangeType());
        viewCalendar.setOrResetCalendarView(currentDateline.dateBegin.getTime());

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setWindowAnimations(R.style.NormalDialog);

        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.show();

        viewCalendar.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date dateBegin = viewCalendar.getSelectedDateBegin();
                // With nothing selected, confirm only closes the dialog and the switch keeps its
                // previous date.
                if (dateBegin != null) {
                    viewHistoryCalendarSwitch.setCurrentDate(dateBegin);
                    viewHistoryCalendarSwitch.setTextByDatelineRangeType();
                }
                dialog.dismiss();
            }
        });

        viewCalendar.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    private void exportDATA(){

        // exportCSV dismisses the HUD on each of its paths, so it must run after loadDATA.
        showProgressHUD();

        loadDATA();

        exportCSV();
    }

    /**
     * Rebuilds dataList from the database on each call; the calibration sums are written into the
     * maps HistoryTool returns, and those maps are then merged.
     */
    public void loadDATA(){
        boolean existTempExt = false;
        boolean existHumExt = false;
        float tempOffset = 0f;
        float humiOffset = 0f;

        deviceData = SimpleDB.getDevice(macAddr);

        ArrayList<Map<String, Object>> dataList_temp;
        ArrayList<Map<String, Object>> dataList_hum;
        dataList = new ArrayList<>();

        DateRange dateRangeFrom = viewHistoryCalendarSwitch_From.getCurrentDatelineRange();
        DateRange dateRangeTo = viewHistoryCalendarSwitch_To.getCurrentDatelineRange();
        // From contributes the start of its range and To the end of its range, each converted to
        // seconds.
        datelineBegin = dateRangeFrom.dateBegin.getTime() / 1000;
        datelineEnd = dateRangeTo.dateEnd.getTime() / 1000;
        // Reversed picks swap the roles: From on the 10th and To on the 5th give a begin at the
        // start of the 5th's range and an end at the end of the 10th's, so both days are still
        // covered.
        if (datelineBegin >= datelineEnd) {
            datelineBegin = dateRangeTo.dateBegin.getTime() / 1000;
            datelineEnd = dateRangeFrom.dateEnd.getTime() / 1000;
        }

        // Stored as a string and defaults to 60 when unset; a non-numeric stored value makes
        // Integer.valueOf throw NumberFormatException.
        timeInterval = Integer.valueOf(SimpleSharedPreferences.getString("timeInterval", "60"));

        // temp data
        dataList_temp = HistoryTool.getSubDatalistWithTimeRange(SimpleDB.getDeviceHistoryDataOfTemp(macAddr), datelineBegin, datelineEnd);

        // 校准
        if (deviceData.containsKey("existTempExt") && deviceData.get("existTempExt") != null) {  // 具备外部温度传感器 --> 使用外部温度校准
            // Only text equal to true, ignoring case, turns on the external calibration; a missing
            // key or a null value leaves it false.
            existTempExt = Boolean.parseBoolean(deviceData.get("existTempExt").toString());
        }
        if (existTempExt) {
            // Calibration values are stored scaled by 100: a stored 150 gives an offset of 1.5,
            // added to every reading, and a missing key gives 0.
            float out = deviceData.containsKey("cfgData_ca_out") ? Float.parseFloat(deviceData.get("cfgData_ca_out").toString()) : 0;
            tempOffset = out / 100;
            for (int i = 0; i < dataList_temp.size(); i++) {
                Map<String, Object> dic = dataList_temp.get(i);
                // 校准温度值
                dic.put("value", tempOffset + (float) dic.get("value"));
            }
        } else {
            // Without the external flag, cfgData_ca_in_temp supplies the offset, scaled by 100 the
            // same way.
            float temp = deviceData.containsKey("cfgData_ca_in_temp") ? Float.parseFloat(deviceData.get("cfgData_ca_in_temp").toString()) : 0;
            tempOffset = temp / 100;
            for (int i = 0; i < dataList_temp.size(); i++) {
                Map<String, Object> dic = dataList_temp.get(i);
                // 校准温度值
                dic.put("value", tempOffset + (float) dic.get("value"));
            }
        }

        // hum data
        dataList_hum = HistoryTool.getSubDatalistWithTimeRange(SimpleDB.getDeviceHistoryDataOfHum(macAddr), datelineBegin, datelineEnd);

        // 校准
        if (deviceData.containsKey("existHumExt") && deviceData.get("existHumExt") != null) {  // 具备外部湿度传感器 --> 使用外部湿度校准
            existHumExt = Boolean.parseBoolean(deviceData.get("existHumExt").toString());
        }
        // Same pattern as temperature: the external flag selects cfgData_ca_out, otherwise
        // cfgData_ca_hum, each divided by 100.
        if (existHumExt) {
            float out = deviceData.containsKey("cfgData_ca_out") ? Float.parseFloat(deviceData.get("cfgData_ca_out").toString()) : 0;
            humiOffset = out / 100;
            for (int i = 0; i < dataList_hum.size(); i++) {
                Map<String, Object> dic = dataList_hum.get(i);
                // 校准湿度值
                dic.put("value", humiOffset + (float) dic.get("value"));
            }
        } else {
            float hum = deviceData.containsKey("cfgData_ca_hum") ? Float.parseFloat(deviceData.get("cfgData_ca_hum").toString()) : 0;
            humiOffset = hum / 100;
            for (int i = 0; i < dataList_hum.size(); i++) {
                Map<String, Object> dic = dataList_hum.get(i);
                // 校准湿度值
                dic.put("value", humiOffset + (float) dic.get("value"));
            }
        }

        // Pairs temperature and humidity readings into combined entries using timeInterval; the
        // result replaces the empty list created above.
        dataList = HistoryTool.MergeArrayTempAndArrayHum(dataList_temp, dataList_hum, timeInterval);
    }

    private void exportCSV(){
        // When no rows fall in the range, nothing is written or shared and the user sees only the
        // HUD closing.
        if (dataList == null || dataList.size() == 0){
            dismissProgressHUD();
            return;
        }

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
        // Seconds are multiplied back to milliseconds for Date; the file name carries both range
        // days in yyyyMMdd form.
        String dateBeginStr = dateFormatter.format(new Date(datelineBegin * 1000));
        String dateEndStr = dateFormatter.format(new Date(datelineEnd * 1000));
        dateFormatter.format(new Date());

        // The file goes to the root of external storage, not to an app-private directory.
        String BASE_PATH = Environment.getExternalStorageDirectory().getPath();

        filePathCsv = BASE_PATH + File.separator + "engbird_log_" + "from_" + dateBeginStr + "_to_" + dateEndStr + ".csv";
        // A placeName replaces the engbird prefix, e.g. a place Kitchen gives
        // Kitchen_log_from_yyyyMMdd_to_yyyyMMdd.csv.
        if (deviceData.containsKey("placeName")) {
            String placeName = deviceData.get("placeName").toString();
            filePathCsv = BASE_PATH + File.separator + placeName + "_log_" + "from_" + dateBeginStr + "_to_" + dateEndStr + ".csv";
        }

        writeCsvFile(dataList, tempUnit, filePathCsv);
        dismissProgressHUD();
        // writeCsvFile sets filePathCsv to null when the write fails, so this check skips the
        // share after a failure.
        if (filePathCsv != null) {
            Intent shareFileIntent = new Intent(Intent.ACTION_SEND);
            File file = new File(filePathCsv);
            //判断版本是否在7.0以上
            if (Build.VERSION.SDK_INT >= 24) {
                // From API 24, handing a file URI to another app throws FileUriExposedException,
                // so a content URI is issued through the FileProvider whose authority is the
                // package name plus .fileprovider. Older versions get a plain file URI.
                Uri uri = FileProvider.getUriForFile(
                        getApplication(),
                        MainApplication.getContext().getPackageName() + ".fileprovider",
                        file);
                shareFileIntent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                shareFileIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            shareFileIntent.setType("*/*");  // 分享文件
            Intent chooser = Intent.createChooser(shareFileIntent, "Share history file");
            // With no app able to take the send intent nothing is started and the file stays on
            // disk until this screen is destroyed.
            if (shareFileIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(chooser,EXPORT_CSV);
            }
        }
    }

    /**
     * 导出CSV文件
     */
    public <T> void writeCsvFile(ArrayList<Map<String, T>> dataArray, String unitString, String path) {

        if (!unitString.equals("\u2103")) {
            unitString.equals("\u2109");
        }

        // The whole text is built in memory: a header, then one line per merged entry with fields
        // separated by tabs. onlyTemp drops the humidity column from both the header and the rows.
        String header = "";
        if (onlyTemp){
            header = "Time" + "\t" + "Temperature" + "(" + unitString + ")" + "\n";
        } else {
            header = "Time" + "\t" + "Temperature" + "(" + unitString + ")" + "\t" + "Humidity(%H)" + "\n";
        }
        StringBuilder strBuilder = new StringBuilder(header);

        for (int i = 0; i < dataArray.size(); i++) {
            Map<String, T> dic = dataArray.get(i);
            // dateline stays 0 when an entry has neither temp nor hum, so it prints as the epoch
            // start. When both maps exist, the humidity timestamp is the one written.
            long dateline = 0;
            String str_value_temp = "";
            String str_value_hum = "";
            if (dic.containsKey("temp")){
                Map<String, T> temp= (Map<String, T>)dic.get("temp");
                dateline = (Long)temp.get("dateline");
                // Values must be Float objects; the calibration sums stored earlier are autoboxed
                // floats.
                float temperature = (Float)temp.get("value");
                // Readings are converted only when the unit string is exactly F, e.g. 25.0 becomes
                // 25 × 1.8 + 32 = 77.0.
                if (unitString.equals("F")) {
                    temperature = temperature * 1.8f + 32;
                }
                str_value_temp = String.format("%.2f", temperature); // 保留小数点后两位，并用0填充
            }
            if (dic.containsKey("hum")){
                Map<String, T> hum= (Map<String, T>)dic.get("hum");
                dateline = (Long)hum.get("dateline");
                float humidity = (Float)hum.get("value");
                // String.format without a Locale uses the default one, so the decimal mark follows
                // the device language, e.g. 21.456 gives 21.46.
                str_value_hum = String.format("%.2f", humidity); // 保留小数点后两位，并用0填充
            }

            // Row times are formatted in the device's default time zone.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
            String dateString = df.format(new Date(dateline * 1000));

            if (onlyTemp){
                strBuilder.append(dateString + "\t" + str_value_temp + "\n");
            } else {
                strBuilder.append(dateString + "\t" + str_value_temp + "\t" + str_value_hum + "\n");
            }
        }
        try {
            // Java's UTF-16 encoder emits big-endian bytes led by the FE FF byte order mark. The
            // first byte is therefore not FF, so every pair is swapped into little-endian with an
            // FF FE mark; for example T goes from FE FF 00 54 to FF FE 54 00.
            byte[] strBytes = strBuilder.toString().getBytes("UTF-16");
            byte[] strBytesNew = new byte[strBytes.length];
            if (strBytes[0] != (byte)0xFF) { // 非小端字节序时逐对交换字节，转为小端
                for (int i = 1; i < strBytes.length; i += 2) {
                    strBytesNew[i-1] = strBytes[i];
                    strBytesNew[i] = strBytes[i-1];
                }
                strBytes = strBytesNew;
            }
            File writename = new File(path);
            // Opened without append, so a file left at this path by an earlier export of the same
            // days is replaced rather than extended.
            FileOutputStream out = new FileOutputStream(writename);
            out.write(strBytes);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // No share is offered for a file that could not be written; the user is told instead.
            filePathCsv = null;
            showAlertDialog("", getString(R.string.history_export_fail) + ": " + e.getLocalizedMessage());
        }
    }

    /**
     * Only forwards to the superclass; the chooser result for EXPORT_CSV changes nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The chooser returns as soon as it hands the file to the picked app, which may still be
        // reading it, so the exported file is deleted only when this screen goes; any failure is
        // swallowed.
        try {
            if (filePathCsv != null) {
                File file = new File(filePathCsv);
                if (file.exists()) {file.delete();}
            }
        } catch (Exception e) {}
        super.onDestroy();
    }

}
