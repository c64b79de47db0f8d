/*
 * Base class for device payload parsers: subclasses keep the raw array in bytes and decode fields
 * with these little-endian helpers, each of which reads from fromIndex onward and throws if the
 * array is too short.
 */
package com.valbenia.engbird.bean;

/**
 * 设备结构体数据
 */

public class DeviceStructData {
    public byte[] bytes;
    public DeviceStructData() {
    }

    // 将字节传数组从位置fromIndex开始，转为short 低字节在前
    public short convertBytesToShortBySmallEnd(byte[] bs, int fromIndex) {
        int r = 0;
        // The mask drops sign extension from the shift; for example {0x34, 0x12} gives 0x1234, and
        // {0xFF, 0xFF} gives -1 after the short cast.
        r = (bs[fromIndex + 1] << 8) & 0xff00;
        r = r | (bs[fromIndex + 0] & 0x00ff);
        return (short) r;
    }

    // 将字节传数组从位置fromIndex开始，转为int 低字节在前
    public int convertBytesToIntBySmallEnd(byte[] bs, int fromIndex) {
        int r = 0;
        r = (bs[fromIndex + 3] << 24) & 0xff000000;
        r = r | ((bs[fromIndex + 2] << 16) & 0x00ff0000);
        r = r | ((bs[fromIndex + 1] << 8) &  0x0000ff00);
        r = r | (bs[fromIndex + 0] & 0x000000ff);
        return r;
    }

    /**
     * Keeps only the low 16 bits of r, low byte first.
     */
    public byte[] convertShortToBytesBySmallEnd(int r) {
        byte[] bs = new byte[2];
        bs[0] = (byte) (r & 0xff);
        bs[1] = (byte) ((r >> 8) & 0xff);
        return bs;
    }

    public byte[] convertIntToBytesBySmallEnd(int r) {
        byte[] bs = new byte[4];
        bs[0] = (byte) (r & 0xff);
        bs[1] = (byte) ((r >> 8) & 0xff);
        bs[2] = (byte) ((r >> 16) & 0xff);
        bs[3] = (byte) ((r >> 24) & 0xff);
        return bs;
    }

    // crc-16/modbus 校验算法
    public int crc16l(byte data[], int len)
    {
        // CRC-16/MODBUS: starts at 0xFFFF and uses the reflected polynomial 0xA001, low bit first;
        // len 0 returns 0xFFFF, and len must not exceed data.length.
        int crc16=0xffff;
        int odd=0;
        for (int i=0;i<len;i++) {
            crc16 = crc16 ^ (data[i]&0xff);
            for (int j=0;j<8;j++)
            {
                odd=crc16&0x01;
                crc16=crc16>>1;
                if (odd == 1)
                    crc16=crc16^0xa001;
            }
        }
        return crc16&0xffff;
    }
}
