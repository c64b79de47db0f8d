/*
 * Carries a device address string and raw scan record bytes, stored as given without copying.
 */
package com.valbenia.engbird.event;

/**
 * 广播事件
 */
public class DeviceAdvEvent {

    public String macAddr;
    public byte[] scanRecord;

    public DeviceAdvEvent(String macAddr, byte[] scanRecord) {
        this.macAddr = macAddr;
        this.scanRecord = scanRecord;
    }
}
