/*
 * Sends command bytes to a Bluetooth LE characteristic in chunks of at most 20 bytes, with only
 * one write outstanding at a time, and turns values read back from it into a device-status flag.
 * write splits the payload and passes each chunk to send. send either starts a GATT write or,
 * while mWriting is set, queues the chunk. onWrite clears the flag and sends the next queued
 * chunk, so it must be called after each completed write or the queue stalls. doProcess scans
 * received bytes for the pair 0x23 0x01 and reports the result through mHandle.
 */
package com.zenletro.channel;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.util.Log;

import com.zenletro.protocol.CommandCode;

import java.util.LinkedList;

public class CommandChannel extends BaseChannel implements WritableChannel {
    // The stack takes one write at a time: the chunks after it wait here for onWrite.
    private final LinkedList<byte[]> mPending = new LinkedList<>();
    /**
     * True from the moment a write starts until onWrite; read and written together with mPending
     * under the instance lock.
     */
    private boolean mWriting;

    public CommandChannel(BluetoothGatt gatt, BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
        super(gatt, service, characteristic);
        // Issued from the constructor, so the read starts as soon as the channel exists.
        enableNotify();
    }

    @Override
    public void enableNotify() {
        mGatt.readCharacteristic(mCharacteristic);
    }

    @Override
    public void readOnce() {

    }

    @Override
    public void doProcess(BluetoothGattCharacteristic characteristic) {
        byte[] datas = characteristic.getValue();
        boolean devStatus = false;
        // Stops at length - 1 so datas[i + 1] stays in bounds; an empty or one-byte value leaves
        // devStatus false. Example: {0x10, 0x23, 0x01} matches at i = 1.
        for (int i = 0; i < datas.length - 1; i++) {
            if ((datas[i] & 0xff) == 0x23 && (datas[i + 1] & 0xff) == 0x01) {
                devStatus = true;
                break;
            }
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("device_status", devStatus);
        Log.e("CommandChannel", "status-->" + devStatus);
        if (mHandle != null) {
            // Both events carry the same bundle.
            mHandle.event(CommandCode.ECG_START, bundle);
            mHandle.event(CommandCode.ECG_STOP, bundle);
        }

    }

    @Override
    public void write(byte[] datas) {
        // Split into 20-byte packets, then send the remainder
        int count = datas.length / 20;
        for (int i = 0; i < count; i++) {
            byte[] d = new byte[20];
            System.arraycopy(datas, i * 20, d, 0, 20);
            send(d);
        }
        if (datas.length > (count * 20)) {
            byte[] d = new byte[datas.length % 20];
            System.arraycopy(datas, (count * 20), d, 0, d.length);
            send(d);
        }
    }

    private synchronized void send(byte[] d) {
        if (mWriting) {
            mPending.addLast(d);
            return;
        }
        mWriting = true;
        mCharacteristic.setValue(d);
        // A refused write clears the flag so later sends can start; the refused chunk is not
        // queued again.
        if (!mGatt.writeCharacteristic(mCharacteristic)) {
            mWriting = false;
        }
    }

    /**
     * The stack has answered the last write, so the next waiting chunk goes out.
     */
    public synchronized void onWrite() {
        mWriting = false;
        if (!mPending.isEmpty()) {
            // send re-enters this object's lock, which Java allows, and sets mWriting again.
            send(mPending.removeFirst());
        }
    }
}
