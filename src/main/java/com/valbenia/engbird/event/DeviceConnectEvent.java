/*
 * Carries one connection-state code: negative values are failures, 0 to 3 track connection setup,
 * and the sparse higher codes mark reading, searching and reconnect requests.
 */
package com.valbenia.engbird.event;

/**
 * 设备连接事件
 */

public class DeviceConnectEvent {

    /** 没有发现设备 */
    public static final int STATE_NOTFOUND = -1;
    /** 信号太弱 */
    public static final int STATE_RSSI_LOW = -2;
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
    /** 正在搜索 */
    public static final int STATE_SEARCH = 8;
    /** 需要重新连接 */
    public static final int STATE_NEED_RECONNECT = 18;
    /** 需要直连 重新连接 */
    public static final int STATE_NEED_RECONNECT_DIRECT = 19;

    /**
     * The initializer is always overwritten by the single constructor, which accepts any int,
     * including values outside the constants.
     */
    public int connectionState = STATE_DISCONNECTED;

    public DeviceConnectEvent(int connectionState) {
        this.connectionState = connectionState;
    }
}
