/*
 * Robolectric tests for the screens, the foreground service and the charts, built on AppStart's
 * fake patch and packet helpers. setUp clears the app's singletons before each test, and tearDown
 * removes any RxJava schedule hook. Measuring tests pair the patch, build guide_page, connect,
 * then send packets after a short pause. saveRecord records 70 s and stores the intent the stop
 * issued in opened, so openResult only works after it.
 */
package com.example.hp.xinmimagicmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.hp.xinmimagicmed.Activity.guide_page;
import com.example.hp.xinmimagicmed.Activity.measure_result;
import com.example.hp.xinmimagicmed.Service.DfthKeepForegroundService;
import com.example.hp.xinmimagicmed.View.ChiefScatterChart;
import com.example.hp.xinmimagicmed.View.ChiefScatterView;
import com.example.hp.xinmimagicmed.View.HeartRatePoint;
import com.zenletro.database.ECGSQLiteOperate;
import com.zenletro.model.ECGData;
import com.zenletro.protocol.EcgAlgorithm;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceShadow.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by saveRecord and read by openResult; calling openResult first would build the result
     * screen from a null intent.
     */
    private Intent opened;

    @Before
    public void setUp() throws Exception {
        // Runs before every test so that no device manager or algorithm survives from the previous
        // one.
        AppStart.resetApp();
    }

    @After
    public void tearDown() {
        // Undoes the schedule handler installed by the refresh-loop test so that it wraps no later
        // test's tasks.
        RxJavaPlugins.reset();
    }

    @Test
    public void launchStartsTheServiceAndTheNotificationFollowsTheDevice() throws Exception {
        BluetoothDevice patch = AppStart.pairPatch();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher must be guide_page.
        assertEquals(guide_page.class.getName(), launch.getComponent().getClassName());
        guide_page screen = Robolectric.buildActivity(guide_page.class, launch).setup().get();
        // Launching alone makes the app ask for the service; the test then builds a separate
        // instance with an empty intent.
        assertEquals(DfthKeepForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        DfthKeepForegroundService service = startService();
        // Before any device is connected, the notification shows the in-use text.
        assertEquals("ECG Patch is in use", text(service));
        // The service holds a wake lock while it runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        BluetoothGattCharacteristic data = AppStart.connect(patch, 0x00);
        screen.findViewById(R.id.btn_start).performClick();
        // 20 s at 75 bpm is 5000 samples, or 100 packets.
        send(patch, data, 20);
        // The broadcast is limited to the app's package. After it and an idle, the notification
        // already carries the rate, with no 5 s wait as in AppStart.
        app.sendBroadcast(new Intent("com.example.hp.xinmimagicmed.Common.ACTIVITY_STOP").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Heart rate: 75 bpm", text(service));
    }

    @Test
    public void notificationTapReopensTheRecordedScreen() throws Exception {
        DfthKeepForegroundService service = startService();
        tap(service);
        // The first tap opens guide_page with NEW_TASK set, as a start from a non-activity context
        // requires.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(guide_page.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ActivityController<guide_page> guide = Robolectric.buildActivity(guide_page.class).setup();
        // Clears the starts recorded so far so the next read sees only the tap's.
        shadowOf(app).clearNextStartedActivities();
        // The extra names measure_result as the screen last shown, and the next tap opens that
        // class.
        app.sendBroadcast(new Intent("com.example.hp.xinmimagicmed.Common.ACTIVITY_STOP").setPackage(app.getPackageName())
                .putExtra("activity", measure_result.class.getName()));
        shadowOf(Looper.getMainLooper()).idle();
        tap(service);
        assertEquals(measure_result.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        guide.pause().stop();   // the screen records itself as it stops
        shadowOf(Looper.getMainLooper()).idle();
        // Once guide_page has recorded itself, a tap opens it again, so the most recent report
        // wins.
        tap(service);
        assertEquals(guide_page.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRefreshLoopEndsWhenTheServiceStops() throws Exception {
        CountDownLatch ended = new CountDownLatch(1);
        // Every Runnable that RxJava schedules is wrapped so the latch drops only after a task's
        // run returns, which lets the test see when the refresh loop's task finishes.
        RxJavaPlugins.setScheduleHandler(run -> () -> {
            run.run();
            ended.countDown();
        });
        ServiceController<DfthKeepForegroundService> service = Robolectric.buildService(DfthKeepForegroundService.class,
                new Intent()).create().startCommand(0, 1);
        Thread.sleep(300);   // the loop runs
        service.destroy();
        // Destroying the service releases the wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Waits up to 7 s, longer than the 5 s refresh period, so a loop asleep between refreshes
        // has time to notice the stop.
        assertTrue(ended.await(7, TimeUnit.SECONDS));
        assertNull(shadowOf(service.get()).getLastForegroundNotification());   // nothing posted after the stop
    }

    @Test
    public void measuringScreenTracesMarksAndDiscardsShortRecords() throws Exception {
        // A guide_page built with no bonded patch.
        guide_page alone = Robolectric.buildActivity(guide_page.class).setup().get();
        alone.findViewById(R.id.btn_start).performClick();
        // Start then shows the no-patch state instead of measuring.
        assertEquals(app.getString(R.string.no_patch), ((TextView) alone.findViewById(R.id.text_state)).getText().toString());

        // The first screen created singletons, so they are cleared again before the real run.
        AppStart.resetApp();
        BluetoothDevice patch = AppStart.pairPatch();
        guide_page screen = Robolectric.buildActivity(guide_page.class).setup().get();
        BluetoothGattCharacteristic data = AppStart.connect(patch, 0x00);
        CanvasSurfaceShadow trace = Shadow.extract(screen.findViewById(R.id.ecg_surface));
        ShadowSurfaceView.FakeSurfaceHolder holder = trace.getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        screen.findViewById(R.id.btn_start).performClick();
        // Mark is clicked right after Start, before any data arrives, and still counts as one
        // mark.
        screen.findViewById(R.id.btn_mark).performClick();
        send(patch, data, 20);
        // The surface is reported gone once the 20 s are in, before the drawing is checked.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertFalse(trace.posted.isEmpty());
        assertEquals("75 bpm", ((TextView) screen.findViewById(R.id.text_heart_rate)).getText().toString());
        // mlist is 1 after the single Mark click.
        assertEquals(1, EcgAlgorithm.ecgAlgorithm.mlist);

        // Stopping after only 20 s shows the discarded state and opens no result screen, unlike
        // the 70 s record that saveRecord keeps.
        screen.findViewById(R.id.btn_start).performClick();
        assertEquals(app.getString(R.string.discarded), ((TextView) screen.findViewById(R.id.text_state)).getText().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void resultScreenShowsTheRecordAndItsEvents() throws Exception {
        // A slash-separated complaint, which the chart below draws as two separate tags.
        ECGData record = saveRecord("心悸/咖啡因");
        // A second record inserted straight into the database, with its own start time and
        // complaint, adds another day and another tag to the chart.
        ECGData other = new ECGData();
        other.setECGDATA_id("");
        other.setECGDIAG_date("2026-12-03-08-00-00");
        other.setECGDATA_cheifother("跑步");
        new ECGSQLiteOperate(app).insertAccount(other);
        measure_result screen = openResult();

        // The heart-rate trend surface has posted at least one canvas.
        CanvasSurfaceShadow trend = Shadow.extract(screen.findViewById(R.id.hr_back));
        assertFalse(trend.posted.isEmpty());
        Spinner chooser = screen.findViewById(R.id.event_chooser);
        // The first event offered is tachycardia, from the 110 bpm part of the saved signal.
        assertEquals("Tachycardia (Tachy)", chooser.getItemAtPosition(0));
        // 40 × 250 = 10000, so the seek bar stands at 40 s, where the signal switches from 75 to
        // 110 bpm.
        assertEquals(40 * 250, measure_result.mSeekBar.getProgress());   // the first event is shown
        CanvasSurfaceShadow wave = Shadow.extract(measure_result.mHistoryView);
        // The posted canvases and the rate text are cleared so that only what the reselection
        // draws and sets is checked.
        wave.posted.clear();
        measure_result.heart_rate.setText("");
        chooser.getOnItemSelectedListener().onItemSelected(chooser, null, 0, 0);   // the seek bar stays: only the mark draws
        assertEquals("110", measure_result.heart_rate.getText().toString());
        // The real time shown is the record's start plus 40000 ms, the event's 40 s.
        SimpleDateFormat start = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(start.parse(record.getECGDIAG_date()).getTime() + 40000),
                measure_result.text_realtime.getText().toString());
        // Every QRS label drawn on the first canvas after reselection must have an x inside the
        // view's width.
        ShadowLegacyCanvas labels = Shadow.extract(wave.posted.get(0));
        assertTrue(labels.getTextHistoryCount() > 0);
        for (int i = 0; i < labels.getTextHistoryCount(); i++) {
            float x = labels.getDrawnTextEvent(i).x;
            assertTrue("QRS label at " + x, x >= 0 && x < measure_result.mHistoryView.getWidth());
        }

        long now = SystemClock.uptimeMillis();
        // A drag from x 300 to x 100, 200 px to the left, moves the seek bar forward past the
        // event.
        measure_result.mHistoryView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 50, 0));
        measure_result.mHistoryView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 50, 0));
        assertTrue(measure_result.mSeekBar.getProgress() > 40 * 250);

        // A plain Canvas records its draw calls through ShadowLegacyCanvas, so dots and texts can
        // be counted.
        Canvas chart = new Canvas();
        screen.findViewById(R.id.chief_scatter).draw(chart);
        ShadowLegacyCanvas drawn = Shadow.extract(chart);
        // Three dots: two tags from the saved record and one from the inserted record.
        assertEquals(3, drawn.getCirclePaintHistoryCount());
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.append(drawn.getDrawnTextEvent(i).text).append(' ');
        }
        // Texts appear in draw order: the tags first, then the day-of-month labels with any
        // leading zero dropped, the saved record's day before the inserted record's.
        assertEquals("心悸 咖啡因 跑步 " + record.getECGDIAG_date().substring(8, 10).replaceFirst("^0", "") + " 3 ", texts.toString());
    }

    @Test
    public void anEmptyReportOpens() throws Exception {
        ECGData record = saveRecord(null);
        // The report file beside the record is overwritten with an empty root element before the
        // result screen opens.
        try (FileWriter empty = new FileWriter(record.getECGDATA_address() + ".xml")) {
            empty.write("<MgcReport></MgcReport>");
        }
        measure_result screen = openResult();
        // The report has no events, yet the screen stays open instead of finishing.
        assertEquals(0, ((Spinner) screen.findViewById(R.id.event_chooser)).getCount());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void chiefChartsDrawWithoutTagsOrDays() {
        ChiefScatterView view = new ChiefScatterView(app, null);
        ChiefScatterChart chart = new ChiefScatterChart(app, null);
        CanvasSurfaceShadow surface = Shadow.extract(chart);
        // The loop runs once with one day of data, then once with none.
        for (int days = 1; days >= 0; days--) {   // no tags: the dots go on the default rows
            // subList(0, days) keeps either the first day or nothing.
            ArrayList<Integer> x = new ArrayList<>(List.of(3, 4).subList(0, days));
            ArrayList<String> y = new ArrayList<>(List.of("心悸/咖啡因", "").subList(0, days));
            view.setData(x, y, new ArrayList<>());
            chart.setData(x, y, new ArrayList<>());
            Canvas canvas = new Canvas();
            view.draw(canvas);
            chart.DrawData();
            // One record with two tags makes two dots in each chart, and no data makes none.
            assertEquals(2 * days, ((ShadowLegacyCanvas) Shadow.extract(canvas)).getCirclePaintHistoryCount());
            // Each DrawData posts one canvas, so posted[0] comes from the one-day pass and
            // posted[1] from the empty one.
            assertEquals(2 * days, ((ShadowLegacyCanvas) Shadow.extract(surface.posted.get(1 - days))).getCirclePaintHistoryCount());
        }
    }

    @Test
    public void trendPointTakesAWrapContentHeightOnItsFirstLayout() {
        HeartRatePoint point = new HeartRatePoint(app, null);
        // The width is exactly 300 and the height at most 200.
        point.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        // On its first measure, the point takes the whole 200 allowed.
        assertEquals(200, point.getMeasuredHeight());
    }

    /** Measures 70 s on guide_page; its Stop keeps the record and starts the result screen. */
    private ECGData saveRecord(String complaint) throws Exception {
        BluetoothDevice patch = AppStart.pairPatch();
        guide_page screen = Robolectric.buildActivity(guide_page.class).setup().get();
        BluetoothGattCharacteristic data = AppStart.connect(patch, 0x00);
        screen.findViewById(R.id.btn_start).performClick();
        // Gives the data channel's thread time to start before packets arrive.
        Thread.sleep(300);
        // 70 s makes 350 packets, long enough for the record to be kept.
        AppStart.send(shadowOf(patch).getBluetoothGatts().get(0), data, AppStart.packets(new int[]{75, 110}, new int[]{40, 30}));
        // The complaint is set on the record the algorithm holds before Stop, so it is saved with
        // that record; null leaves none.
        EcgAlgorithm.ecgAlgorithm.getEcgdata().setECGDATA_cheifother(complaint);
        screen.findViewById(R.id.btn_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Captures the result screen's intent for openResult.
        opened = shadowOf(screen).getNextStartedActivity();
        // Returns the same ECGData object the algorithm holds, whose start date and address the
        // tests read.
        return EcgAlgorithm.ecgAlgorithm.getEcgdata();
    }

    private measure_result openResult() {
        // Idling lets work posted during creation finish before the screen is returned.
        measure_result screen = Robolectric.buildActivity(measure_result.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private DfthKeepForegroundService startService() {
        // A fresh service instance started with an empty intent, not the one the app issued.
        return Robolectric.buildService(DfthKeepForegroundService.class, new Intent()).create().startCommand(0, 1).get();
    }

    private void tap(DfthKeepForegroundService service) throws Exception {
        // Fires the notification's content intent as a tap would; with no notification this throws
        // NullPointerException.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(DfthKeepForegroundService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // String.valueOf turns a missing text into "null".
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private void send(BluetoothDevice patch, BluetoothGattCharacteristic data, int seconds) throws Exception {
        BluetoothGatt gatt = shadowOf(patch).getBluetoothGatts().get(0);
        // The same pause as in saveRecord, before 75 bpm packets for the given seconds are sent.
        Thread.sleep(300);
        AppStart.send(gatt, data, AppStart.packets(new int[]{75}, new int[]{seconds}));
    }
}
