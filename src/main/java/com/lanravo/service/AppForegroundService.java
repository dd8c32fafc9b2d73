/*
 * Runs a foreground service with a notification and, while the app is in the background, a
 * main-thread task that only logs and repeats every 3 seconds. start picks startForegroundService
 * on Android O and later, otherwise startService, and onStartCommand posts the notification
 * through NotificationUtil. onCreate registers an app-status listener: going to the background
 * starts the repeating task and returning to the foreground cancels it. onDestroy clears the live
 * flag, cancels the task and unregisters the listener.
 */
package com.lanravo.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.Utils;
import com.lanravo.NotificationUtil;

public class AppForegroundService extends Service {
    private static final String TAG = "AppForegroundService";

    private static final String EXTRA_NOTIFICATION_TITLE = "notificationTitle";
    private static final String EXTRA_NOTIFICATION_CONTENT = "notificationContent";

    private static final String NOTIFICATION_CHANNEL_ID = "channel_foreground";
    private static final String NOTIFICATION_CHANNEL_NAME = "Foreground";
    private static final int NOTIFICATION_ID = 101;

    private boolean serviceIsLive = false;
    private String notificationTitle = null;
    private Utils.OnAppStatusChangedListener appStatusListener;

    /**
     * Title and content travel as intent extras and are read back in onStartCommand, which is
     * where the notification is posted.
     */
    public static void start(Context context, String title, String content) {
        Intent intent = new Intent(context, AppForegroundService.class);
        intent.putExtra(EXTRA_NOTIFICATION_TITLE, title);
        intent.putExtra(EXTRA_NOTIFICATION_CONTENT, content);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }


    public static void stop(Context context) {
        try {
            Intent intent = new Intent(context, AppForegroundService.class);
            context.stopService(intent);
        } catch (Exception e) {
            Log.w(TAG, "stop error", e);
        }
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate: ");
        serviceIsLive = true;
        AppUtils.registerAppStatusChangedListener(appStatusListener = new Utils.OnAppStatusChangedListener() {
            @Override
            public void onForeground(Activity activity) {
                Log.d(TAG, "OnAppStatusChangedListener onForeground: ");
                stopDelayTask();
            }

            @Override
            public void onBackground(Activity activity) {
                Log.d(TAG, "OnAppStatusChangedListener onBackground: ");
                startDelayTask();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");
        if (intent != null) {
            String newTitle = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE);
            // The title is the only change check, so a repeated start with the same title keeps
            // the old notification even if the content differs: start("A","x") then start("A","y")
            // still shows content "x".
            if (newTitle != null && !newTitle.equals(notificationTitle)) {
                String newContent = intent.getStringExtra(EXTRA_NOTIFICATION_CONTENT);
                NotificationUtil.startForegroundWithNotification(this, NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NOTIFICATION_ID, newTitle, newContent);
                notificationTitle = newTitle;
            }
        }
        // Uses the base class's default restart mode; a null intent on a restart is skipped by the
        // check above.
        return super.onStartCommand(intent, flags, startId);
    }


    // Reschedules itself on the main thread every 3 seconds while the service is alive.
    private final Runnable delayTask = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "=======delayTask======= serviceIsLive: " + serviceIsLive);
            if (serviceIsLive) {
                ThreadUtils.runOnUiThreadDelayed(delayTask, 3000);
            }
        }
    };

    private void startDelayTask() {
        // Removing any pending callback first keeps two chains of delayTask from running if
        // onBackground fires twice in a row.
        stopDelayTask();
        // The first run happens at once on the calling thread, and each run then reposts itself
        // after 3000 ms.
        delayTask.run();
    }

    private void stopDelayTask() {
        ThreadUtils.getMainHandler().removeCallbacks(delayTask);
    }

    @Override
    public void onDestroy() {
        try {
            Log.d(TAG, "onDestroy: ");
            // The flag is cleared before callbacks are removed, so a run already in progress will
            // not schedule another.
            serviceIsLive = false;
            stopDelayTask();
            AppUtils.unregisterAppStatusChangedListener(appStatusListener);
        } catch (Exception e) {
            Log.w(TAG, "onDestroy: ", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients can only start this service; binding returns null.
        return null;
    }
}
