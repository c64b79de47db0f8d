// Stands in for the cloud SDK's push setting record: "1" when push is on, else "0".
package com.tuya.smart.sdk.bean.push;

public class PushStatusBean {
    private final String isPushEnable;

    public PushStatusBean(String isPushEnable) {
        this.isPushEnable = isPushEnable;
    }

    public String getIsPushEnable() {
        return isPushEnable;
    }
}
