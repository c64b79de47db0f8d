/*
 * Reassembles and decodes compressed history that arrives in pieces. parseHistoryLen reads the
 * expanded value count mLen from a 4-byte header and sets the expected frame count, and
 * appendByteContent joins each arriving piece into bytesContent. parseContentCRCbytesAndRunCRC
 * checks a 16-bit CRC over the meaningful bytes. parseHistoryContent expands stored pairs into
 * interpolated values and timestamps them into dataList. The later methods read mLen and
 * bytesContent, so parseHistoryLen and the appends must come first.
 */
package com.valbenia.engbird.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 历史数据相关信息
 */
public class DeviceStructHistoryData extends DeviceStructData{
    public long receiveContentFrameTotal; // 历史数据当前接收到的包数量
    public long waitingContentFrameTotal; // 历史数据，包数量总共
    public byte[] bytesHeader;
    public byte[] bytesContent; //所有数据合并到这里
    public byte[] bytesContentCRC;
    /**
     * Count of values after expansion: every 10 are stored as one pair of endpoints, and the
     * remaining mLen % 10 are stored as single values.
     */
    public int mLen;// 来自历史头数据
    public ArrayList<Integer> numberList;
    public ArrayList<Map<String, Object>> dataList;
    public String callWhat; //最后一次请求的是头还是数据 还是CRC


    /**
     * Needs at least 4 header bytes, read little-endian. For example, mLen 40 gives tail 0,
     * pairValueCount 8 and one frame, while mLen 41 adds a frame for its single tail value, making
     * 2. A negative mLen is not rejected here; the parse methods check for it.
     */
    public void parseHistoryLen(byte [] bytes) {
        this.bytesHeader = bytes;
        this.mLen = (bytes[3] << 24) & 0xff000000;
        this.mLen = this.mLen | ((bytes[2] << 16) & 0x00ff0000);
        this.mLen = this.mLen | ((bytes[1] << 8) &  0x0000ff00);
        this.mLen = this.mLen | (bytes[0] & 0x000000ff);

        int tailCount = this.mLen % 10;
        int pairValueCount = (this.mLen - tailCount) / 5; // 去掉除以10的余数后，再除以5
        if (tailCount == 0) { // mLen 整除10
            this.waitingContentFrameTotal = (int) Math.ceil(pairValueCount/10f);
        } else {// 有余数，多一帧
            this.waitingContentFrameTotal = (int) Math.ceil(pairValueCount/10f) + 1;
        }
        // Only the counter is reset; bytesContent is left as it is, and appendByteContent keeps
        // extending it.
        this.receiveContentFrameTotal = 0;
    }

    /* 将传过来的数据合并 */
    public void appendByteContent(byte[] bytesContentPiece) {
        if (this.bytesContent == null) {// 第一次赋值
            this.bytesContent = bytesContentPiece;
        }else {
            byte[] temp = new byte[this.bytesContent.length + bytesContentPiece.length]; // temp 做缓存
            System.arraycopy(this.bytesContent, 0, temp, 0, this.bytesContent.length);
            System.arraycopy(bytesContentPiece, 0, temp, this.bytesContent.length, bytesContentPiece.length);
            this.bytesContent = temp;
        }
    }

    /* 设置CRC 并在接收完成后进行校验 */
    public boolean parseContentCRCbytesAndRunCRC(byte[] bytesCRC) {
        this.bytesContentCRC = bytesCRC;
        if (this.mLen < 0 || bytesContent == null || bytesCRC == null || bytesCRC.length < 2) {
            return false;
        }
        int tailCount = this.mLen % 10;
        int pairValueCount = (this.mLen - tailCount) / 5;
        int v2_conteng_buffer_start = (int) Math.ceil(pairValueCount/10f)*20;
        int v2_conteng_buffer_two_len = (pairValueCount * 2) ;
        int v2_conteng_buffer_three_len =  (tailCount * 2) + v2_conteng_buffer_start;
        // Content must reach the end of the tail values, and at least the start of the tail block
        // even when the tail is 0.
        if (v2_conteng_buffer_two_len > bytesContent.length || v2_conteng_buffer_three_len > bytesContent.length) {
            return false;
        }
        byte[] bs = null;
        // The CRC covers only the pair bytes followed by the tail bytes, not the rest of the last
        // pair block. For example, mLen 40 gives 16 pair bytes, no tail, and bytes 16-19 left out.
        bs = new byte[v2_conteng_buffer_two_len + (v2_conteng_buffer_three_len - v2_conteng_buffer_start)];
        for (int p =0; p < v2_conteng_buffer_two_len; p++) {
            bs[p] = bytesContent[p];
        }
        for (int p =0; p < (v2_conteng_buffer_three_len - v2_conteng_buffer_start); p++) {
            bs[p + v2_conteng_buffer_two_len] = bytesContent[p + v2_conteng_buffer_start];
        }
        // The CRC arrives low byte first and is compared as an unsigned 16-bit value; mLen 0
        // yields an empty input, whose CRC is 0xFFFF.
        int low = bytesCRC[0] & 0xff;
        int high = (bytesCRC[1] << 8) & 0xff00;
        int check = low | high;
        int crc = crc16l(bs, bs.length);
        return crc == check ? true: false;
    }


