/*
 * Holds one alert record in mutable fields with getters and setters, and defines value equality
 * over every field so alerts can be compared or kept in hash-based collections. No setter checks
 * its input, so fields stay at zero, false or null until set.
 */
package com.valbenia.wifiibsm1.ith20rw.bean;

import java.util.Objects;

public class IthAlertBean {

    private int type;
    private int alarmValue;
    private String name;
    private String unit;
    private int target, current;
    private boolean isHigh, isRelease;

    private long time;
    private int value;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public boolean isHigh() {
        return isHigh;
    }

    public void setHigh(boolean high) {
        isHigh = high;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isRelease() {
        return isRelease;
    }

    public void setRelease(boolean release) {
        isRelease = release;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getAlarmValue() {
        return alarmValue;
    }

    public void setAlarmValue(int alarmValue) {
        this.alarmValue = alarmValue;
    }

    /**
     * Equality covers all ten fields, time and value included, so two alerts of the same type and
     * name that differ only in time are not equal. name and unit go through Objects.equals, so two
     * null names count as a match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IthAlertBean that = (IthAlertBean) o;
        return type == that.type &&
                isHigh == that.isHigh &&
                target == that.target &&
                current == that.current &&
                isRelease == that.isRelease &&
                time == that.time &&
                value == that.value &&
                alarmValue == that.alarmValue &&
                Objects.equals(name, that.name) &&
                Objects.equals(unit, that.unit);
    }

    /**
     * Hashes exactly the fields that equals compares, so equal objects always get equal hashes; a
     * field added to one must be added to the other. Changing a field while the object is a
     * HashSet entry or HashMap key leaves it filed under its old hash.
     */
    @Override
    public int hashCode() {

        return Objects.hash(type, name, isHigh, unit, target, current, isRelease, time, value, alarmValue);
    }
}
