/*
 * Decodes a configuration payload into three signed little-endian calibration shorts, a 32-bit
 * interval and a version string built from two character bytes.
 */
package com.valbenia.engbird.bean;

/**
 * 该设备的配置信息，小端字节序
 *  1-2: 内部传感器环境温度校准值
 *  3-4: OS环境温度校准值
 *  5-6: 湿度校准值
 *  7-10: interval
 *  11, 13: 版本，单字节字符
 */
public class DeviceStructCfgData extends DeviceStructData {
    public short ca_in_temp;//内部传感器环境温度校准值  1 2
    public short ca_out;//OS环境温度校准值           3 4
    public short ca_hum;//湿度校准值               5 6
    public int interval;// 7 8 9 10
    public char reserved;//保留数据
    public String version;// 11 13  "X.X.0"
    /**
     * Parsing happens here, so the array needs at least 14 entries because index 13 is read; bytes
     * 0 and 12 are not decoded.
     */
    public DeviceStructCfgData(byte[] bytes){
        this.bytes = bytes;
        this.ca_in_temp = convertBytesToShortBySmallEnd(bytes, 1);
        this.ca_out = convertBytesToShortBySmallEnd(bytes, 3);
        this.ca_hum = convertBytesToShortBySmallEnd(bytes, 5);
        this.interval = convertBytesToIntBySmallEnd(bytes, 7);
        // Each byte becomes one character around a literal ".0"; for example '1' and '2' give
        // "1.2.0".
        this.version = (char)bytes[11] + "." + (char)bytes[13] + ".0";
    }
}
