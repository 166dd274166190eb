/*
 * Takes values from the data characteristic and hands them to mHandle on a separate thread.
 * doProcess pushes each value into ProcessData's LockLinkedList. ProcessData is started on a new
 * RxJava thread by the constructor; it polls that list, passes each buffer to
 * mHandle.onDataChange, and sleeps 50 ms whenever the list is empty. The GATT callback thread and
 * the worker share mRunner. While it is false, addBuffer throws data away, and close sets it false
 * to end the loop and empty the list.
 */
package com.zenletro.channel;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.PowerManager;
import android.util.Log;

import com.zenletro.bluetooth.action.Action;
import com.zenletro.dispatch.DispatchUtils;
import com.zenletro.utils.LockLinkedList;

import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

public class DataChannel extends BaseChannel implements WritableChannel {
    private final ProcessData mProcessData = new ProcessData();

    public DataChannel(BluetoothGatt gatt, BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
        super(gatt, service, characteristic);
        DispatchUtils.performAsnycAction(mProcessData, Schedulers.newThread());
    }

    @Override
    public void doProcess(BluetoothGattCharacteristic characteristic) {
        this.mProcessData.addBuffer(characteristic.getValue());
        Log.e("DataChannel", "data-->" + ((characteristic.getValue() != null) ? -1 : 1));
    }

    @Override
    public void close() {
        this.mProcessData.mRunner = false;
        this.mProcessData.clear();
    }

    @Override
    public void readOnce() {

    }

    @Override
    public void write(byte[] datas) {

    }

    private final class ProcessData extends Action//进程
    {

        private int mCheckCount;
        private long mCheckTime;
        private LockLinkedList<byte[]> mDatas = new LockLinkedList<byte[]>(100, 0L);
        private boolean mRunner;
        private PowerManager.WakeLock mWakeLock;
        private long mWakeUpTime;

        public ProcessData() {
            super(0L);
        }

        public void addBuffer(byte[] bytes) {
            // Without a gatt, clear stops the runner, so the value below is discarded.
            if (mGatt == null) {
                clear();
            }
            if (this.mRunner)//关闭的时候直接释放
                this.mDatas.addObject(bytes);
            else
                this.mDatas.clear();
        }

        void check() throws IOException {//检查
        }

        void clear() {
            mRunner = false;
            this.mDatas.clear();
        }

        @Override
        protected void perform() {
            // mRunner only turns true once the worker reaches perform; values that arrive before
            // that are dropped by addBuffer.
            mRunner = true;
            mCheckTime = System.currentTimeMillis();
            mWakeUpTime = System.currentTimeMillis();

            while (mRunner) {
                try {
                    byte[] bytes = mDatas.getObject();
                    if (bytes != null) {
                        mCheckCount = 0;
                        mWakeUpTime = System.currentTimeMillis();
                        mCheckTime = System.currentTimeMillis();
                        mHandle.onDataChange(bytes, bytes.length);
                    } else {
                        // An empty list makes the loop poll every 50 ms instead of spinning.
                        Thread.sleep(50);
                        check();
                    }
                } catch (Exception e) {
                    // Any exception, including one thrown by the handler, ends the loop for good;
                    // nothing here restarts the worker.
                    mRunner = false;
                    e.printStackTrace();
                }
            }
        }
    }
}
