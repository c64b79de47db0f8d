/*
 * Tests HistoryTool's list helpers on sample maps that hold a "dateline" and a float "value". The
 * helpers cut a time range, thin a list to one sample per interval, compute chart statistics and
 * merge temperature and humidity lists into rows. The assertSame checks show that the helpers
 * reuse the input maps rather than copying them.
 */
package com.valbenia.inkbirdchart2019.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class HistoryToolTest {

    /**
     * Reads the arguments as dateline and value pairs, storing each value as a float.
     */
    private static ArrayList<Map<String, Object>> samples(long... datelineAndValue) {
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < datelineAndValue.length; i += 2) {
            Map<String, Object> m = new HashMap<>();
            m.put("dateline", datelineAndValue[i]);
            m.put("value", (float) datelineAndValue[i + 1]);
            list.add(m);
        }
        return list;
    }

    @Test
    public void timeRangeKeepsBeginAndDropsEnd() {
        // The range is half-open: 100 and 199 stay, 99 falls before it and 200 is its end.
        ArrayList<Map<String, Object>> list = samples(99, 1, 100, 2, 199, 3, 200, 4);
        ArrayList<Map<String, Object>> sub = HistoryTool.getSubDatalistWithTimeRange(list, 100, 200);
        assertEquals(2, sub.size());
        assertEquals(100L, sub.get(0).get("dateline"));
        assertEquals(199L, sub.get(1).get("dateline"));
        // A null list gives an empty result rather than an exception.
        assertTrue(HistoryTool.getSubDatalistWithTimeRange(null, 0, 10).isEmpty());
    }

    @Test
    public void thinningKeepsFirstSampleOfEachWindow() {
        // With a 900 s interval, 900 is kept. 1000 and 1799 are less than 900 after it and are
        // dropped. 1800 is exactly 900 later and is kept, and 3000 is 1200 after 1800 and is kept.
        ArrayList<Map<String, Object>> list = samples(900, 1, 1000, 2, 1799, 3, 1800, 4, 3000, 5);
        ArrayList<Map<String, Object>> thin = HistoryTool.filterHistoryDataWithInterval(list, 900);
        assertEquals(3, thin.size());
        assertSame(list.get(0), thin.get(0));
        assertSame(list.get(3), thin.get(1));
        assertSame(list.get(4), thin.get(2));
    }

    @Test
    public void statisticsOfTheList() {
        ArrayList<Map<String, Object>> list = samples(1, 20, 2, 26, 3, 17);
        Map<String, Object> chart = HistoryTool.formatChartData(list);
        assertSame(list, chart.get("list"));
        // (20 + 26 + 17) / 3 = 21.
        assertEquals(21f, (float) chart.get("avg"), 0.001f);
        assertEquals(26f, (float) chart.get("max"), 0.001f);
        assertEquals(17f, (float) chart.get("min"), 0.001f);
    }

    @Test
    public void mergeSharesRowsWithinOneInterval() {
        ArrayList<Map<String, Object>> temp = samples(0, 20, 60, 21, 300, 22);
        ArrayList<Map<String, Object>> hum = samples(10, 50, 120, 51, 300, 52);
        // With a 60 s interval, temperature at 0 and humidity at 10 share a row, and the two
        // samples at 300 share the last row. Temperature at 60 and humidity at 120 each get a row
        // of their own. A row without a partner has no key for the missing side.
        ArrayList<Map<String, Object>> rows = HistoryTool.MergeArrayTempAndArrayHum(temp, hum, 60);
        assertEquals(4, rows.size());
        assertSame(temp.get(0), rows.get(0).get("temp"));
        assertSame(hum.get(0), rows.get(0).get("hum"));
        assertSame(temp.get(1), rows.get(1).get("temp"));
        assertFalse(rows.get(1).containsKey("hum"));
        assertSame(hum.get(1), rows.get(2).get("hum"));
        assertFalse(rows.get(2).containsKey("temp"));
        assertSame(temp.get(2), rows.get(3).get("temp"));
        assertSame(hum.get(2), rows.get(3).get("hum"));
    }
}
