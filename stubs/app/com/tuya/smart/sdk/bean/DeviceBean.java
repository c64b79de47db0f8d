// Stands in for the cloud SDK's device record: id, product id, name, data points (dps), online state.
package com.tuya.smart.sdk.bean;

import java.util.Map;

public class DeviceBean {
    private final String devId;
    private final String productId;
    private String name;
    private final Map<String, Object> dps;
    private boolean isOnline = true;

    public DeviceBean(String devId, String productId, String name, Map<String, Object> dps) {
        this.devId = devId;
        this.productId = productId;
        this.name = name;
        this.dps = dps;
    }

    public String getDevId() {
        return devId;
    }

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Object> getDps() {
        return dps;
    }

    public boolean getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    /** Devices here carry no picture. */
    public String getIconUrl() {
        return null;
    }
}
