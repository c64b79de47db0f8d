/*
 * Reports history sync progress or status for one device. Its codes differ from
 * DeviceConnectEvent's (connecting is 10 here, not 1), but 18 and 19 match.
 */
package com.valbenia.engbird.event;

/**
 * 历史数据同步进度
 */
public class DeviceHistoryDataProgressEvent {


    /** 没有发现设备 */
    public static final int STATE_NOT_FOUND = -1;
    /** 信号太弱 */
    public static final int STATE_RSSI_LOW = -2;
    public static final int STATE_UNKNOWN_ERROR = -4;

    /** 进度中 */
    public static final int STATE_PROGRESS = 1;
    /** 进度完毕 */
    public static final int STATE_PROGRESS_END = 2;

    /** 正在搜索 */
    public static final int STATE_SEARCHING_DEVICES = 6;
    /** 正在连接 */
    public static final int STATE_CONNECTING = 10;
    /** 已经连接 */
    public static final int STATE_CONNECTED = 11;
    /** 数据准备 */
    public static final int STATE_PREPARED = 12;
    /** 设备断开连接 */
    public static final int STATE_DISCONNECTED = 14;
    /** 历史长度数据 有问题，重新读取 */
    public static final int STATE_DATA_ERROR_TRY_ANGIN = 15;
    /** 进度完毕，没有需要同步的数据 */
    public static final int STATE_PROGRESS_END_FOR_NOTHING = 17;
    /** 需要重新连接 */
    public static final int STATE_NEED_RECONNECT = 18;
    /**
     * Same value as DeviceConnectEvent.STATE_NEED_RECONNECT_DIRECT.
     */
    public static final int STATE_NEED_RECONNECT_DIRECT = 19;


    public String macAddr;
    public float progress;
    public int state;

    /**
     * Sets the state to STATE_PROGRESS; an int argument such as 1 picks the other constructor, so
     * a progress value must be passed as a float like 1f.
     */
    public DeviceHistoryDataProgressEvent(String macAddr, float progress) {
        this.macAddr = macAddr;
        this.progress = progress;
        this.state = STATE_PROGRESS;    // 进行中
    }

    /**
     * progress stays 0 here; only the float constructor sets it.
     */
    public DeviceHistoryDataProgressEvent(String macAddr, int state) {
        this.macAddr = macAddr;
        this.state = state;
    }
}
