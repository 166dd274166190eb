/*
 * When run, saves the measurement with ecgMeasureXmlSave and then passes the algorithm's ECGData
 * and the boolean save result, as kept, to ECGDevice.onMeasureSaved.
 */
package com.zenletro.bluetooth.action;

import com.zenletro.device.ECGDevice;
import com.zenletro.protocol.EcgAlgorithm;

/**
 * 测量结束：保存记录，并把记录和是否保留交给设备
 */
public class ECGResultAction extends Action {

    private final ECGDevice mDevice;
    private final EcgAlgorithm mProcessor;

    public ECGResultAction(ECGDevice device, EcgAlgorithm processor) {
        super(0L);
        mDevice = device;
        mProcessor = processor;
    }

    @Override
    protected void perform() {
        boolean kept = mProcessor.ecgMeasureXmlSave();
        mDevice.onMeasureSaved(mProcessor.getEcgdata(), kept);
    }
}
