/*
 * Carries either a configuration or a real-time payload; each constructor fills one field and
 * leaves the other null, so receivers must check which field is set.
 */
package com.valbenia.engbird.event;

import com.valbenia.engbird.bean.DeviceStructCfgData;
import com.valbenia.engbird.bean.DeviceStructRealTimeData;

/**
 * 更新缓存数据
 */

public class DeviceUpdateCacheDataEvent {
    public DeviceStructCfgData cfgData;
    public DeviceStructRealTimeData realTimeData;

    public DeviceUpdateCacheDataEvent(DeviceStructCfgData cfgData) {
        this.cfgData = cfgData;
    }

    public DeviceUpdateCacheDataEvent(DeviceStructRealTimeData realTimeData) {
        this.realTimeData = realTimeData;
    }

}
