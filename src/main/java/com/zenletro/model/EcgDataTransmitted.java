/*
 * Wraps one received raw packet; the constructor keeps the caller's array, and getData returns
 * that same array without copying it.
 */
package com.zenletro.model;

/**
 * 数据通道收到的一包原始数据
 */
public class EcgDataTransmitted {

    private final byte[] data;

    public EcgDataTransmitted(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
