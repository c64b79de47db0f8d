/*
 * Migrates the app's legacy JSON store into the current storage. checkOldDataThenConvertToNewData
 * looks in the app's internal files directory for a file named "storage", hands it to
 * convertOldfileToNewFile and then deletes it. The converter reads the file through
 * loadJSONFromAsset into an untyped map and saves the temperature unit on MainApplication. For
 * each peripheral it writes a device record plus temperature and humidity history through
 * SimpleDB, and records the newest sample time in SimpleSharedPreferences.
 */
package com.valbenia.engbird.lib;

import android.util.Log;

import com.google.gson.Gson;
import com.valbenia.engbird.MainApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppTools {
    private static final String TAG = "AppTools";

    /*判断是否是老数据，迁移其存储格式*/
    public void checkOldDataThenConvertToNewData() {
        File folder = MainApplication.getContext().getFilesDir();
        // listFiles returns null when the directory cannot be read, which the check below treats
        // like an empty folder.
        File [] files = folder.listFiles();
        Log.d(TAG, "checkOldDataThenConvertToNewData: ");
        if(files!=null && files.length>0){
            //check old_storage
            for(int i=0;i<files.length;i++){
                File file = files[i];
                if(file.getName().equals("storage")) {
                    convertOldfileToNewFile(file);
                    // Deletion comes after the conversion, so if the conversion throws, the legacy
                    // file stays in place.
                    file.delete();
                }
            }
        }
    }

    private void convertOldfileToNewFile(File file) {
        Map<String, Object> result = loadJSONFromAsset(file);
        // An empty or unreadable file parses to null: there is nothing to convert, and the caller
        // still deletes the file.
        if (result == null) {
            return;
        }
        if (result.containsKey("unit")) {
            // Any unit other than "c" or "C" is saved as Fahrenheit, so both "f" and "K" give "F".
            if (result.get("unit").toString().toUpperCase().equals("C")) {
                MainApplication.getIntance().saveTempUnit("C");
            } else {
                MainApplication.getIntance().saveTempUnit("F");
            }
        }
        if (result.containsKey("peripherals")) {
            // Gson parses untyped JSON objects into maps and every JSON number into a Double,
            // which is why nested values are cast to Map and double below. Each key of peripherals
            // is a device's macAddr.
            Map<String, Object> peripherals = (Map<String, Object>) result.get("peripherals");
            Iterator<String> keys = new ArrayList<String>(peripherals.keySet()).iterator();
            while (keys.hasNext()) {
                String macAddr = keys.next();
                Map<String, Object> data = (Map<String, Object> ) peripherals.get(macAddr);
                String placeName = data.get("name").toString();

                // Flags go through toString and parseBoolean, so a JSON true or the string "true"
                // in any case gives true, and anything else gives false.
                Boolean alert_temp = Boolean.parseBoolean(data.get("tempAlert").toString());
                Boolean alert_temp_notification = Boolean.parseBoolean(data.get("tempNotice").toString());

                double temperature_min = (double) data.get("tempMin");
                double temperature_max = (double) data.get("tempMax");

                Boolean alert_hum = Boolean.parseBoolean(data.get("humAlert").toString());
                Boolean alert_hum_notification = Boolean.parseBoolean(data.get("humNotice").toString());
                double hum_min = (double) data.get("humMin");
                double hum_max = (double) data.get("humMax");
                // onlyTemp stays false unless the entry has a non-null noHum value.
                Boolean onlyTemp=false;
                if(data.containsKey("noHum")&&data.get("noHum")!= null){
                    onlyTemp = Boolean.parseBoolean(data.get("noHum").toString());
                }

                Map<String, Object> device = new HashMap<>();
                device.put("macAddr",macAddr);
                device.put("placeName",placeName);
                device.put("suitable_temperature_min",temperature_min);
                device.put("suitable_temperature_max",temperature_max);
                device.put("suitable_humidity_min",hum_min);
                device.put("suitable_humidity_max",hum_max);
                device.put("alert_me_temp",alert_temp);
                device.put("alert_me_hum",alert_hum);
                device.put("onlyTemp",onlyTemp);
                // time_created is the migration time in Unix seconds, not a value taken from the
                // old file.
                long dateline_d = (System.currentTimeMillis() / 1000L);
                device.put("time_created",dateline_d);

                SimpleDB.saveDevice(macAddr,device);

                if(data.containsKey("history")) {
                    Map<String, Object> historyData = (Map<String, Object>) data.get("history");
                    if (historyData.containsKey("raw")) {
                        ArrayList<Map<String, Object>> raws = (ArrayList<Map<String, Object>>) historyData.get("raw");
                        // One raw sample can feed both lists. A sample with temp 21.5 and hum 40
                        // adds {value:21.5f} to the temperature list and {value:40f} to the
                        // humidity list, both with the same dateline. A sample with only temp adds
                        // nothing to the humidity list.
                        ArrayList<Map<String, Object>> realsDataTemp = new ArrayList<>();
                        ArrayList<Map<String, Object>> realsDataHum = new ArrayList<>();
                        long last_seen = 0;
                        for (int i = 0; i < raws.size(); i++) {
                            Map<String, Object> raw = raws.get(i);
                            Map<String, Object> item_temp = new HashMap<>();
                            Map<String, Object> item_hum = new HashMap<>();

                            if(raw.containsKey("temp")){
                                item_temp.put("value", (float) ((double) raw.get("temp")));
                            }
                            if(raw.containsKey("hum")){
                                item_hum.put("value", (float) ((double) raw.get("hum")));
                            }
                            if(raw.containsKey("time")){
                                // The text is parsed as yyyy-MM-dd HH:mm:ss in the default time
                                // zone and reduced to Unix seconds. Text that fails to parse
                                // leaves dateline at 0, so the sample is kept without a dateline
                                // and does not move last_seen.
                                long dateline = 0;
                                try {
                                    String time = raw.get("time").toString();
                                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    dateline = df.parse(time).getTime()/1000L;
                                }catch (Exception ex){

                                }
                                if(dateline>0) {
                                    item_temp.put("dateline", dateline);
                                    item_hum.put("dateline", dateline);
                                    if(last_seen<dateline){
                                        last_seen = dateline;
                                    }
                                }
                            }
                            if(raw.containsKey("temp")){
                                realsDataTemp.add(item_temp);
                            }
                            if(raw.containsKey("hum")){
                                realsDataHum.add(item_hum);
                            }
                        }
                        // Empty lists are not saved, so a device whose history has no temp or no
                        // hum samples gets no history of that kind.
                        if(realsDataTemp.size()>0){
                            SimpleDB.saveDeviceHistoryDataOfTemp(macAddr,realsDataTemp);
                        }
                        if(realsDataHum.size()>0){
                            SimpleDB.saveDeviceHistoryDataOfHum(macAddr,realsDataHum);
                        }
                        Log.d(TAG, "convertOldfileToNewFile: ");
                        if(last_seen>0){
                            // last_seen is stored in milliseconds as a string under one shared
                            // key. Each peripheral with timed history overwrites it, so the value
                            // left behind comes from the last one processed.
                            SimpleSharedPreferences.putString("history_last_seen",String.valueOf(last_seen*1000L));
                        }
                    }
                }
                Log.d(TAG, "convertOldfileToNewFile: ");
            }
        }
    }

    /**
     * Reads the whole file as text, joining lines with a newline, and lets Gson turn it into a
     * map. A read error is ignored and whatever text was read so far is parsed. An empty file
     * gives null, and malformed JSON makes Gson throw.
     */
    public Map<String, Object> loadJSONFromAsset(File file) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
            br.close();
        } catch (IOException e) {
        }

        Gson gson = new Gson();
        Map<String, Object> result = gson.fromJson(sb.toString(), HashMap.class);
        return result;
    }
}
