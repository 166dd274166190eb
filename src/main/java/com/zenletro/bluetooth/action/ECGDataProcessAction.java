/*
 * Carries one block's heart rate and output samples and, when run, passes them to
 * ECGDevice.onBlockProcessed; the zero delay means no wait once it is scheduled.
 */
package com.zenletro.bluetooth.action;

import com.zenletro.device.ECGDevice;

/**
 * 一包数据经算法处理后的结果：心率和输出波形，交给设备
 */
public class ECGDataProcessAction extends Action {

    private final ECGDevice mDevice;
    private final int mHeartRate;
    private final double[] mOutData;

    public ECGDataProcessAction(ECGDevice device, int heartRate, double[] outData) {
        super(0L);
        mDevice = device;
        mHeartRate = heartRate;
        mOutData = outData;
    }

    @Override
    protected void perform() {
        mDevice.onBlockProcessed(mHeartRate, mOutData);
    }
}