    /**
     * End value of the previous interpolated segment; null marks the first pair, and it is reset
     * at the start of each parseHistoryContent.
     */
    private Integer lerpPrevValue;
    /*解析数据，获取解析的数据存放在numberList和dataList中
     * 前后两个值用于生成线性插值数据
     * @param startTime 结束时间   毫秒为单位
     * @param deviceConfig 设备设置信息
     */
    public void parseHistoryContent(long startTime, DeviceStructCfgData deviceConfig) {
        int interval = deviceConfig.interval;
        if (this.mLen < 0 || bytesContent == null) {
            return;
        }
        int tailCount = this.mLen % 10;  // 总长度除以10的余数
        int pairValueCount = (this.mLen - tailCount) / 5;
        // e.g. mLen 125: tailCount 5, pairValueCount 24, pair region bytes 0-47, tail bytes 60-69.
        int v2_conteng_buffer_start = ((int) Math.ceil(pairValueCount/10f))*20; // 尾部数据区域起点
        int v2_conteng_buffer_two_len = (pairValueCount * 2) ;  // 插值部分的字节长度
        int v2_conteng_buffer_three_len =  (tailCount * 2) + v2_conteng_buffer_start;
        if (v2_conteng_buffer_two_len > bytesContent.length || v2_conteng_buffer_three_len > bytesContent.length) {
            return;
        }
        lerpPrevValue = null;
        ArrayList<Integer> numberList = new ArrayList<Integer>();  // start decode byte arrays to int;

        int point = 0;
        // 解析成对的数据并插值
        int maxPoint = v2_conteng_buffer_two_len; // 插值部分的结束点
        // pairValueCount is always even for mLen >= 0, so two_len is a multiple of 4 and each step
        // reads one whole pair; the guard below would exit without setting either list.
        for (point = 0; point < maxPoint; point += 4) {
            if ((point +3) >= maxPoint) {
                return;
            }
            int forePoint = 0;
            int backPoint = 0;

            int foreEnd = 0;
            int backEnd = 0;

            forePoint = bytesContent[point] & 0xff;
            forePoint = forePoint | ((bytesContent[point+1] << 8) & 0xff00);
            foreEnd = bytesContent[point+2] & 0xff;
            foreEnd = foreEnd | ((bytesContent[point+3] << 8) & 0xff00);
            // Sign extension of the 16-bit value: bytes 0x18, 0xFC become 0xFC18, which is -1000
            // and later the value -10.0.
            if ((bytesContent[point+1] & 0x80) > 0) { // convert to negative
                forePoint = bytesContent[point] & 0xff;
                forePoint = forePoint |  0xffff0000;
                forePoint = forePoint | ((bytesContent[point+1] << 8) & 0xff00);
            }
            if ((bytesContent[point+3] & 0x80) > 0) { // convert to negative
                foreEnd = bytesContent[point+2] & 0xff;
                foreEnd = foreEnd | 0xffff0000;
                foreEnd = foreEnd | ((bytesContent[point+3] << 8) & 0xff00);
            }
            // Each pair becomes 10 values, both ends plus 8 between, so mLen/10 pairs and the tail
            // values give mLen values.
            int[] lerpValue = Lerp(forePoint, foreEnd, 8);
            for (int j = 0; j < lerpValue.length; j++) {
                numberList.add(lerpValue[j]);
            }
        }
        // 解析尾部的单个数据
        for (point = 0; point < (v2_conteng_buffer_three_len - v2_conteng_buffer_start); point += 2) {
            int forePoint = 0;
            forePoint = bytesContent[v2_conteng_buffer_start+point] & 0xff;
            forePoint = forePoint | ((bytesContent[v2_conteng_buffer_start+point+1] << 8) & 0xff00);
            if ((bytesContent[v2_conteng_buffer_start+point+1] & 0x80) > 0) { // convert to negative
                forePoint = bytesContent[v2_conteng_buffer_start+point] & 0xff;
                forePoint = forePoint |  0xffff0000;
                forePoint = forePoint | ((bytesContent[v2_conteng_buffer_start+point+1] << 8) & 0xff00);
            }
            numberList.add(forePoint);
        }
        this.numberList = numberList;
        ArrayList<Map<String, Object>> arrayList = new ArrayList<Map<String, Object>>();
        for (int i = 0, len = numberList.size(); i < len; i = i +1) {
            Map<String, Object> map = new HashMap<String, Object>();
            float temp = ((long)numberList.get(i)) / 100f;
            // 测量时间(秒）=  结束时间(秒）- （总记录次数-1-当前次数）* 间隔
            long dateTime = (startTime/1000l - (len - 1l - i) * ((long)interval)) ;
            map.put("dateline", dateTime);
            map.put("value", temp);
            arrayList.add(map);
        }
        this.dataList = arrayList;
    }

    /* 线性插值 */
    private int[] Lerp(int a, int b, int num) {
        int v1, v2;
        if (lerpPrevValue != null) {  // 非首次调用
            float center = ((float)a+b)/2;
            v1 = a >= b ? a:b;
            v2 = a >= b ? b:a;
            if (!(center < lerpPrevValue)) {  // swap v1 v2 .
                int v3 = v1;
                v1 = v2;
                v2 = v3;
            }
        } else {
            v1 = a;
            v2 = b;
        }
        lerpPrevValue = v2;
        int[] b_array = new int[num+2];
        int s = v2 - v1;
        if (s == 0) {
            b_array[0] = v1;
            for (int i = 1; i < (num+1); i++) {
                b_array[i] = v1;
            }
            b_array[num+1] = v2;
            return b_array;
        }
        b_array[0] = v1;
        for (int i = 1; i < (num+1); i++) {
            // Integer division truncates: 0 to 10 with num 8 gives 1, 2, ... 8, then 10. Inputs
            // are 16-bit, so s*i stays within int range.
            b_array[i] = v1 + s * i / (num+1);
        }
        b_array[num+1] = v2;
        return b_array;
    }
}
