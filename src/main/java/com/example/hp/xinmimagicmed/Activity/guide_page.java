/*
 * Drives the live measurement screen. onCreate binds the views, starts the foreground-capable
 * service and asks DeviceManager for the paired patch, registering this activity as the patch's
 * listener. The start button toggles measuring through startMeasure and stopMeasure. The mark
 * button acts only while measuring and increments a counter on the EcgAlgorithm instance. Each
 * processed block is drawn on the surface at once, while the heart-rate text and the post-save
 * navigation are posted to the UI thread. onResume and onStop broadcast lifecycle events inside
 * the app package.
 */
package com.example.hp.xinmimagicmed.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.hp.xinmimagicmed.R;
import com.example.hp.xinmimagicmed.Service.DfthKeepForegroundService;
import com.example.hp.xinmimagicmed.View.ECGDrawSurface;
import com.example.hp.xinmimagicmed.device.DeviceManager;
import com.zenletro.device.ECGDevice;
import com.zenletro.model.ECGData;
import com.zenletro.protocol.EcgAlgorithm;

/**
 * 启动页，也是测量页：实时波形、心率、开始/结束、标记
 */
public class guide_page extends Activity implements View.OnClickListener, ECGDevice.OnECGListener {

    private ECGDrawSurface mECGSurface;
    private TextView mHeartRate;
    private TextView mState;
    private Button mStart;
    private ECGDevice mDevice;
    /**
     * Set only after a successful startMeasure and cleared only by the stop tap; device events and
     * disconnects do not change it.
     */
    private boolean isMeasuring;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_page);
        mECGSurface = findViewById(R.id.ecg_surface);
        mHeartRate = findViewById(R.id.text_heart_rate);
        mState = findViewById(R.id.text_state);
        mStart = findViewById(R.id.btn_start);
        mStart.setOnClickListener(this);
        findViewById(R.id.btn_mark).setOnClickListener(this);
        // 1mm对应的像素
        mECGSurface.setGridPixel(getResources().getDisplayMetrics().xdpi / 25.4f);

        // From Android O on, starting this service needs startForegroundService; older versions
        // use startService.
        Intent service = new Intent(this, DfthKeepForegroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }

        // Null when no device is bonded; the listener is then never set, and a start tap shows the
        // no_patch text.
        mDevice = DeviceManager.getInstance().connectPairedDevice(this);
        if (mDevice != null) {
            mDevice.setListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_start) {
            if (isMeasuring) {
                isMeasuring = false;
                mStart.setText(R.string.start);
                mDevice.stopMeasure();
            } else if (mDevice != null && mDevice.startMeasure()) {
                // startMeasure returns false until the GATT command channel exists, so a tap
                // before service discovery falls into the no_patch branch below.
                isMeasuring = true;
                // Clears the previous trace so the new measurement starts on an empty surface.
                mECGSurface.DataInit();
                mStart.setText(R.string.stop);
                mState.setText(R.string.measuring);
            } else {
                mState.setText(R.string.no_patch);
            }
        } else if (v.getId() == R.id.btn_mark && isMeasuring) {
            EcgAlgorithm algorithm = EcgAlgorithm.getInstance(this);
            // The counter lives on the object returned by getInstance, so marks keep counting
            // across taps; the new value goes to addMeasurChif and into the marks text.
            algorithm.mlist++;
            algorithm.addMeasurChif(algorithm.mlist);
            mState.setText(getString(R.string.marks, algorithm.mlist));
        }
    }

    @Override
    public void onECGBlock(final int heartRate, double[] outData) {
        // Only the TextView update is posted, because views may be changed only on the UI thread;
        // the drawing call runs on the caller's thread.
        mECGSurface.ECGDataUpdate(outData);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHeartRate.setText(getString(R.string.bpm, heartRate));
            }
        });
    }

    @Override
    public void onMeasureSaved(final ECGData data, final boolean kept) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A kept record opens measure_result with its id and date, which that screen needs
                // together to find the row.
                if (kept) {
                    Intent intent = new Intent(guide_page.this, measure_result.class);
                    intent.putExtra(measure_result.EXTRA_ID, data.getECGDATA_id());
                    intent.putExtra(measure_result.EXTRA_DATE, data.getECGDIAG_date());
                    startActivity(intent);
                } else {
                    mState.setText(R.string.discarded);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setPackage limits delivery of the broadcast to receivers inside this app.
        sendBroadcast(new Intent("com.example.hp.xinmimagicmed.Common.ACTIVITY_RESUME").setPackage(getPackageName()));
    }

    @Override
    protected void onStop() {
        super.onStop();
        sendBroadcast(new Intent("com.example.hp.xinmimagicmed.Common.ACTIVITY_STOP")
                .setPackage(getPackageName()).putExtra("activity", getClass().getName()));
    }
}
