/*
 * Two distinct int event codes for the channel, one for starting ECG and one for stopping it.
 */
package com.zenletro.protocol;

/**
 * 通道事件码
 */
public class CommandCode {
    public static final int ECG_START = 1;
    public static final int ECG_STOP = 2;
}
