/*
 * Keeps app-wide state for the music player: counts resumed activities and, after the last one
 * pauses, puts the music service in background mode, refreshing its notification while playing or
 * shutting it down when idle. Resuming any activity cancels the playback notification again. A
 * Bluetooth receiver records when a car or hands-free device connects, and checkCarConnection
 * consumes that record if it is at most two minutes old. onCreate installs StrictMode, crash
 * reporting, event tracking, casting, the lifecycle callbacks and the receiver, and subclasses
 * only say whether this is the pro build.
 */
package com.draravel.play;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.draravel.play.music.MusicService;

import java.lang.ref.WeakReference;

import unnamed.AppLog;
import unnamed.AppRater;
import unnamed.AppUtils;
import unnamed.CastPlayer;
import unnamed.CrashReporting;
import unnamed.EventTracker;
import unnamed.LogcatHandler;
import unnamed.MusicRouteDialogProvider;
import unnamed.PlaybackState;

public abstract class BaseApplication extends Application {
    /**
     * May be null until setMusicService is called; every use checks it and falls back to
     * cancelling the notification directly when it is absent.
     */
    private MusicService musicService;

    private String connectedDeviceName;

    // number of resumed activities
    private int activityCount = 0;

    /**
     * Shared by all pause callbacks so at most one background check is pending at a time.
     */
    private final ConnectionCheckHandler checkHandler = new ConnectionCheckHandler(this);

    /**
     * Holds the application through a WeakReference, so a pending delayed message does not keep it
     * alive on its own.
     */
    static class ConnectionCheckHandler extends Handler implements Runnable {

        private final WeakReference<BaseApplication> appRef;

        private ConnectionCheckHandler(BaseApplication app) {
            appRef = new WeakReference<>(app);
        }

        public void schedule() {
            removeCallbacks(this);
            // The 200 ms delay lets another activity resume first; for example pausing A and
            // resuming B within 200 ms brings the count back to 1, so run does nothing.
            postDelayed(this, 200);
        }

        @Override
        public void run() {
            BaseApplication app = appRef.get();
            if (app != null && app.activityCount == 0) {
                app.onAppBackground();
            }
        }
    }

    private void cancelPlaybackNotification() {
        if (musicService != null) {
            musicService.setInBackground(false);
            musicService.hideNotification();
        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a service the notification with id 100 is cancelled through the system
            // NotificationManager.
            notificationManager.cancel(100);
        }
    }

    private void onAppBackground() {
        if (musicService != null) {
            musicService.setInBackground(true);

            // A service that is neither playing or buffering nor reported as not playing is only
            // marked as in the background.
            if (PlaybackState.isPlayingOrBuffering(musicService.getState())) {
                //refresh the notification while playing
                musicService.refreshNotification(true);
            } else if (musicService.isNotPlaying()) {
                //release the service when idle
                musicService.shutdown();
            }
        }
    }

    public int getActivityCount() {
        return activityCount;
    }

    public void setMusicService(MusicService musicService) {
        this.musicService = musicService;
    }

    private boolean carConnected = false;

    private long connectTime = -1;

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                connectTime = System.currentTimeMillis();
                // Reset on every connection, so a non-car device clears the flag left by an
                // earlier car connection.
                carConnected = false;

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    BluetoothClass bluetoothClass = device.getBluetoothClass();
                    if (bluetoothClass != null) {
                        int type = bluetoothClass.getDeviceClass();
                        carConnected = type == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO || type == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE;
                        if (carConnected) {
                            // The stored name carries a "HandsFree" or "Car" suffix and is
                            // reported by checkCarConnection as the event label.
                            connectedDeviceName = device.getName() + "(" + ((type == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) ? "HandsFree" : "Car") + ")";
                        }
                    }
                }

                if (AppLog.debugEnabled) {
                    AppLog.logInfo("Bluetooth connected with timestamp: " + connectTime
                            + " car device: " + carConnected, new Object[0]);
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Disconnecting clears all three fields, so a later check returns false.
                connectTime = -1;
                carConnected = false;
                connectedDeviceName = null;

                if (AppLog.debugEnabled) {
                    AppLog.logInfo("Bluetooth disconnected.", new Object[0]);
                }
            }
        }
    };

    public boolean checkCarConnection() {
        long current = System.currentTimeMillis();
        // Example: connected at time T and checked at T + 90000 gives a gap of 90000 ms, within
        // the limit, so the result is true and "90s" is tracked.
        long gap = (current - connectTime);

        // a car connection counts only within 2 minutes of connecting
        boolean result = carConnected && gap <= 120000 && gap >= 0L;
        if (AppLog.debugEnabled) {
            AppLog.logInfo("Connection check with car bluetooth: ["
                    + carConnected + "] time: [" + current
                    + "] connected time: [" + connectTime + "] gap: ["
                    + gap / 1000 + " seconds], final result: [" + result + "]", new Object[0]);
        }
        // The state is consumed here, so a second call returns false until the next car connection
        // arrives.
        connectTime = -1;
        carConnected = false;

        if (result && !TextUtils.isEmpty(connectedDeviceName)) {
            EventTracker.track("bluetooth", connectedDeviceName, gap / 1000 + "s");
        }

        return result;
    }

    public abstract boolean isProVersion();

    @Override
    public void onCreate() {
        super.onCreate();

        StrictMode.VmPolicy.Builder policyBuilder = new StrictMode.VmPolicy.Builder()
                .penaltyLog()
                .detectActivityLeaks()
                .detectLeakedClosableObjects()
                .detectLeakedSqlLiteObjects();
        // Leaked registration detection is only added on Jelly Bean and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            policyBuilder.detectLeakedRegistrationObjects();
        }

        if (AppLog.debugEnabled) {
            // In debug builds any StrictMode violation ends the process, while release builds only
            // log it.
            policyBuilder.penaltyDeath();
        }

        StrictMode.setVmPolicy(policyBuilder.build());

        // Crash reporting is only installed outside debug builds.
        if (!AppLog.debugEnabled) {
            CrashReporting.install(this, new Crashlytics());
        }

        EventTracker.init(this);
        LogcatHandler.install();

        // Casting starts only when Google Play Services is available, with a separate cast app id
        // for the pro build and request code 41.
        if (AppUtils.isPlayServicesAvailable(this)) {
            CastPlayer.start(this, isProVersion() ? "YOUR_PRO_CAST_APP_ID" : "YOUR_CAST_APP_ID", PlayerActivity.class, null).setRequestCode(41);
            CastPlayer.getInstance().addListener(new MusicRouteDialogProvider());
        }

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // remove the notification no matter the music is playing
                // or not.
                activityCount++;
                cancelPlaybackNotification();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The guard keeps the count from going below zero.
                if (activityCount > 0) {
                    --activityCount;
                }

                if (activityCount == 0) {
                    checkHandler.schedule();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity,
                                                    Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(bluetoothReceiver, filter);

        AppRater.trackLaunch(this);
    }
}
