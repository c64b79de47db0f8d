// Stands in for one Wi-Fi probe thermometer on the host: it waits for pairing in EZ or AP mode near
// one Wi-Fi network (it joins only that network, with its password) and reports its data points
// (dps) and online state to the in-process cloud (TuyaCloud).
package com.valbenia.standin;

import com.tuya.smart.sdk.enums.ActivatorModelEnum;
import com.tuya.smart.standin.TuyaCloud;

import java.util.HashMap;
import java.util.Map;

public class WifiDeviceStandIn {
    public final String devId;
    private final String productId;
    private final String name;
    private final Map<String, Object> dps;

    public WifiDeviceStandIn(String devId, String productId, String name, Map<String, Object> dps) {
        this.devId = devId;
        this.productId = productId;
        this.name = name;
        this.dps = new HashMap<>(dps);
    }

    /** Fast blink: waits for an EZ pairing run that hands it this network's name and password. */
    public void enterEzMode(String ssid, String password) {
        TuyaCloud.waitForPairing(ActivatorModelEnum.TY_EZ, ssid, password, devId, productId, name, dps);
    }

    /** Slow blink: waits for an AP (hotspot) pairing run that hands it this network's name and password. */
    public void enterApMode(String ssid, String password) {
        TuyaCloud.waitForPairing(ActivatorModelEnum.TY_AP, ssid, password, devId, productId, name, dps);
    }

    /** New readings or settings; once bound, the cloud merges them and tells its listeners. */
    public void report(Map<String, Object> changed) {
        dps.putAll(changed);
        TuyaCloud.setDps(devId, changed);
    }

    /**
     * Only the cloud's online flag changes here. report still passes values to the cloud while the
     * device is offline, which a device without a connection could not do.
     */
    public void setOnline(boolean online) {
        TuyaCloud.setOnline(devId, online);
    }
}
