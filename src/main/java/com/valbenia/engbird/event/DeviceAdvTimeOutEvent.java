/*
 * Carries only an address string identifying the device concerned.
 */
package com.valbenia.engbird.event;

/**
 * 广播超时事件
 */
public class DeviceAdvTimeOutEvent {

    public String macAddr;

    public DeviceAdvTimeOutEvent(String macAddr) {
        this.macAddr = macAddr;
    }
}
