/*
 * Groups four lists of HistoryBean entries, named temps, hums, exTemps and exHums, under one
 * dateline value. Setters store the list reference they are given and getters hand it back
 * directly, so a change made through either side is seen by the other; each list stays null until
 * set.
 */
package com.valbenia.wifiibsm1.ith20rw.bean;

import com.valbenia.wifiibsm1.base.base.bean.HistoryBean;

import java.util.List;

public class IthHistoryBean {

    private long dateline;
    private List<HistoryBean> temps;
    private List<HistoryBean> hums;
    private List<HistoryBean> exTemps;
    private List<HistoryBean> exHums;

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public List<HistoryBean> getTemps() {
        return temps;
    }

    public void setTemps(List<HistoryBean> temps) {
        this.temps = temps;
    }

    public List<HistoryBean> getHums() {
        return hums;
    }

    public void setHums(List<HistoryBean> hums) {
        this.hums = hums;
    }

    public List<HistoryBean> getExTemps() {
        return exTemps;
    }

    public void setExTemps(List<HistoryBean> exTemps) {
        this.exTemps = exTemps;
    }

    public List<HistoryBean> getExHums() {
        return exHums;
    }

    public void setExHums(List<HistoryBean> exHums) {
        this.exHums = exHums;
    }
}
