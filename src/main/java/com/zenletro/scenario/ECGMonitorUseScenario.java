/*
 * Online-monitor mode: each packet is parsed into an ECG block and pushed to the processor
 * inherited from the base scenario, which yields a heart rate and the processor's output pointer.
 * Stopping only wraps the device and processor in a result action.
 */
package com.zenletro.scenario;

import com.zenletro.bluetooth.action.ECGDataProcessAction;
import com.zenletro.bluetooth.action.ECGResultAction;
import com.zenletro.device.ECGDevice;
import com.zenletro.model.ECGBlock;
import com.zenletro.model.EcgDataTransmitted;
import com.zenletro.protocol.parser.MagitorMonitorDataParser;

/**
 * 在线监测：每包数据解析后送入算法，结束时保存
 */
public class ECGMonitorUseScenario extends ECGDeviceUseScenario {

    /**
     * Created with the scenario and kept for its whole life, so the parser's state carries from
     * one packet to the next.
     */
    private final MagitorMonitorDataParser mParser = new MagitorMonitorDataParser();

    public ECGMonitorUseScenario(ECGDevice device) {
        super(device);
    }

    @Override
    public ECGResultAction measureStop() {
        return new ECGResultAction(mDevice, mProcessor);
    }

    /**
     * 解析器复用同一个ECGBlock，所以必须按顺序逐包处理
     */
    @Override
    protected ECGDataProcessAction ecgDataHandle(EcgDataTransmitted data) {
        // Packets that arrive before a processor exists, or while its algorithm is off, are
        // dropped with null rather than queued.
        if (mProcessor == null || !mProcessor.getAlgorithmStatus()) {
            return null;
        }
        ECGBlock block = mParser.BlueDateParser(data.getData());
        // A null block from the parser also yields null, so callers get null from this method in
        // three separate cases.
        if (block == null) {
            return null;
        }
        int heartRate = mProcessor.pushDataToAglorithm(block);
        return new ECGDataProcessAction(mDevice, heartRate, mProcessor.getOutDataPtr());
    }
}
