/*
 * End-to-end run of the app under Robolectric. A fake patch is bonded, the manifest's launcher
 * activity and the service it asks for are started, and the trace surface is created by hand. The
 * patch's GATT is then connected and packets are fed through the GATT callback while Start, Mark
 * and Stop are clicked. Screens, notification text, written commands and stored rows are printed
 * along the way, and if stopping opens the result screen each event is selected and the seek bar
 * moved. The static helpers carry ordering rules: pairPatch runs before the screen is built,
 * connect needs a GATT the app already opened, and send needs the algorithm singleton to exist.
 */
package com.example.hp.xinmimagicmed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.hp.xinmimagicmed.Activity.guide_page;
import com.example.hp.xinmimagicmed.Activity.measure_result;
import com.example.hp.xinmimagicmed.Service.DfthKeepForegroundService;
import com.zenletro.database.ECGSQLiteOperate;
import com.zenletro.device.ECGDevice;
import com.zenletro.model.ECGData;
import com.zenletro.protocol.EcgAlgorithm;
import com.zenletro.utils.sp_manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The start: runs the app in Robolectric as a phone would and plays the ECG patch (a paired
 * device, its status answer and its 57-byte packets). Packets come from the file named by
 * -Dpackets (one packet a line, hex), else 75 bpm for 40 s then 110 bpm for 30 s.
 * Run: mvn -B -q test -Dtest=AppStart [-Dpackets=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceShadow.class)
public class AppStart {
    /**
     * pairPatch registers the device under this address and connect reports the connection for the
     * same address, so both refer to one device.
     */
    public static final String PATCH_MAC = "C0:FF:EE:00:00:01";

