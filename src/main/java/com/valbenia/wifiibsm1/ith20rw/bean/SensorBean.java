/*
 * Carries one sensor's state: readings, battery, name, the raw parameter string, channel number,
 * version, interval, the H, L and Sc settings and an alarm value. The constructor fills only the
 * readings, unit, battery, name and paraRaw; every other field stays zero or null until its setter
 * runs. Only setType writes the four have flags, so it must run before isHaveTemp and the other
 * have getters are read, which all return false until then. Being Serializable, the bean can be
 * put into an Intent or Bundle.
 */
package com.valbenia.wifiibsm1.ith20rw.bean;

import java.io.Serializable;

public class SensorBean implements Serializable {

    private boolean unit;
    private int battery;
    private int temp;
    private int exTemp;

    private int humidity;
    private String paraRaw;
    private String name;
    private int chNum;

    /**
     * Only setType writes this field, and it updates the have flags in the same call, so the two
     * stay in step.
     */
    private int type;
    private String version;
    /**
     * Never below 2 once setInterval has run, but it is 0 on a new bean.
     */
    private int interval;

    private int tempH, tempL, exTempH, exTempL, alarm;
    private int humH, humL;
    private int tempSc, exTempSc, humSc;


    /**
     * With these defaults a new bean reports no readings of any kind.
     */
    private boolean haveTemp = false, haveHum = false, haveExTemp = false, haveExHum = false;

    public SensorBean(boolean unit, int battery, int temp, int exTemp, int humidity, String paraRaw, String name) {
        this.unit = unit;
        this.battery = battery;
        this.temp = temp;
        this.exTemp = exTemp;
        this.humidity = humidity;
        this.paraRaw = paraRaw;
        this.name = name;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getTemp() {
        return temp;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }

    public int getHumidity() {
        return humidity;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public String getParaRaw() {
        return paraRaw;
    }

    public void setParaRaw(String paraRaw) {
        this.paraRaw = paraRaw;
    }


    public boolean getUnit() {
        return unit;
    }

    public void setUnit(boolean unit) {
        this.unit = unit;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public int getExTemp() {
        return exTemp;
    }

    public void setExTemp(int exTemp) {
        this.exTemp = exTemp;
    }

    public int getChNum() {
        return chNum;
    }

    public void setChNum(int chNum) {
        this.chNum = chNum;
    }

    public int getType() {
        return type;
    }

    /**
     * Sets the sensor type and derives which readings the sensor provides.
     */
    public void setType(int type) {
        this.type = type;
        // Each case sets all four flags, so the result never depends on the previous type. A value
        // outside 0 to 8 matches no case: type is still stored but the flags keep their last
        // values, e.g. setType(2) then setType(9) leaves haveTemp, haveHum and haveExTemp true.
        switch (type) {
            case 0:
                haveTemp = false;
                haveHum = false;
                haveExTemp = false;
                haveExHum = false;

                break;
            case 1:
                haveTemp = true;
                haveHum = true;
                haveExTemp = false;
                haveExHum = false;

                break;
            case 2:
                haveTemp = true;
                haveHum = true;
                haveExTemp = true;
                haveExHum = false;


                break;
            case 3:
            // Types 3 and 8 share one branch, in which haveTemp is the only flag set.
            case 8:
                haveTemp = true;
                haveHum = false;
                haveExTemp = false;
                haveExHum = false;

                break;
            // Type 4 is the only case that sets haveExHum while leaving haveExTemp false.
            case 4:
                haveTemp = true;
                haveHum = true;
                haveExTemp = false;
                haveExHum = true;

                break;
            case 5:
                haveTemp = false;
                haveHum = true;
                haveExTemp = false;
                haveExHum = false;

                break;
            case 6:
                haveTemp = false;
                haveHum = true;
                haveExTemp = true;
                haveExHum = false;

                break;
            // Type 7 sets only the two ex flags; it and type 0 are the only cases where haveTemp
            // and haveHum are both false.
            case 7:
                haveTemp = false;
                haveHum = false;
                haveExTemp = true;
                haveExHum = true;

                break;

        }
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        // Clamps to a floor of 2 with no upper limit: setInterval(0) or setInterval(-5) stores 2,
        // while 2 or more is stored unchanged.
        if (interval < 2)
            interval = 2;
        this.interval = interval;
    }

    public int getTempH() {
        return tempH;
    }

    public void setTempH(int tempH) {
        this.tempH = tempH;
    }

    public int getTempL() {
        return tempL;
    }

    public void setTempL(int tempL) {
        this.tempL = tempL;
    }

    public int getExTempH() {
        return exTempH;
    }

    public void setExTempH(int exTempH) {
        this.exTempH = exTempH;
    }

    public int getExTempL() {
        return exTempL;
    }

    public void setExTempL(int exTempL) {
        this.exTempL = exTempL;
    }

    public int getHumH() {
        return humH;
    }

    public void setHumH(int humH) {
        this.humH = humH;
    }

    public int getHumL() {
        return humL;
    }

    public void setHumL(int humL) {
        this.humL = humL;
    }

    public int getTempSc() {
        return tempSc;
    }

    public void setTempSc(int tempSc) {
        this.tempSc = tempSc;
    }

    public int getExTempSc() {
        return exTempSc;
    }

    public void setExTempSc(int exTempSc) {
        this.exTempSc = exTempSc;
    }

    public int getHumSc() {
        return humSc;
    }

    public void setHumSc(int humSc) {
        this.humSc = humSc;
    }

    public boolean isHaveTemp() {
        return haveTemp;
    }

    public boolean isHaveHum() {
        return haveHum;
    }

    public boolean isHaveExTemp() {
        return haveExTemp;
    }

    public boolean isHaveExHum() {
        return haveExHum;
    }

    /**
     * Prints most fields but leaves out alarm and the four have flags. A null paraRaw or name
     * prints as 'null' in quotes, and a null version as null without them.
     */
    @Override
    public String toString() {
        return "SensorBean{" +
                "  unit=" + unit +
                ", battery=" + battery +
                ", temp=" + temp +
                ", exTemp=" + exTemp +
                ", humidity=" + humidity +
                ", paraRaw='" + paraRaw + '\'' +
                ", name='" + name + '\'' +
                ", chNum=" + chNum +
                ", type=" + type +
                ", version=" + version +
                ", interval=" + interval +
                ", tempH=" + tempH +
                ", tempL=" + tempL +
                ", exTempH=" + exTempH +
                ", exTempL=" + exTempL +
                ", humH=" + humH +
                ", humL=" + humL +
                ", tempSc=" + tempSc +
                ", exTempSc=" + exTempSc +
                ", humSc=" + humSc +
                '}';
    }

    public int getAlarm() {
        return alarm;
    }

    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }
}
