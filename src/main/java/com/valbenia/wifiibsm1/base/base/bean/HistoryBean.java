/*
 * Holds one history record with a data point id, an integer value and a time, and toString prints
 * that time as yyyyMMddHHmmss in the default time zone.
 */
package com.valbenia.wifiibsm1.base.base.bean;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryBean {
    private int dpId;
    private int dpValue;
    /**
     * Milliseconds since the epoch, since toString passes it to new Date(long).
     */
    private long dateline;

    public int getDpId() {
        return dpId;
    }

    public void setDpId(int dpId) {
        this.dpId = dpId;
    }

    public int getDpValue() {
        return dpValue;
    }

    public void setDpValue(int dpValue) {
        this.dpValue = dpValue;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    @Override
    public String toString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return "dpId:" + dpId + ",dpValue:" + dpValue + ",dateline" + sdf.format(new Date(dateline));
    }
}
