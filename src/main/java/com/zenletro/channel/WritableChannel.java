/*
 * A channel that sends a byte array to its device through write.
 */
package com.zenletro.channel;

/**
 * 可写的通道
 */
public interface WritableChannel {

    void write(byte[] datas);
}
