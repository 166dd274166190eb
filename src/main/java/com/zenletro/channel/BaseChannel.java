/*
 * Base for a GATT channel bound to one characteristic. The constructor keeps the gatt, service and
 * characteristic, setHandle attaches the ChannelHandle that subclasses report to, and enableNotify
 * subscribes to notifications. Subclasses supply readOnce and doProcess, which receives incoming
 * characteristic values; close does nothing unless overridden.
 */
package com.zenletro.channel;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * 一个特征值对应一个通道
 */
public abstract class BaseChannel {
    // Client Characteristic Configuration descriptor
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected BluetoothGatt mGatt;
    protected BluetoothGattService mService;
    protected BluetoothGattCharacteristic mCharacteristic;
    protected ChannelHandle mHandle;

    public BaseChannel(BluetoothGatt gatt, BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
        mGatt = gatt;
        mService = service;
        mCharacteristic = characteristic;
    }

    public void setHandle(ChannelHandle handle) {
        mHandle = handle;
    }

    /**
     * 打开特征值的通知
     */
    public void enableNotify() {
        // The local flag alone does not make the peripheral send notifications; the CCCD write
        // below does that, and it is skipped when the characteristic has no such descriptor.
        mGatt.setCharacteristicNotification(mCharacteristic, true);
        BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(CCCD);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);
        }
    }

    public abstract void readOnce();

    public abstract void doProcess(BluetoothGattCharacteristic characteristic);

    public void close() {
    }
}
