/*
 * Reports a history-reset write result, -1 or 1; the constructor always replaces the default 0.
 */
package com.valbenia.engbird.event;

/**
 * 设置事件
 */

public class DeviceSettingResetHistoryEvent {

    public static final int STATE_WRITE_FAIL = -1;
    /** 写入成功 */
    public static final int STATE_WRITE_SUCCESS = 1;

    public int state = 0;

    public DeviceSettingResetHistoryEvent(int state) {
        this.state = state;
    }
}
