/*
 * Checks value rules of the ITH20RW beans and helpers with plain JUnit. It covers the SensorBean
 * sensor flags and interval floor, the curve control points from ControlPoint, IthAlertBean
 * equality, and the layout of the IthParams alarm bits.
 */
package com.valbenia.wifiibsm1.ith20rw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.valbenia.wifiibsm1.base.base.utils.ControlPoint;
import com.valbenia.wifiibsm1.ith20rw.bean.IthAlertBean;
import com.valbenia.wifiibsm1.ith20rw.bean.SensorBean;
import com.valbenia.wifiibsm1.ith20rw.utils.IthParams;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class WifiBeanRulesTest {

    @Test
    public void sensorTypeSetsFlagsAndIntervalHasFloor() {
        SensorBean s = new SensorBean(true, 90, 2000, 0, 5000, "", "a");
        // Type 2 sets every flag except external humidity, type 7 sets only the two external
        // flags, and type 8 sets only temperature. An unknown type such as 9 leaves the previous
        // flags untouched.
        s.setType(2);
        assertTrue(s.isHaveTemp() && s.isHaveHum() && s.isHaveExTemp());
        assertFalse(s.isHaveExHum());
        s.setType(7);
        assertFalse(s.isHaveTemp() || s.isHaveHum());
        assertTrue(s.isHaveExTemp() && s.isHaveExHum());
        s.setType(9); // unknown type keeps the flags
        assertTrue(s.isHaveExHum());
        s.setType(8);
        assertTrue(s.isHaveTemp());
        assertFalse(s.isHaveHum() || s.isHaveExTemp() || s.isHaveExHum());

        // An interval below 2 is raised to 2, while 10 is kept as given.
        s.setInterval(1);
        assertEquals(2, s.getInterval());
        s.setInterval(10);
        assertEquals(10, s.getInterval());
    }

    @Test
    public void controlPointsFollowTheCurve() {
        List<ControlPoint> cps = ControlPoint.getControlPointList(Arrays.asList(
                new PointF(0, 0), new PointF(40, 80), new PointF(80, 240), new PointF(120, 240)));
        assertEquals(4, cps.size());
        // The first point's outgoing handle stays level with it: x 10, a quarter of the 40 gap,
        // and y 0.
        assertEquals(10f, cps.get(0).getConPoint2().x, 1e-3f);
        assertEquals(0f, cps.get(0).getConPoint2().y, 1e-3f);
        // middle point: slopes 2 and 4 give t = 3
        assertEquals(30f, cps.get(1).getConPoint1().x, 1e-3f);
        assertEquals(50f, cps.get(1).getConPoint1().y, 1e-3f);
        // The middle handles sit 10 to either side in x and 30 in y. Around (40,80) that gives
        // (30,50) and (50,110).
        assertEquals(50f, cps.get(1).getConPoint2().x, 1e-3f);
        assertEquals(110f, cps.get(1).getConPoint2().y, 1e-3f);
        // a flat side gives no tilt
        assertEquals(240f, cps.get(2).getConPoint2().y, 1e-3f);
        // The last point's handles sit at x 110 and at its own x of 120, with the data point kept
        // at y 240.
        assertEquals(110f, cps.get(3).getConPoint1().x, 1e-3f);
        assertEquals(120f, cps.get(3).getConPoint2().x, 1e-3f);
        assertEquals(240f, cps.get(3).getDataPoint().y, 1e-3f);
    }

    private static IthAlertBean alert(long time) {
        IthAlertBean a = new IthAlertBean();
        a.setType(1);
        a.setName("p1");
        a.setUnit("C");
        a.setTarget(30);
        a.setHigh(true);
        a.setTime(time);
        return a;
    }

    @Test
    public void alertEqualityCoversAllFields() {
        assertEquals(alert(5), alert(5));
        assertEquals(alert(5).hashCode(), alert(5).hashCode());
        assertNotEquals(alert(5), alert(6));
        IthAlertBean other = alert(5);
        other.setName("p2");
        assertNotEquals(alert(5), other);
    }

    @Test
    public void alarmBitsAreDistinctSingleBits() {
        // The cancel bit is put in first, so every channel bit must also differ from it. Since
        // each bit is single and unique, the union counts 29 bits: 28 channel bits plus cancel.
        int all = IthParams.CANCEL_ALM;
        for (int[] row : IthParams.CH_ALARM) {
            for (int bit : row) {
                assertEquals(1, Integer.bitCount(bit));
                assertEquals(0, all & bit);
                all |= bit;
            }
        }
        assertEquals(29, Integer.bitCount(all));
        // The table is indexed by channel and then by slot; slot 4 of RX_CH2 must hold
        // ch2_hum_ah_alm.
        assertEquals(IthParams.ch2_hum_ah_alm, IthParams.CH_ALARM[IthParams.RX_CH2][4]);
    }
}
