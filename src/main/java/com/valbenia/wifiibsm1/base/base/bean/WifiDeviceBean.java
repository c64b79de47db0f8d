/*
 * A mutable holder pairing a cloud DeviceBean with the probe number its row shows, starting at 1;
 * setProbePos stores any int as given.
 */
package com.valbenia.wifiibsm1.base.base.bean;

import com.tuya.smart.sdk.bean.DeviceBean;

/**
 * A listed Wi-Fi device and the probe (1 to 4) its row shows.
 */
public class WifiDeviceBean {
    private DeviceBean deviceBean;
    private int probePos = 1;

    public WifiDeviceBean(DeviceBean deviceBean) {
        this.deviceBean = deviceBean;
    }

    public DeviceBean getDeviceBean() {
        return deviceBean;
    }

    public void setDeviceBean(DeviceBean deviceBean) {
        this.deviceBean = deviceBean;
    }

    public int getProbePos() {
        return probePos;
    }

    public void setProbePos(int probePos) {
        this.probePos = probePos;
    }
}
