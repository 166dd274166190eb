/*
 * Process-wide holder of at most one ECGDevice, which it creates and connects on the first request
 * and reuses afterwards.
 */
package com.example.hp.xinmimagicmed.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zenletro.device.ECGDevice;
import com.zenletro.utils.Utils;
import com.zenletro.utils.sp_manager;

import java.util.Set;

/**
 * 管理已配对的心电贴
 */
public class DeviceManager {

    /**
     * Created lazily in the synchronized getInstance, so concurrent first calls share one
     * instance.
     */
    private static DeviceManager mInstance;
    private ECGDevice mDevice;

    public static synchronized DeviceManager getInstance() {
        if (mInstance == null) {
            mInstance = new DeviceManager();
        }
        return mInstance;
    }

    /**
     * 连接已配对的心电贴：优先上次连接的MAC，否则第一个配对设备。没有配对设备时返回null
     */
    public ECGDevice connectPairedDevice(Context context) {
        // Once a device exists it is returned as is, even if its connection has dropped; devices
        // bonded later are not considered.
        if (mDevice != null) {
            return mDevice;
        }
        Set<BluetoothDevice> bonded = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        if (bonded.isEmpty()) {
            return null;
        }
        // Defaults to the first bonded device; the loop switches to the saved MAC when that device
        // is still bonded.
        BluetoothDevice target = bonded.iterator().next();
        String mac = sp_manager.getDeviceMAC(context);
        for (BluetoothDevice device : bonded) {
            if (device.getAddress().equals(mac)) {
                target = device;
            }
        }
        // Saves the chosen address so that the next process start prefers the same device.
        Utils.setStringSharedPreference(context, sp_manager.KEY_DEVICE_MAC, target.getAddress());
        mDevice = new ECGDevice(target);
        // The application context is used so the connection does not hold the calling activity.
        mDevice.connect(context.getApplicationContext());
        return mDevice;
    }

    /**
     * 正在测量的设备，没有则返回null
     */
    public ECGDevice getHaveMeasuringDevice() {
        if (mDevice != null && mDevice.isMeasuring()) {
            return mDevice;
        }
        return null;
    }
}
