/*
 * A sticky foreground service keeps the app running while an ECG device is measuring. On its first
 * start it posts a notification showing the measuring device's heart rate, or a plain in-use text,
 * and holds a partial wake lock. It also starts a loop on an RxJava IO thread that rebuilds that
 * notification every 5 seconds and sends an HTTP GET on every 12th pass, about once a minute. A
 * broadcast receiver, registered in onCreate, rebuilds the notification on activity-stop
 * broadcasts and remembers the activity name sent with them. When the notification is tapped, the
 * receiver reopens that activity, or the guide page if none was recorded. onDestroy removes the
 * notification, unregisters the receiver, stops the loop and releases the wake lock.
 */
package com.example.hp.xinmimagicmed.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.example.hp.xinmimagicmed.Activity.guide_page;
import com.example.hp.xinmimagicmed.R;
import com.example.hp.xinmimagicmed.device.DeviceManager;
import com.zenletro.bluetooth.action.Action;
import com.zenletro.device.ECGDevice;
import com.zenletro.dispatch.DispatchUtils;

import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DfthKeepForegroundService extends Service {
    /**
     * The same ID names the channel created in getChannelId and the channel passed to the O+
     * builder, so both must stay equal.
     */
    private static final String CHANNEL_ID = "Med_Keep_Service";

    private ServiceReceiver mServiceReceiver;
    private String mActivityName;
    /**
     * This flag guards against repeated onStartCommand calls and is reset only in onDestroy, so
     * each service instance sets up its notification, wake lock and loop once.
     */
    private boolean isServiceStarted;
    private PowerManager.WakeLock mWakeLock;

    private FakeServer mFakeServer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the system restarts a sticky service, it delivers a null intent, so that restart
        // does not reach startService.
        if (intent != null) {
            startService();
        }

        // START_STICKY asks the system to recreate the service after it is killed for memory.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    private void startService() {
        if (isServiceStarted) {
            return;
        }

        // On Android O and later, a service started with startForegroundService must call
        // startForeground promptly, so the notification comes first.
        startNotify();

        // periodically refreshes the heart-rate notification and pings the network
        mFakeServer = new FakeServer();

        isServiceStarted = true;

        PowerManager mgr = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. It has no timeout and is
        // held until onDestroy.
        mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Med::lock");
        mWakeLock.acquire();

        // perform() blocks in its loop, so it holds one IO-scheduler thread until cancel() clears
        // the flag.
        DispatchUtils.performAsnycAction(mFakeServer, Schedulers.io());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerReceiver();
    }

    @Override
    public void onDestroy() {
        stopForeground(true);

        unregisterReceiver();

        // mFakeServer is null if the service was created but never received a non-null start
        // intent.
        if (mFakeServer != null) {
            mFakeServer.cancel();
        }

        // Releasing a reference-counted wake lock that is not held throws, hence the isHeld check.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        isServiceStarted = false;

        super.onDestroy();
    }

    private void registerReceiver() {
        if (mServiceReceiver == null) {
            mServiceReceiver = new ServiceReceiver();

            IntentFilter intentFilter = new IntentFilter();
            // The package name is joined to the action with no separator. The PendingIntent in
            // startNotify and the default branch of the receiver build the same string, and all
            // three must match.
            intentFilter.addAction(getPackageName() + "com.example.hp.xinmimagicmed.Common.KEEP_SERVICE_ACTION");
            intentFilter.addAction("com.example.hp.xinmimagicmed.Common.ACTIVITY_STOP");
            intentFilter.addAction("com.example.hp.xinmimagicmed.Common.ACTIVITY_RESUME");

            // From API 33 the not-exported flag, and before it the manifest's signature permission,
            // keeps other apps from sending these actions to the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mServiceReceiver, intentFilter,
                        getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        }
    }

    private void unregisterReceiver() {
        if (mServiceReceiver != null) {
            unregisterReceiver(mServiceReceiver);
            // Clearing the field lets registerReceiver register a new receiver again.
            mServiceReceiver = null;
        }
    }

    /**
     * Called for its side effect: on O and later it creates the low-importance channel once, and
     * later calls find it and change nothing.
     */
    private String getChannelId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationService = getSystemService(NotificationManager.class);
            NotificationChannel channel = notificationService.getNotificationChannel(CHANNEL_ID);
            if (channel == null) {
                String channelName = "bluetooth_lasting_connect";
                int channelImportance = NotificationManager.IMPORTANCE_LOW;
                String description = "keep_bluetooth_connect";

                channel = new NotificationChannel(CHANNEL_ID, channelName, channelImportance);
                channel.setDescription(description);

                notificationService.createNotificationChannel(channel);
            }
        }

        return CHANNEL_ID;
    }

    private void startNotify() {
        String content;
        // The heart rate is read only when the notification is built, so the shown value changes
        // only when startNotify runs again.
        ECGDevice device = DeviceManager.getInstance().getHaveMeasuringDevice();
        if (device != null) {
            content = getResources().getString(R.string.i_notification) + device.getHeartRate() + " bpm";
        } else {
            content = getResources().getString(R.string.i_using);
        }

        // On O and later the channel must exist before a notification is posted to it.
        getChannelId();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder =
                    new Notification.Builder(this, CHANNEL_ID);

            // Tapping the notification sends a broadcast to ServiceReceiver instead of opening an
            // activity directly. FLAG_UPDATE_CURRENT with request code 101 reuses one
            // PendingIntent across rebuilds.
            builder.setContentTitle(getApplicationName())
                    .setContentText(content)
                    .setSmallIcon(R.drawable.icon)
                    .setShowWhen(true)
                    .setContentIntent(
                            PendingIntent.getBroadcast(this,
                                    101,
                                    new Intent(getPackageName() + "com.example.hp.xinmimagicmed.Common.KEEP_SERVICE_ACTION"),
                                    PendingIntent.FLAG_UPDATE_CURRENT));

            // Every rebuild uses ID 101, so it replaces the existing notification in place instead
            // of adding a new one.
            startForeground(101, builder.build());
        } else {
            // Before O there are no channels, so the compat builder is created without one.
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this);

            builder.setContentTitle(getApplicationName())
                    .setContentText(content)
                    .setSmallIcon(R.drawable.icon)
                    .setShowWhen(true)
                    .setContentIntent(
                            PendingIntent.getBroadcast(this,
                                    101,
                                    new Intent(getPackageName() + "com.example.hp.xinmimagicmed.Common.KEEP_SERVICE_ACTION"),
                                    PendingIntent.FLAG_UPDATE_CURRENT));

            startForeground(101, builder.build());
        }
    }

    private String getApplicationName() {
        PackageManager packageManager;
        ApplicationInfo applicationInfo;
        try {
            packageManager = getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);

            return (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the app_name string resource is used as the title.
            return getString(R.string.app_name);
        }
    }

    private final class ServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case Intent.ACTION_SCREEN_OFF:
                // An activity-stop broadcast refreshes the notification and records which activity
                // to reopen when the notification is tapped.
                case "com.example.hp.xinmimagicmed.Common.ACTIVITY_STOP":
                    startNotify();

                    if (intent.hasExtra("activity")) {
                        mActivityName = intent.getStringExtra("activity");
                    }
                    break;
                case "com.example.hp.xinmimagicmed.Common.ACTIVITY_RESUME":
                    break;
                default:
                    // The tap action includes the runtime package name, so it cannot be a case
                    // constant and is matched here instead.
                    if (action.equals(getPackageName() + "com.example.hp.xinmimagicmed.Common.KEEP_SERVICE_ACTION")) {
                        Intent activityIntent = new Intent();
                        // If no activity has reported stopping yet, the guide page is opened.
                        if (TextUtils.isEmpty(mActivityName)) {
                            activityIntent.setClass(DfthKeepForegroundService.this, guide_page.class);
                            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else {
                            // SINGLE_TOP reuses the recorded activity if it is already at the top
                            // of its task.
                            activityIntent.setClassName(getPackageName(), mActivityName);
                            activityIntent.addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }


                        // NEW_TASK is required because the activity is started from a service
                        // context rather than an activity.
                        startActivity(activityIntent);
                    }
                    break;
            }
        }
    }

    private class FakeServer extends Action {
        private final OkHttpClient mClient = new OkHttpClient();
        // true from the start, so a cancel() that comes before perform() runs is kept
        private volatile boolean mRunner = true;
        /**
         * Counts notification refreshes since the last network request and is reset to 0 at 12.
         */
        private int mCount;

        public FakeServer() {
            super(0L);
        }

        @Override
        protected void perform() {
            while (mRunner) {
                try {
                    // An interrupt only cuts the sleep short. The loop ends only when cancel()
                    // clears mRunner, and then posts nothing more.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checked again after the sleep, so a cancel() that arrives during the 5-second
                // wait posts no further update.
                if (!mRunner) {
                    break;
                }
                updateHR();

                mCount++;
                // Passes 1 to 11 only refresh the notification. Pass 12, at about 60 seconds, also
                // sends the request and resets the count, so the cycle repeats.
                if (mCount % 12 == 0) {
                    getBaidu();
                    mCount = 0;
                }
            }
        }

        @Override
        public void cancel() {
            super.cancel();

            // Because mRunner is volatile, the loop thread sees this write at its next check.
            mRunner = false;
        }

        private void getBaidu() {
            Request request = new Request.Builder()
                    .url("http://www.baidu.com")
                    .get()
                    .build();

            // The request is sent asynchronously on OkHttp's threads, and its result is ignored
            // but for closing the response.
            mClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Closing the response releases its connection back to the client's pool.
                    response.close();
                }
            });
        }

        private void updateHR() {
            // Runs on the IO thread, so the notification is rebuilt and re-posted from there.
            startNotify();
        }
    }
}
