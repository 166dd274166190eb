package com.zenletro.model;

/**
 * 数据通道收到的一包原始数据及其长度
 */
public class EcgDataTransmitted {

    private final byte[] data;
    private final int length;

    public EcgDataTransmitted(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }
}
