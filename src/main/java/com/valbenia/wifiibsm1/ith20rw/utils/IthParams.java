/*
 * Shared integer constants for the device: channel indices (the internal channel plus three
 * others), alert-setting option indices, transmit payload type codes, alarm bit flags and
 * date-range modes. The CH_ALARM table ties the channel indices to the alarm flags. It lets code
 * look up a channel's seven alarm bits by its RX_CH value rather than naming each constant.
 */
package com.valbenia.wifiibsm1.ith20rw.utils;

public class IthParams {

    /**当前探测数据通道**/
    public static final int RX_CH_IN=0;

    /**
     * These values double as row indices into CH_ALARM, with RX_CH_IN as row 0.
     */
    public static final int RX_CH1=1;
    public static final int RX_CH2=2;
    public static final int RX_CH3=3;

    /**
     * 探头参数保存页的温度,湿度警告选项
     **/

    public static final int TEMPERATURE_ALERT = 0;   // alert setting

    public static final int EXTERNAL_TEMPERATURE_ALERT = 1;// alert setting

    public static final int HUMIDITY_ALERT = 2;    // alert setting

    public static final int SIGNAL_ALERT = 3; // alert setting

    /**
     * //WIFI tx 发送数据内容pan_id,如果data太大cmd取该位 cmd2~cmd7
     **/
    public static final int tx_pt_no = 0;
    public static final int tx_pt_th = 1;
    public static final int tx_pt_tth = 2;
    public static final int tx_pt_t = 3;
    public static final int tx_pt_thh = 4;
    public static final int tx_pt_h = 5;
    public static final int tx_pt_exth = 6;
    public static final int tx_pt_ext_exh = 7;
    public static final int tx_pt_t_wd = 8;


    /**
     * Each alarm value is a distinct power of two from 2^0 to 2^28, so several can be OR-ed into
     * one int and tested with &. For example, 2 | 32 = 34 means internal high temperature plus
     * channel 1 high temperature. The highest bit, 2^28, still fits in a signed int.
     */
    public static final int CANCEL_ALM = 1;
    public static final int in_temp_ah_alm = 2;           //温度超过高报警阈值
    public static final int in_temp_al_alm = 4;           //温度低于低报警阈值
    public static final int in_hum_ah_alm = 8;            //湿度超过高报警阈值
    public static final int in_hum_al_alm = 16;           //湿度低于低报警阈值
    /**
     * The four lost-connection flags sit together at 2^23 to 2^26, above the per-channel blocks
     * (2^5 to 2^22).
     */
    public static final int in_lost_alm = 8388608;           //丢失连接
    /**
     * The internal channel's external-temperature flags come last, at 2^27 and 2^28, unlike those
     * of channels 1 to 3, which sit inside each channel's own block.
     */
    public static final int in_ex_temp_ah_alm = 134217728;   //温度超过高报警阈值
    public static final int in_ex_temp_al_alm = 268435456;   //温度低于低报警阈值

    public static final int ch1_temp_ah_alm = 32;          //温度超过高报警阈值
    public static final int ch1_temp_al_alm = 64;          //温度低于低报警阈值
    public static final int ch1_ex_temp_ah_alm = 128;       //温度超过高报警阈值
    public static final int ch1_ex_temp_al_alm = 256;       //温度低于低报警阈值
    public static final int ch1_hum_ah_alm = 512;           //湿度超过高报警阈值
    public static final int ch1_hum_al_alm = 1024;          //湿度低于低报警阈值
    public static final int ch1_lost_alm = 16777216;          //丢失连接

    public static final int ch2_temp_ah_alm = 2048;        //温度超过高报警阈值
    public static final int ch2_temp_al_alm = 4096;        //温度低于低报警阈值
    public static final int ch2_ex_temp_ah_alm = 8192;     //温度超过高报警阈值
    public static final int ch2_ex_temp_al_alm = 16384;     //温度低于低报警阈值
    public static final int ch2_hum_ah_alm = 32768;         //湿度超过高报警阈值
    public static final int ch2_hum_al_alm = 65536;        //湿度低于低报警阈值
    public static final int ch2_lost_alm = 33554432;          //丢失连接

    public static final int ch3_temp_ah_alm = 131072;       //温度超过高报警阈值
    public static final int ch3_temp_al_alm = 262144;       //温度低于低报警阈值
    public static final int ch3_ex_temp_ah_alm = 524288;    //温度超过高报警阈值
    public static final int ch3_ex_temp_al_alm = 1048576;    //温度低于低报警阈值
    public static final int ch3_hum_ah_alm = 2097152;        //湿度超过高报警阈值
    public static final int ch3_hum_al_alm = 4194304;       //湿度低于低报警阈值
    public static final int ch3_lost_alm = 67108864;          //丢失连接

    /**
     * Row index is the RX_CH value. Every row lists its flags in the same column order:
     * temperature high, temperature low, external temperature high, external temperature low,
     * humidity high, humidity low, lost. For example, CH_ALARM[RX_CH2][6] is ch2_lost_alm,
     * 33554432. This order differs from the declaration order above.
     */
    public static final int[][] CH_ALARM=new int[][]{
            {in_temp_ah_alm,in_temp_al_alm,in_ex_temp_ah_alm,in_ex_temp_al_alm,in_hum_ah_alm,in_hum_al_alm,in_lost_alm},
            {ch1_temp_ah_alm,ch1_temp_al_alm,ch1_ex_temp_ah_alm,ch1_ex_temp_al_alm,ch1_hum_ah_alm,ch1_hum_al_alm,ch1_lost_alm},
            {ch2_temp_ah_alm,ch2_temp_al_alm,ch2_ex_temp_ah_alm,ch2_ex_temp_al_alm,ch2_hum_ah_alm,ch2_hum_al_alm,ch2_lost_alm},
            {ch3_temp_ah_alm,ch3_temp_al_alm,ch3_ex_temp_ah_alm,ch3_ex_temp_al_alm,ch3_hum_ah_alm,ch3_hum_al_alm,ch3_lost_alm}
    };

    /**
     * Date range modes, numbered 0 to 2 from day to month.
     */
    public static final int DATE_MODE_DAY=0;
    public static final int DATE_MODE_WEEK=1;
    public static final int DATE_MODE_MONTH=2;

}
