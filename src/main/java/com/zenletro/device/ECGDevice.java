/*
 * Wraps one bonded BLE ECG patch. connect opens GATT, and service discovery builds a data channel
 * with notifications plus a command channel, both reporting back through the ChannelHandle
 * methods. Data values go straight to the data channel on the GATT callback thread. Each received
 * packet is turned by the scenario into an action that runs at once and ends in the listener's
 * onECGBlock. Command values are posted to the main looper before processing. The measuring flag
 * is changed by startMeasure and stopMeasure, by device events and by disconnects.
 */
package com.zenletro.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zenletro.bluetooth.action.ECGDataProcessAction;
import com.zenletro.bluetooth.action.ECGResultAction;
import com.zenletro.channel.ChannelHandle;
import com.zenletro.channel.CommandChannel;
import com.zenletro.channel.DataChannel;
import com.zenletro.model.ECGData;
import com.zenletro.model.EcgDataTransmitted;
import com.zenletro.protocol.CommandCreator;
import com.zenletro.scenario.ECGDeviceUseScenario;
import com.zenletro.scenario.ECGMonitorUseScenario;

import java.util.UUID;

/**
 * 心电贴设备：GATT连接，命令通道和数据通道，开始/结束测量
 */
public class ECGDevice implements ChannelHandle {
    /**
     * The service is looked up after discovery, and its two characteristics become the data and
     * command channels.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /**
     * 测量过程的回调：每包处理结果，保存结果
     */
    public interface OnECGListener {
        /**
         * heartRate is the latest positive rate seen since startMeasure, not necessarily this
         * block's own value.
         */
        void onECGBlock(int heartRate, double[] outData);

        /**
         * kept is the boolean returned by the record save.
         */
        void onMeasureSaved(ECGData data, boolean kept);
    }

    private final BluetoothDevice mBluetoothDevice;
    private final ECGDeviceUseScenario mScenario;
    /**
     * Bound to the main looper and used only to move command-characteristic values onto the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt mGatt;
    private CommandChannel mCommandChannel;
    private DataChannel mDataChannel;
    private OnECGListener mListener;
    /**
     * Volatile because GATT callbacks write these fields and other threads read them.
     */
    private volatile boolean mMeasuring;
    private volatile int mHeartRate;

    public ECGDevice(BluetoothDevice device) {
        mBluetoothDevice = device;
        mScenario = new ECGMonitorUseScenario(this);
    }

    public void connect(Context context) {
        // autoConnect is false, so this makes one direct connection attempt; results arrive in
        // mGattCallback.
        mGatt = mBluetoothDevice.connectGatt(context, false, mGattCallback);
    }

    public void setListener(OnECGListener listener) {
        mListener = listener;
    }

    public boolean isMeasuring() {
        return mMeasuring;
    }

    public int getHeartRate() {
        return mHeartRate;
    }

    /**
     * 命令通道还没建立（未连接）时返回false
     */
    public boolean startMeasure() {
        // The channels are created only in onServicesDiscovered, so this stays false until the
        // connection is up.
        if (mCommandChannel == null) {
            return false;
        }
        // Reset so that blocks report 0 until the first positive rate arrives.
        mHeartRate = 0;
        mScenario.measureStart();
        mCommandChannel.write(CommandCreator.createStartEcgMeasureCmd(0));
        mMeasuring = true;
        return true;
    }

    public void stopMeasure() {
        if (mCommandChannel != null) {
            mCommandChannel.write(CommandCreator.createStopEcgMeasureCmd());
        }
        mMeasuring = false;
        // measureStop returns an action that runs here on the caller's thread, so its work
        // finishes before stopMeasure returns; it runs even with no command channel.
        mScenario.measureStop().run();
    }

    public void close() {
        mMeasuring = false;
        if (mDataChannel != null) {
            mDataChannel.close();
        }
        if (mCommandChannel != null) {
            mCommandChannel.close();
        }
        if (mGatt != null) {
            mGatt.close();
        }
    }

    /**
     * The code is ignored. A bundle without device_status yields false from getBoolean, which ends
     * measuring.
     */
    @Override
    public void event(int code, Bundle bundle) {
        // 开始和结束事件带同一个状态
        mMeasuring = bundle.getBoolean("device_status");
    }

    @Override
    public void onDataChange(byte[] datas, int length) {
        // Each packet is wrapped and handed to the scenario; a null action means there is nothing
        // to report for it.
        ECGDataProcessAction action = mScenario.dataHandle(new EcgDataTransmitted(datas));
        if (action != null) {
            // Run directly, not scheduled, so the listener is called on the thread that delivered
            // the packet.
            action.run();
        }
    }

    public void onBlockProcessed(int heartRate, double[] outData) {
        // Zero or negative rates keep the previous value; blocks reporting 72 and then 0 both
        // reach the listener as 72.
        if (heartRate > 0) {
            mHeartRate = heartRate;
        }
        if (mListener != null) {
            mListener.onECGBlock(mHeartRate, outData);
        }
    }

    public void onMeasureSaved(ECGData data, boolean kept) {
        if (mListener != null) {
            mListener.onMeasureSaved(data, kept);
        }
    }

    /**
     * 数据通道直接入队；命令通道的状态在主线程处理，和写命令在同一线程
     */
    private void onCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        if (DATA_UUID.equals(characteristic.getUuid())) {
            // doProcess reads from the characteristic, and the newer callbacks deliver the value
            // separately, so it is copied onto the characteristic first.
            characteristic.setValue(value);
            if (mDataChannel != null) {
                mDataChannel.doProcess(characteristic);
            }
        } else if (COMMAND_UUID.equals(characteristic.getUuid())) {
            // Posted to the main thread, with the value set inside the runnable just before
            // processing.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCommandChannel != null) {
                        characteristic.setValue(value);
                        mCommandChannel.doProcess(characteristic);
                    }
                }
            });
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The channels are built only after discovery completes in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect clears the flag but keeps the channel objects, so startMeasure
                // still finds a command channel.
                mMeasuring = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // Only the data characteristic is subscribed; the command channel is created
            // afterwards without enabling notifications here.
            mDataChannel = new DataChannel(gatt, service, service.getCharacteristic(DATA_UUID));
            mDataChannel.setHandle(ECGDevice.this);
            mDataChannel.enableNotify();
            mCommandChannel = new CommandChannel(gatt, service, service.getCharacteristic(COMMAND_UUID));
            mCommandChannel.setHandle(ECGDevice.this);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The older callback form carries the value on the characteristic, and the newer one
            // passes it in; both end in onCharacteristic.
            onCharacteristic(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            onCharacteristic(characteristic, value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Write completions are forwarded only for the command characteristic.
            if (mCommandChannel != null && COMMAND_UUID.equals(characteristic.getUuid())) {
                mCommandChannel.onWrite();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristic(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            onCharacteristic(characteristic, value);
        }
    };
}
