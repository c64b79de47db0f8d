// Stands in for the cloud SDK's home record: id, the user's member status (2 = accepted) and devices.
package com.tuya.smart.home.sdk.bean;

import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;

public class HomeBean {
    private final long homeId;
    private final int homeStatus;
    private final List<DeviceBean> deviceList;

    public HomeBean(long homeId, int homeStatus, List<DeviceBean> deviceList) {
        this.homeId = homeId;
        this.homeStatus = homeStatus;
        this.deviceList = deviceList;
    }

    public long getHomeId() {
        return homeId;
    }

    public int getHomeStatus() {
        return homeStatus;
    }

    public List<DeviceBean> getDeviceList() {
        return deviceList;
    }
}
