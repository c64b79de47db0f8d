/*
 * Decodes a live reading into signed little-endian temperature and humidity shorts plus a one-byte
 * probe code, keeping the raw array.
 */
package com.valbenia.engbird.bean;

/**
 * 实时数据，小端字节序
 * 当前温度值  0-1
 * 当前湿度值  2-3
 * 温度探针类型 4
 */
public class DeviceStructRealTimeData extends DeviceStructData{
    public short temp; // 0 1
    public short humidity; // 2 3
    public char probe;  // 温度探针类型， 用字符表达, 4
    public DeviceStructRealTimeData(byte[] bytes) {
        this.bytes = bytes;
        this.temp = convertBytesToShortBySmallEnd(bytes, 0);
        this.humidity = convertBytesToShortBySmallEnd(bytes, 2);
        // Needs at least five bytes; a byte above 0x7F sign-extends, so 0x80 becomes char 0xFF80.
        this.probe = (char)bytes[4] ;
    }
}
