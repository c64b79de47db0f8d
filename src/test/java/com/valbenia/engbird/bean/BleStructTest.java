/*
 * Pins the byte layouts of the config, live reading and history structures by building frames by
 * hand. The history tests follow the order the structure needs: parseHistoryLen sets the record
 * count and expected frames, and appendByteContent adds frames. The CRC check then covers the
 * appended record bytes, and parseHistoryContent expands the records into numberList and dataList
 * with timestamps.
 */
package com.valbenia.engbird.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class BleStructTest {

    /**
     * Writes the low byte, then the high byte, keeping only 16 bits: -15 becomes 0xF1, 0xFF.
     */
    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private static DeviceStructCfgData config(int interval) {
        byte[] b = new byte[16];
        // Bytes 1 to 8 carry four signed shorts, expected back as ca_in_temp, ca_out, ca_hum and
        // interval.
        putShort(b, 1, -15);
        putShort(b, 3, 20);
        putShort(b, 5, -300);
        putShort(b, 7, interval);
        // With '1' at byte 11, '3' at byte 13 and zeros elsewhere, the expected version is
        // "1.3.0".
        b[11] = '1';
        b[13] = '3';
        return new DeviceStructCfgData(b);
    }

    @Test
    public void configAndLiveReadingsAreLittleEndianSigned() {
        DeviceStructCfgData cfg = config(600);
        assertEquals(-15, cfg.ca_in_temp);
        assertEquals(20, cfg.ca_out);
        assertEquals(-300, cfg.ca_hum);
        assertEquals(600, cfg.interval);
        assertEquals("1.3.0", cfg.version);

        byte[] live = new byte[5];
        putShort(live, 0, -1050);
        putShort(live, 2, 5512);
        live[4] = 'e';
        DeviceStructRealTimeData rt = new DeviceStructRealTimeData(live);
        assertEquals(-1050, rt.temp);
        assertEquals(5512, rt.humidity);
        assertEquals('e', rt.probe);
    }

    @Test
    public void headerGivesFrameCount() {
        DeviceStructHistoryData h = new DeviceStructHistoryData();
        // The header is a little-endian count; 125 records are expected in 4 frames and 120 in 3.
        h.parseHistoryLen(new byte[]{125, 0, 0, 0});
        assertEquals(125, h.mLen);
        assertEquals(4, h.waitingContentFrameTotal);
        h.parseHistoryLen(new byte[]{120, 0, 0, 0});
        assertEquals(3, h.waitingContentFrameTotal);
        // The bytes 0x2c, 0x01 read as 0x012C = 300, so the second byte counts too.
        h.parseHistoryLen(new byte[]{0x2c, 0x01, 0, 0});
        assertEquals(300, h.mLen);
    }

    @Test
    public void historyFramesParseWithCrcAndTimes() {
        // 25 records: two min/max pairs (8 bytes, padded to 20) then 5 single values.
        byte[] f1 = new byte[20], f2 = new byte[20];
        putShort(f1, 0, 2000); putShort(f1, 2, 2090);
        putShort(f1, 4, 2100); putShort(f1, 6, 2190);
        Arrays.fill(f1, 8, 20, (byte) 0x55);
        for (int i = 0; i < 5; i++) putShort(f2, i * 2, -100 - i);
        DeviceStructHistoryData h = new DeviceStructHistoryData();
        h.parseHistoryLen(new byte[]{25, 0, 0, 0});
        assertEquals(2, h.waitingContentFrameTotal);
        h.appendByteContent(f1);
        h.appendByteContent(f2);

        // The CRC covers record bytes only: the 8 of the two pairs without f1's 0x55 padding, plus
        // the 10 of the five singles, 18 bytes in all.
        byte[] covered = new byte[18];
        System.arraycopy(f1, 0, covered, 0, 8);
        System.arraycopy(f2, 0, covered, 8, 10);
        int crc = h.crc16l(covered, covered.length);
        // The checksum is passed low byte first; changing that byte by one must fail.
        assertTrue(h.parseContentCRCbytesAndRunCRC(new byte[]{(byte) crc, (byte) (crc >> 8)}));
        assertFalse(h.parseContentCRCbytesAndRunCRC(new byte[]{(byte) (crc + 1), (byte) (crc >> 8)}));
        // Fixes the result for a known nine-byte string so a change to crc16l itself shows up.
        assertEquals(0x4B37, h.crc16l("123456789".getBytes(), 9));

        // Started with 1,000,000,000 and an interval of 60, the last record is expected to carry
        // 1,000,000, the start over 1000. Each earlier record carries 60 less, so record 0 sits 24
        // × 60 back.
        h.parseHistoryContent(1_000_000_000L, config(60));
        assertEquals(25, h.dataList.size());
        // Each min/max pair expands to ten values in steps of (max - min) / 9: 2000, 2010 … 2090,
        // then 2100 … 2190. The five singles fill indexes 20 to 24.
        assertEquals(2000, (int) h.numberList.get(0));
        assertEquals(2010, (int) h.numberList.get(1));
        assertEquals(2090, (int) h.numberList.get(9));
        assertEquals(2100, (int) h.numberList.get(10));
        assertEquals(2190, (int) h.numberList.get(19));
        // Single values come out as the raw short over 100: -104 gives -1.04.
        assertEquals(-1.04f, (float) h.dataList.get(24).get("value"), 1e-4f);
        assertEquals(1_000_000L, h.dataList.get(24).get("dateline"));
        assertEquals(1_000_000L - 24 * 60, h.dataList.get(0).get("dateline"));
    }

    @Test
    public void descendingPairIsInterpolatedDownward() {
        byte[] f = new byte[20];
        putShort(f, 0, 3000); putShort(f, 2, 3090);
        putShort(f, 4, 2000); putShort(f, 6, 2090);
        DeviceStructHistoryData h = new DeviceStructHistoryData();
        h.parseHistoryLen(new byte[]{20, 0, 0, 0});
        h.appendByteContent(f);
        h.parseHistoryContent(0, config(60));
        // A pair lower than the one before is expected to run from its max down, 2090 at index 10
        // to 2000 at index 19.
        assertEquals(2090, (int) h.numberList.get(10));
        assertEquals(2000, (int) h.numberList.get(19));
    }
}
