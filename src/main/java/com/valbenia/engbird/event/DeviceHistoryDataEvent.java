/*
 * Bundles a device address with its history buffer and the configuration it must be decoded
 * against; cfgData supplies the interval that parseHistoryContent needs for timestamps.
 */
package com.valbenia.engbird.event;

import com.valbenia.engbird.bean.DeviceStructCfgData;
import com.valbenia.engbird.bean.DeviceStructHistoryData;

/**
 * 返回有效数据
 */
public class DeviceHistoryDataEvent {
    public String macAddr;
    public DeviceStructCfgData cfgData;
    public DeviceStructHistoryData deviceStructHistoryData;
    public DeviceHistoryDataEvent(String macAddr, DeviceStructHistoryData deviceStructHistoryData, DeviceStructCfgData deviceStructCfgData) {
        this.macAddr = macAddr;
        this.deviceStructHistoryData = deviceStructHistoryData;
        this.cfgData = deviceStructCfgData;
    }
}
