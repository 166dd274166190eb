/*
 * Base for ECG device scenarios. It starts a measurement by initializing the shared EcgAlgorithm
 * and its record, then forwards each incoming data packet to the subclass's ecgDataHandle.
 * Subclasses supply that processing and measureStop. They reach the same processor through
 * getProcessor, which returns null before measureStart.
 */
package com.zenletro.scenario;

import com.zenletro.SdkApp;
import com.zenletro.bluetooth.action.ECGDataProcessAction;
import com.zenletro.bluetooth.action.ECGResultAction;
import com.zenletro.device.ECGDevice;
import com.zenletro.model.EcgDataTransmitted;
import com.zenletro.protocol.EcgAlgorithm;

public abstract class ECGDeviceUseScenario implements DeviceUseScenario {

    // 设备对象
    final protected ECGDevice mDevice;

    protected EcgAlgorithm mProcessor;

    public ECGDeviceUseScenario(ECGDevice device){
        mDevice = device;
    }


    @Override
    public void measureStart() {
        // Every scenario gets the same singleton, so all of them share one recording state.
        mProcessor = EcgAlgorithm.getInstance(SdkApp.getContext());
        // Init must come first, because the record setup reads the start time and path it sets.
        mProcessor.ecgAlgorithmInit();
        mProcessor.ecgMeasureXmlInit();
    }

    @Override
    public abstract ECGResultAction measureStop();

    @Override
    public void destroy() { }

    @Override
    public ECGDataProcessAction dataHandle(EcgDataTransmitted data){
        return ecgDataHandle(data);
    }

    /**
     * 不同的通讯/采集过程，需要根据自己的实际生产环境构建
     * @param data
     * @return 最后计算结果
     */
    protected abstract ECGDataProcessAction ecgDataHandle(EcgDataTransmitted data);

    /**
     * 需要对外提供 {@link EcgAlgorithm}，原因在于当前测量的数据的读取
     */
    public EcgAlgorithm getProcessor() {
       return mProcessor;
    }

}
