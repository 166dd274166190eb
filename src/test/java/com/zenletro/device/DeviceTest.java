package com.zenletro.device;

import static com.example.hp.xinmimagicmed.AppStart.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;

import com.example.hp.xinmimagicmed.AppStart;
import com.example.hp.xinmimagicmed.device.DeviceManager;
import com.zenletro.channel.ChannelHandle;
import com.zenletro.channel.CommandChannel;
import com.zenletro.channel.DataChannel;
import com.zenletro.mgclib.MgcMeasure;
import com.zenletro.model.ECGData;
import com.zenletro.utils.sp_manager;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<>();
    private BluetoothDevice patch;

    private final ChannelHandle recorder = new ChannelHandle() {
        @Override
        public void event(int code, Bundle bundle) {
            got.add(code + ":" + bundle.getBoolean("device_status"));
        }

        @Override
        public void onDataChange(byte[] datas, int length) {
            got.add(hex(datas));
        }
    };

    @Before
    public void setUp() throws Exception {
        AppStart.resetApp();
        patch = AppStart.pairPatch();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void connectsMeasuresAndSaves() throws Exception {
        ECGDevice device = DeviceManager.getInstance().connectPairedDevice(app);
        final List<Boolean> saved = new ArrayList<>();
        device.setListener(new ECGDevice.OnECGListener() {
            @Override
            public void onECGBlock(int heartRate, double[] outData) {
            }

            @Override
            public void onMeasureSaved(ECGData data, boolean kept) {
                saved.add(kept);
            }
        });
        BluetoothGattCharacteristic data = AppStart.connect(patch, 0x00);
        BluetoothGatt gatt = shadowOf(patch).getBluetoothGatts().get(0);
        assertEquals(AppStart.PATCH_MAC, sp_manager.getDeviceMAC(app));
        assertNull(DeviceManager.getInstance().getHaveMeasuringDevice());
        Thread.sleep(300);

        assertTrue(device.startMeasure());
        assertEquals("23 01 00 00 00 00 00 00 00 00 00 00", hex(shadowOf(gatt).getLatestWrittenBytes()));
        assertSame(device, DeviceManager.getInstance().getHaveMeasuringDevice());
        List<byte[]> packets = AppStart.packets(new int[]{75, 110}, new int[]{40, 30});
        AppStart.send(gatt, data, packets.subList(0, 300));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, new byte[56]);   // not a data packet
        AppStart.send(gatt, data, packets.subList(300, packets.size()));
        assertEquals(110, device.getHeartRate(), 3);
        assertEquals(70 * 250, MgcMeasure.getInstance().getCurSmpCounts());

        device.stopMeasure();
        assertEquals("23 00", hex(shadowOf(gatt).getLatestWrittenBytes()));
        assertEquals(List.of(true), saved);
        assertNull(DeviceManager.getInstance().getHaveMeasuringDevice());
    }

    @Test
    public void statusByteRules() {
        ECGDevice device = DeviceManager.getInstance().connectPairedDevice(app);
        AppStart.connect(patch, 0x01);
        assertTrue(device.isMeasuring());   // the status read at connect reaches the device
        BluetoothGatt gatt = shadowOf(patch).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic command = gatt.getService(ECGDevice.SERVICE_UUID).getCharacteristic(ECGDevice.COMMAND_UUID);
        CommandChannel channel = new CommandChannel(gatt, command.getService(), command);
        channel.setHandle(recorder);
        for (byte[] value : new byte[][]{{0x00, 0x00}, {0x23, 0x00}, {0x10, 0x23, 0x01}, {0x23}, {}, {0x01, 0x23}}) {
            command.setValue(value);
            channel.doProcess(command);
        }
        assertEquals(List.of("1:false", "2:false", "1:false", "2:false", "1:true", "2:true", "1:false", "2:false",
                "1:false", "2:false", "1:false", "2:false"), got);
    }

    @Test
    public void commandsGoOutIn20BytePieces() {
        DeviceManager.getInstance().connectPairedDevice(app);
        AppStart.connect(patch, 0x00);
        BluetoothGatt gatt = shadowOf(patch).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic command = gatt.getService(ECGDevice.SERVICE_UUID).getCharacteristic(ECGDevice.COMMAND_UUID);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                got.add(String.valueOf(c.getValue().length));
            }
        });
        CommandChannel channel = new CommandChannel(gatt, command.getService(), command);
        channel.write(new byte[45]);
        assertEquals(List.of("20"), got);   // the next piece waits for the stack's answer
        channel.onWrite();
        channel.onWrite();
        assertEquals(List.of("20", "20", "5"), got);
    }

    @Test
    public void dataIsHandedOnOnlyWhileTheChannelRuns() throws Exception {
        List<Runnable> held = new ArrayList<>();
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> Schedulers.from(held::add));
        DeviceManager.getInstance().connectPairedDevice(app);
        BluetoothGattCharacteristic data = AppStart.connect(patch, 0x00);
        BluetoothGatt gatt = shadowOf(patch).getBluetoothGatts().get(0);
        DataChannel channel = new DataChannel(gatt, data.getService(), data);
        channel.setHandle(recorder);
        send(channel, data, 1);   // before the channel's thread runs
        Thread.sleep(100);
        new Thread(held.get(held.size() - 1)).start();
        Thread.sleep(200);
        send(channel, data, 2);
        send(channel, data, 3);
        Thread.sleep(200);
        channel.close();
        send(channel, data, 4);
        Thread.sleep(200);
        assertEquals(List.of("02", "03"), got);
        assertFalse(got.contains("04"));
    }

    private static void send(DataChannel channel, BluetoothGattCharacteristic data, int value) {
        data.setValue(new byte[]{(byte) value});
        channel.doProcess(data);
    }
}