    @Test
    public void run() throws Exception {
        // Robolectric's application for this test, built from the app's own manifest and
        // resources.
        Application app = RuntimeEnvironment.getApplication();
        BluetoothDevice patch = pairPatch();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the manifest's launch intent rather than written out, so
        // the run follows whatever activity the manifest names.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume so that its views exist
        // before they are looked up.
        ActivityController<? extends Activity> guide = Robolectric.buildActivity(launcher, launch).setup();
        // The service is built from the intent the app itself started, which the shadow recorded;
        // startCommand(0, 1) delivers it with no flags and start id 1.
        ServiceController<DfthKeepForegroundService> service = Robolectric.buildService(DfthKeepForegroundService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Activity screen = guide.get();
        print("launched", screen);
        // Because of the Config shadows, the trace view's shadow is CanvasSurfaceShadow, whose
        // fake holder and posted canvases the run inspects.
        CanvasSurfaceShadow trace = Shadow.extract(screen.findViewById(R.id.ecg_surface));
        // Each callback the view registered on the fake holder is called directly.
        for (SurfaceHolder.Callback callback : trace.getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(trace.getFakeSurfaceHolder());   // the surface is there: the trace's thread starts
        }
        System.out.println("notification: " + notificationText(service.get()));

        // The status 0x00 becomes the second byte of the command characteristic's value that the
        // app reads back.
        BluetoothGattCharacteristic data = connect(patch, 0x00);
        Thread.sleep(300);   // the data channel's thread starts

        // The built-in signal is 17500 samples, so it makes 350 packets of 50 samples each.
        List<byte[]> packets = System.getProperty("packets") != null
                ? readPackets(System.getProperty("packets")) : packets(new int[]{75, 110}, new int[]{40, 30});
        // After Start, getLatestWrittenBytes shows the last bytes the app wrote on this GATT.
        screen.findViewById(R.id.btn_start).performClick();
        BluetoothGatt gatt = shadowOf(patch).getBluetoothGatts().get(0);
        System.out.println("patch got command: " + hex(shadowOf(gatt).getLatestWrittenBytes()));
        // Half the packets go in before Mark and half after, so with the default 350 packets the
        // mark lands after 175 packets, 35 s in.
        send(gatt, data, packets.subList(0, packets.size() / 2));
        screen.findViewById(R.id.btn_mark).performClick();
        send(gatt, data, packets.subList(packets.size() / 2, packets.size()));
        Thread.sleep(5500);   // the service refreshes every 5 s
        print("measuring", screen);
        // Counts the canvases the trace posted through unlockCanvasAndPost.
        System.out.println("live trace: " + trace.posted.size() + " frames drawn");
        // The callbacks are told the surface is gone, mirroring the surfaceCreated calls above.
        for (SurfaceHolder.Callback callback : trace.getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(trace.getFakeSurfaceHolder());
        }
        System.out.println("notification: " + notificationText(service.get()));

        // The same button acts as Stop on its second click; idling then runs the main-looper work
        // that the stop posted.
        screen.findViewById(R.id.btn_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("patch got command: " + hex(shadowOf(gatt).getLatestWrittenBytes()));
        print("stopped", screen);
        // Rows are selected by the saved login phone, which is sp_manager's default when nothing
        // saved it.
        for (ECGData row : new ECGSQLiteOperate(app).selectById(sp_manager.getLoginPhone(app))) {
            System.out.println("tb_ecgdata: id='" + row.getECGDATA_id() + "' date=" + row.getECGDIAG_date()
                    + " time=" + row.getECGDATA_time() + "s mark=" + row.getECGDATA_mark() + " address=" + row.getECGDATA_address());
        }

        // A stop that opened no activity ends the run here; ScreensTest shows that a short record
        // is discarded this way.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next == null) {
            return;
        }
        // The result screen is built from the exact intent the stop issued, so its extras are what
        // the app passed.
        ActivityController<measure_result> result = Robolectric.buildActivity(measure_result.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        print("measure_result", result.get());
        Spinner chooser = result.get().findViewById(R.id.event_chooser);
        // Each event is selected in turn, and idling lets the work the selection posted run before
        // the screen is printed.
        for (int i = 0; i < chooser.getCount(); i++) {
            chooser.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            print("event " + chooser.getItemAtPosition(i), result.get());
        }
        // mSeekBar is a static field on measure_result, reached without the activity instance.
        measure_result.mSeekBar.setProgress(measure_result.mSeekBar.getMax() / 2);
        print("seek bar to the middle", result.get());
        // Destroying the service ends its refresh loop, as ScreensTest checks.
        service.destroy();
    }

    /** Robolectric gives each test a new application; the app's singletons start again. */
    public static void resetApp() throws Exception {
        // The field is named as a string, so renaming it in DeviceManager makes this throw
        // NoSuchFieldException.
        java.lang.reflect.Field manager = com.example.hp.xinmimagicmed.device.DeviceManager.class.getDeclaredField("mInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        // Clearing the static algorithm keeps an earlier test's counters and record out of the
        // next run.
        EcgAlgorithm.ecgAlgorithm = null;
    }

    /**
     * The adapter is enabled and the device placed in the bonded set before any screen is built; a
     * screen built without this finds no patch.
     */
    public static BluetoothDevice pairPatch() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice patch = adapter.getRemoteDevice(PATCH_MAC);
        shadowOf(adapter).setBondedDevices(Collections.singleton(patch));
        return patch;
    }

    /** Connects the app's GATT to the patch; status 0x23 status; returns the data characteristic. */
    public static BluetoothGattCharacteristic connect(BluetoothDevice patch, int status) {
        // get(0) takes the first GATT the app opened on the patch and throws
        // IndexOutOfBoundsException if there is none yet.
        BluetoothGatt gatt = shadowOf(patch).getBluetoothGatts().get(0);
        // The service and characteristic UUIDs come from ECGDevice, so they match what the app
        // looks up after discovery.
        BluetoothGattService service = new BluetoothGattService(ECGDevice.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(ECGDevice.COMMAND_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The command characteristic is readable and writable; its preset value is 0x23 followed
        // by the status parameter.
        command.setValue(new byte[]{0x23, (byte) status});
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(ECGDevice.DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(command);
        service.addCharacteristic(data);
        // The service is offered to discovery, notifications on the data characteristic are
        // permitted, and then the connection is reported; idling runs the resulting main-looper
        // callbacks before returning.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(data);
        shadowOf(gatt).notifyConnection(PATCH_MAC);
        shadowOf(Looper.getMainLooper()).idle();
        return data;
    }

    /** Sends the packets as characteristic changes and waits until the algorithm has them all. */
    public static void send(BluetoothGatt gatt, BluetoothGattCharacteristic data, List<byte[]> packets) throws InterruptedException {
        // The target is counted in samples. For example, a counter of 0 and 175 packets gives a
        // target of 8750, and the wait ends once counter × 250 reaches 8500, that is at counter
        // 34.
        int target = EcgAlgorithm.ecgAlgorithm.getCurSmpCounts() * 250 + packets.size() * 50;
        for (byte[] packet : packets) {
            // Packets are fed to the app's own callback on the test thread, in list order.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, packet);
        }
        // The wait is at most 400 × 25 ms = 10 s, and it accepts a count 250 samples short of the
        // target so that a partly filled last unit does not stall it.
        for (int i = 0; i < 400 && EcgAlgorithm.ecgAlgorithm.getCurSmpCounts() * 250 < target - 250; i++) {
            Thread.sleep(25);
        }
        // A short pause and an idle let work that processing posted to the main looper run before
        // the caller checks screens.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Packets of spikes at each rate for its seconds, in the patch's format. */
    public static List<byte[]> packets(int[] bpm, int[] seconds) {
        // With seconds {40, 30} the total is 17500 samples at 250 per second.
        int total = 0;
        for (int s : seconds) {
            total += s * 250;
        }
        int[] signal = new int[total];
        int[] spike = {50, 100, 50};
        // next holds the fractional sample index of the next spike; the first spike is at sample
        // 10.
        double next = 10;
        for (int part = 0, i = 0; part < bpm.length; part++) {
            for (int end = i + seconds[part] * 250; i < end; i++) {
                if (i >= next) {
                    // Spike spacing is 60 × 250 / bpm samples: 200 at 75 bpm and about 136.4 at
                    // 110 bpm, so fractional gaps accumulate instead of being rounded.
                    next += 60.0 * 250 / bpm[part];
                    // The bound keeps a spike near the end inside the array; the 50, 100, 50 shape
                    // covers three samples.
                    for (int k = 0; k < spike.length && i + k < total; k++) {
                        signal[i + k] = spike[k];
                    }
                }
            }
        }
        List<byte[]> packets = new ArrayList<>();
        // One packet is made per full 50 samples; a remainder under 50 is dropped.
        for (int p = 0; p + 50 <= total; p += 50) {
            byte[] packet = new byte[57];
            // Bytes 0 and 1 hold the packet index, low byte first, wrapping after 65535.
            packet[0] = (byte) packets.size();
            packet[1] = (byte) (packets.size() >> 8);
            // Byte 2 is always 90, and bytes 3 to 5 stay zero.
            packet[2] = 90;
            // Bytes 6 and 7 carry the first sample little-endian; bytes 8 to 56 carry the other 49
            // samples as one-byte differences from the previous sample.
            packet[6] = (byte) signal[p];
            packet[7] = (byte) (signal[p] >> 8);
            for (int k = 1; k < 50; k++) {
                // Samples 0, 50, 100, 50, 0 give differences of 50, 50, -50, -50; a difference
                // outside -128..127 would be cut to its low byte, which these spikes never reach.
                packet[7 + k] = (byte) (signal[p + k] - signal[p + k - 1]);
            }
            packets.add(packet);
        }
        return packets;
    }

    /**
     * Each non-blank line becomes one packet after all whitespace is removed. Every two hex digits
     * make one byte, an odd last digit is ignored, and a non-hex pair throws
     * NumberFormatException.
     */
    static List<byte[]> readPackets(String file) throws Exception {
        List<byte[]> packets = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file))) {
            String hex = line.replaceAll("\\s", "");
            if (hex.isEmpty()) {
                continue;
            }
            byte[] packet = new byte[hex.length() / 2];
            for (int i = 0; i < packet.length; i++) {
                packet[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            packets.add(packet);
        }
        return packets;
    }

    static String notificationText(DfthKeepForegroundService service) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Returns null when the service has posted no foreground notification; a missing text
        // prints as "null".
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Bytes print as two lowercase hex digits separated by spaces, so -1 prints as ff; an empty
     * array gives an empty string.
     */
    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x ", b));
        }
        return sb.toString().trim();
    }

    /**
     * Lists every TextView that has an id by its resource entry name and text, and every SeekBar
     * as progress/max, walking the view tree depth first.
     */
    private static void print(String title, Activity screen) {
        StringBuilder sb = new StringBuilder("[" + title + "] " + screen.getClass().getSimpleName() + ":");
        collect(screen.getWindow().getDecorView(), sb);
        System.out.println(sb);
    }

    private static void collect(android.view.View view, StringBuilder sb) {
        // TextViews without an id are skipped, and subclasses such as buttons count as TextViews.
        if (view instanceof TextView && view.getId() != android.view.View.NO_ID) {
            sb.append(" ").append(view.getResources().getResourceEntryName(view.getId()))
                    .append("='").append(((TextView) view).getText()).append("'");
        } else if (view instanceof android.widget.SeekBar) {
            // A SeekBar is neither a TextView nor a ViewGroup, so it needs its own case.
            android.widget.SeekBar bar = (android.widget.SeekBar) view;
            sb.append(" seek_bar=").append(bar.getProgress()).append("/").append(bar.getMax());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}
