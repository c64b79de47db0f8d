// Stands in for the cloud SDK's entry point: hands out the services of the cloud held in this
// process (com.tuya.smart.standin.TuyaCloud).
package com.tuya.smart.home.sdk;

import android.app.Application;

import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.standin.TuyaCloud;

public class TuyaHomeSdk {
    /** Nothing to connect to: the cloud lives in this process. */
    public static void init(Application application) {
    }

    /** Nothing to release: the cloud lives as long as the process. */
    public static void onDestroy() {
    }

    public static TuyaCloud.Users getUserInstance() {
        return new TuyaCloud.Users();
    }

    public static TuyaCloud.HomeManager getHomeManagerInstance() {
        return new TuyaCloud.HomeManager();
    }

    public static TuyaCloud.Home newHomeInstance(long homeId) {
        return new TuyaCloud.Home(homeId);
    }

    public static TuyaCloud.Members getMemberInstance() {
        return new TuyaCloud.Members();
    }

    public static ITuyaDevice newDeviceInstance(String devId) {
        return new TuyaCloud.Device(devId);
    }

    public static TuyaCloud.Data getDataInstance() {
        return new TuyaCloud.Data();
    }

    public static TuyaCloud.Push getPushInstance() {
        return new TuyaCloud.Push();
    }

    public static TuyaCloud.Activators getActivatorInstance() {
        return new TuyaCloud.Activators();
    }
}
