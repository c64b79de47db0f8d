/*
 * Carries one history-clear state code from its own set; these values are not interchangeable with
 * those of the other event classes.
 */
package com.valbenia.engbird.event;

/**
 * 清除历史数据事件
 */

public class DeviceHistoryDataClearEvent {

    /** 没有发现设备 */
    public static final int STATE_NOTFOUND = -1;
    public static final int STATE_ERROR = -4;
    /**
     * The value -2 means RSSI low in DeviceConnectEvent but has a different meaning here.
     */
    public static final int STATE_DISCONNECTED_AND_FAIL = -2;
    /** 连接断开 */
    public static final int STATE_DISCONNECTED = 0;
    /** 正在连接 */
    public static final int STATE_CONNECTING = 1;
    /** 已经连接 */
    public static final int STATE_CONNECTED = 2;
    /** 数据准备 */
    public static final int STATE_PREPARED = 3;
    /** 正在读取 */
    public static final int STATE_READED = 6;
    /** 正在写入 */
    public static final int STATE_WRITED = 7;

    public int state = STATE_DISCONNECTED;

    public DeviceHistoryDataClearEvent(int state) {
        this.state = state;
    }
}
