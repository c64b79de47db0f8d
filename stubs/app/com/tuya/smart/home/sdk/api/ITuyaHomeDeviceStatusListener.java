// Stands in for the cloud SDK's listener of the state of one home's devices.
package com.tuya.smart.home.sdk.api;

public interface ITuyaHomeDeviceStatusListener {
    /** dpStr: the changed data points as a JSON object. */
    void onDeviceDpUpdate(String devId, String dpStr);

    void onDeviceStatusChanged(String devId, boolean online);

    void onDeviceInfoUpdate(String devId);
}
