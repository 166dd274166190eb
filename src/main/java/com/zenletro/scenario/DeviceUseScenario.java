/*
 * Contract for one measuring mode: start, stop with a result action, release, and turn each
 * received packet into a processing action.
 */
package com.zenletro.scenario;

import com.zenletro.bluetooth.action.ECGDataProcessAction;
import com.zenletro.bluetooth.action.ECGResultAction;
import com.zenletro.model.EcgDataTransmitted;

/**
 * 设备的使用场景：开始、结束测量，处理数据
 */
public interface DeviceUseScenario {

    void measureStart();

    ECGResultAction measureStop();

    void destroy();

    ECGDataProcessAction dataHandle(EcgDataTransmitted data);
}
