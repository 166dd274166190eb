/*
 * Turns an int into four little-endian bytes: 0x12345678 gives 78 56 34 12, and -1 gives four 0xff
 * bytes because each shift is masked.
 */
package com.zenletro.utils;

/**
 * 字节转换工具
 */
public class ByteUtil {

    /**
     * int 转 4 字节，小端（低字节在前）
     */
    public static byte[] toLH(int n) {
        byte[] b = new byte[4];
        b[0] = (byte) (n & 0xff);
        b[1] = (byte) (n >> 8 & 0xff);
        b[2] = (byte) (n >> 16 & 0xff);
        b[3] = (byte) (n >> 24 & 0xff);
        return b;
    }
}
