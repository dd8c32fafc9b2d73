/*
 * Collects small device and app helpers for JavaScript: fixed build constants, package-installed
 * checks, a ROM check, home and settings launches, notification checks delegated to
 * NotificationUtil, and orientation locking. Methods that take a Promise resolve it with a
 * boolean, and the rest fire and forget. Package lookups go through Utils.getApp, so the utilcode
 * Utils must be initialized before they run.
 */
package com.lanravo.module;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.RomUtils;
import com.blankj.utilcode.util.Utils;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.lanravo.NotificationUtil;

import java.util.HashMap;
import java.util.Map;

public class AppUtilModule extends ReactContextBaseJavaModule {
    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        // JavaScript reads these constants when the module loads. Both are literal strings, so
        // they stay the same whatever variant is actually built.
        constants.put("channel", "common");
        constants.put("flavor", "prodCommonAllAbi");
        return constants;
    }

    @Override
    public String getName() {
        return "AppUtilModule";
    }

    public AppUtilModule(ReactApplicationContext context) {
        super(context);
    }

    @ReactMethod
    public void existGooglePlay(final Promise promise) {
        // Checks the package com.android.vending through the same lookup as existApp.
        existApp("com.android.vending", promise);
    }

    @ReactMethod
    public void existApp(String packageName, final Promise promise) {
        promise.resolve(isAppInstalled(packageName));
    }

    /**
     * Static, so native code can check a package without a module instance.
     */
    public static boolean isAppInstalled(String packageName) {
        boolean flag = false;
        try {
            Context ctx = Utils.getApp();
            PackageManager packageManager = ctx.getPackageManager();
            // Flags 0 asks for no extra metadata. A package that isn't installed makes the call
            // throw, the catch swallows it, and the method returns false. Any other failure, such
            // as an unknown package name, also ends as false.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            if (applicationInfo != null) {
                flag = true;
            }
        } catch (Exception e) {
            // package not found: treated as not installed
        }
        return flag;
    }

    @ReactMethod
    public void isHuawei(final Promise promise) {
        // Resolves with the boolean from the utilcode RomUtils manufacturer check.
        promise.resolve(RomUtils.isHuawei());
    }

    @ReactMethod
    public void goHome() {
        ActivityUtils.startHomeActivity();
    }

    @ReactMethod
    public void checkNotificationEnabled(ReadableMap params) {
        String message = params.getString("message");
        String btnConfirm = params.getString("btnConfirm");
        String btnCancel = params.getString("btnCancel");
        String btnNeu = params.getString("btnNeu");
        // The current activity can be null here, and it is passed on to NotificationUtil
        // unchanged.
        NotificationUtil.checkNotificationEnabled(getCurrentActivity(), message, btnConfirm, btnCancel, btnNeu);
    }

    @ReactMethod
    public void isNotificationEnabled(Promise promise) {
        promise.resolve(NotificationUtil.isNotificationEnabled());
    }

    @ReactMethod
    public void launchAppNotificationsSettings() {
        NotificationUtil.launchAppNotificationsSettings();
    }

    @ReactMethod
    public void orientation(String orientation) {
        Activity activity = getCurrentActivity();
        if (activity == null)
            return;
        // Only the exact string "right" selects reverse landscape. Any other value, such as "left"
        // or "landscape", locks the screen to portrait.
        if (orientation.equals("right")) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @ReactMethod
    public void launchAppDetailsSettings() {
        AppUtils.launchAppDetailsSettings();
    }
}
