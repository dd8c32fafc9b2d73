/*
 * Lets JavaScript keep the screen awake and start or stop AppForegroundService. Each call first
 * needs a current activity and silently returns without one. The work is then posted to that
 * activity's UI thread, because bridge methods run off the main thread. Failures only reach the
 * log, so JavaScript never learns whether a call took effect.
 */
package com.lanravo.module;

import android.app.Activity;
import android.view.WindowManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.lanravo.service.AppForegroundService;

public class AppModule extends ReactContextBaseJavaModule {
    public AppModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AppModule";
    }

    @ReactMethod
    public void keepScreenOn(boolean on) {
        try {
            Activity activity = getCurrentActivity();
            // With no activity there is no window to change, and the request is dropped rather
            // than queued for later.
            if (activity == null)
                return;
            // Window flag changes are made on the UI thread, so the lambda captures the activity
            // and the boolean.
            activity.runOnUiThread(() -> {
                if (on) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void startForegroundService(String title, String text) {
        try {
            Activity activity = getCurrentActivity();
            if (activity == null)
                return;
            activity.runOnUiThread(() -> {
                // The activity serves as the context for starting the service, and title and text
                // pass through exactly as JavaScript sent them.
                AppForegroundService.start(activity, title, text);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void stopForegroundService() {
        try {
            Activity activity = getCurrentActivity();
            if (activity == null)
                return;
            activity.runOnUiThread(() -> {
                // Stopping also needs a current activity, so a stop request made while no activity
                // is attached does nothing.
                AppForegroundService.stop(activity);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
