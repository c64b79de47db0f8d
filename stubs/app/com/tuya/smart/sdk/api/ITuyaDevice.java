// Stands in for the cloud SDK's handle on one device (see com.tuya.smart.standin.TuyaCloud.Device).
package com.tuya.smart.sdk.api;

public interface ITuyaDevice {
    void renameDevice(String name, IResultCallback callback);

    void removeDevice(IResultCallback callback);

    void resetFactory(IResultCallback callback);
}
