/*
 * Checks DeviceUtil.parseAdvertisementPacket on records built byte by byte: a
 * temperature-and-humidity sensor, a temperature-only sensor with a negative reading, the external
 * probe mode and a record too short to hold any fields.
 */
package com.valbenia.engbird.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.Test;

public class DeviceUtilTest {

    /**
     * Builds a 23-byte record with the mode character at 9, the probe mode at 18 and the battery
     * at 21. Temperature, humidity and external temperature go in as little-endian 16-bit pairs at
     * 14, 16 and 19. For example, 2345 is stored as 0x29 then 0x09, and the parser reads it as
     * 23.45.
     */
    private static byte[] record(char mode, int temp, int hum, int probeMode, int ext, int battery) {
        byte[] r = new byte[23];
        r[9] = (byte) mode;
        r[14] = (byte) temp; r[15] = (byte) (temp >> 8);
        r[16] = (byte) hum; r[17] = (byte) (hum >> 8);
        r[18] = (byte) probeMode;
        r[19] = (byte) ext; r[20] = (byte) (ext >> 8);
        r[21] = (byte) battery;
        return r;
    }

    @Test
    public void parsesTemperatureAndHumidityRecord() {
        Map<String, Object> p = DeviceUtil.parseAdvertisementPacket("AA", record('s', 2345, 5512, 0, 0, 87));
        assertEquals(23.45f, (float) p.get("valueTemp"), 0.001f);
        assertEquals(55.12f, (float) p.get("valueHum"), 0.001f);
        assertEquals(87, p.get("value_battery"));
        assertFalse((boolean) p.get("onlyTemp"));
        assertFalse((boolean) p.get("existTempExt"));
    }

    @Test
    public void negativeTemperatureIsSignExtended() {
        // -1050 is stored as two's-complement bytes, and the parser has to read them as signed to
        // get -10.5. Mode 't' marks the sensor as temperature only.
        Map<String, Object> p = DeviceUtil.parseAdvertisementPacket("AA", record('t', -1050, 0, 0, 0, 50));
        assertEquals(-10.5f, (float) p.get("valueTemp"), 0.001f);
        assertTrue((boolean) p.get("onlyTemp"));
    }

    @Test
    public void externalProbeModeSwapsPrimaryAndExternal() {
        // With probe mode 1, the reading at 19 (-5.0) becomes valueTemp and the one at 14 (20.0)
        // moves to valueTempExt.
        Map<String, Object> p = DeviceUtil.parseAdvertisementPacket("AA", record('s', 2000, 4000, 1, -500, 50));
        assertEquals(-5.0f, (float) p.get("valueTemp"), 0.001f);
        assertEquals(20.0f, (float) p.get("valueTempExt"), 0.001f);
        assertTrue((boolean) p.get("existTempExt"));
    }

    @Test
    public void shortRecordReadsAsZeros() {
        // Three bytes hold no fields, and the missing ones read as zero instead of throwing.
        Map<String, Object> p = DeviceUtil.parseAdvertisementPacket("AA", new byte[3]);
        assertEquals(0f, (float) p.get("valueTemp"), 0f);
        assertEquals(0, p.get("value_battery"));
    }
}
