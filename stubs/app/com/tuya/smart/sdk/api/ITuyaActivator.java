// Stands in for the cloud SDK's Wi-Fi pairing run (see com.tuya.smart.standin.TuyaCloud.Activator).
package com.tuya.smart.sdk.api;

public interface ITuyaActivator {
    void start();

    void stop();

    void onDestroy();
}
