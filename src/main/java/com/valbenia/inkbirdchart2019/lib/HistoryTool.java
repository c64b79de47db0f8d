/*
 * Static helpers that prepare history lists for the chart: one sample per time window, a
 * time-range cut, the summary map that ViewHistoryChart.drawLine reads, temperature and humidity
 * paired by time, and generated test data. None keeps state; results are new lists or maps that
 * hold the same entry maps as the input.
 */
package com.valbenia.inkbirdchart2019.lib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers over history lists in time order; each entry holds a Float "value" and a Long
 * "dateline" in seconds. Entries without a "dateline" (migrated readings whose time did not
 * parse) are passed over.
 */
public class HistoryTool {

    /**
     * Keeps the first sample of each window of the given seconds, windows counted from the epoch.
     */
    public static ArrayList<Map<String, Object>> filterHistoryDataWithInterval(ArrayList<Map<String, Object>> list, int interval) {
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        // A sentinel, so the first dated entry opens a window.
        long lastWindow = Long.MIN_VALUE;
        for (Map<String, Object> item : list) {
            if (item.get("dateline") == null) {
                continue;
            }
            // With interval 600, datelines 0, 120, 610 and 1300 fall in windows 0, 0, 1 and 2,
            // keeping 0, 610 and 1300; floorDiv puts a negative dateline in the window below zero.
            long window = Math.floorDiv((long) item.get("dateline"), (long) interval);
            // Only the previous window is compared, so an out-of-order entry that returns to an
            // earlier window is kept again.
            if (window != lastWindow) {
                result.add(item);
                lastWindow = window;
            }
        }
        return result;
    }

    /**
     * Samples with begin <= dateline < end, both in seconds. A null list gives an empty one.
     */
    public static ArrayList<Map<String, Object>> getSubDatalistWithTimeRange(ArrayList<Map<String, Object>> list, long begin, long end) {
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Map<String, Object> item : list) {
            if (item.get("dateline") == null) {
                continue;
            }
            long dateline = (long) item.get("dateline");
            // Half-open, so with end = begin + 86400 the sample at the next midnight goes to the
            // next day.
            if (dateline >= begin && dateline < end) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The list under "list", with its Float "avg", "max" and "min" (0 for an empty list).
     */
    public static Map<String, Object> formatChartData(ArrayList<Map<String, Object>> list) {
        float sum = 0;
        // Float.MIN_VALUE is the smallest positive float, so the negative max is needed for
        // all-negative data.
        float max = -Float.MAX_VALUE;
        float min = Float.MAX_VALUE;
        for (Map<String, Object> item : list) {
            // Values must be Floats; 18, 20 and 25 give avg 21, max 25 and min 18.
            float value = (float) item.get("value");
            sum += value;
            max = Math.max(max, value);
            min = Math.min(min, value);
        }
        Map<String, Object> chartData = new HashMap<>();
        chartData.put("list", list);
        chartData.put("avg", list.isEmpty() ? 0f : sum / list.size());
        chartData.put("max", list.isEmpty() ? 0f : max);
        chartData.put("min", list.isEmpty() ? 0f : min);
        return chartData;
    }

    /**
     * Rows {"temp": sample, "hum": sample} in time order. A temperature and a humidity sample less
     * than interval seconds apart share a row; any other sample has a row of its own.
     */
    public static ArrayList<Map<String, Object>> MergeArrayTempAndArrayHum(ArrayList<Map<String, Object>> temp, ArrayList<Map<String, Object>> hum, int interval) {
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        int i = 0;
        int j = 0;
        // A merge walk that takes the earlier head each round; an exhausted list reads as
        // Long.MAX_VALUE, so the other list always wins.
        while (i < temp.size() || j < hum.size()) {
            if (i < temp.size() && temp.get(i).get("dateline") == null) {
                i++;
                continue;
            }
            if (j < hum.size() && hum.get(j).get("dateline") == null) {
                j++;
                continue;
            }
            long datelineTemp = i < temp.size() ? (long) temp.get(i).get("dateline") : Long.MAX_VALUE;
            long datelineHum = j < hum.size() ? (long) hum.get(j).get("dateline") : Long.MAX_VALUE;
            Map<String, Object> row = new HashMap<>();
            // With interval 60, temp at 0 and 300 and hum at 30 and 400 give the rows {temp 0, hum
            // 30}, {temp 300} and {hum 400}.
            if (i < temp.size() && j < hum.size() && Math.abs(datelineTemp - datelineHum) < interval) {
                row.put("temp", temp.get(i++));
                row.put("hum", hum.get(j++));
            } else if (datelineTemp <= datelineHum) {
                row.put("temp", temp.get(i++));
            } else {
                row.put("hum", hum.get(j++));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * count samples step minutes apart from today's midnight, on a slow wave around 20.
     */
    public static ArrayList<Map<String, Object>> getTestData(int count, int step) {
        Calendar calendar = Calendar.getInstance();
        // Milliseconds are not reset, but dividing by 1000 drops them.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        long begin = calendar.getTimeInMillis() / 1000;
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Map<String, Object> item = new HashMap<>();
            item.put("dateline", begin + i * step * 60L);
            // Values stay between 15 and 25; the sine repeats about every 63 samples.
            item.put("value", (float) (20 + 5 * Math.sin(i / 10.0)));
            list.add(item);
        }
        return list;
    }
}
