/*
 * Checks the four non-Signal modules and the WeChat callback activities, with a fresh ReactHost
 * per test that supplies a resumed activity and the Robolectric application. Tests call module
 * methods as JS would, use await for promise results, then read what Robolectric recorded: started
 * activities and services, window attributes, dialogs, notifications and log lines. tearDown
 * closes the host's activity after each test.
 */
package com.lanravo;

import static com.lanravo.ReactHost.await;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyMap;
import com.lanravo.module.AppIntentModule;
import com.lanravo.module.AppModule;
import com.lanravo.module.AppUtilModule;
import com.lanravo.module.SoftInputModule;
import com.lanravo.service.AppForegroundService;
import com.lanravo.wxapi.WXEntryActivity;
import com.lanravo.wxapi.WXPayEntryActivity;
import com.theweflex.react.WeChatModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    private ReactHost host;
    private AppModule app;
    private AppUtilModule util;

    @Before
    public void setUp() {
        host = new ReactHost();
        app = host.module("AppModule");
        util = host.module("AppUtilModule");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Returns activities started from the application context, not from host.activity; each call
     * removes the entry it returns.
     */
    private Intent nextStarted() {
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void sendSmsToOpensTheComposerWithOrWithoutAnActivity() {
        AppIntentModule intents = host.module("AppIntentAndroid");
        assertEquals(true, await(p -> intents.sendSmsTo("5550123", "hi", p)));
        Intent sms = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("smsto:5550123", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));

        // After onHostDestroy the context has no current activity, so the second composer intent
        // is expected on the application.
        host.context.onHostDestroy();
        assertEquals(true, await(p -> intents.sendSmsTo("5550123", "hi", p)));
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());
    }

    @Test
    public void windowFollowsKeepScreenOnAndSoftInputMode() {
        app.keepScreenOn(true);
        // 0x80 is FLAG_KEEP_SCREEN_ON; the mask separates it from the window's other flags.
        assertEquals(0x80, host.activity.getWindow().getAttributes().flags & 0x80);
        app.keepScreenOn(false);
        assertEquals(0, host.activity.getWindow().getAttributes().flags & 0x80);

        SoftInputModule softInput = host.module("SoftInputModeAndroid");
        softInput.setMode((int) softInput.getConstants().get("adjustResize") | (int) softInput.getConstants().get("stateHidden"));
        assertEquals(0x12, host.activity.getWindow().getAttributes().softInputMode);
    }

    /**
     * Counts the AppForegroundService log lines that contain delayTask=, which the test below uses
     * as its count of delayed-task runs.
     */
    private long delayTaskRuns() {
        return ShadowLog.getLogsForTag("AppForegroundService").stream()
                .filter(log -> log.msg.contains("delayTask=")).count();
    }

    @Test
    public void foregroundServiceShowsItsNotificationAndTicksInTheBackground() {
        app.startForegroundService("Sync", "Running");
        ServiceController<AppForegroundService> service = Robolectric.buildService(AppForegroundService.class,
                shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // Id 101 and channel channel_foreground named Foreground are expected, whatever title and
        // text were passed.
        assertEquals(101, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Foreground", host.app.getSystemService(NotificationManager.class)
                .getNotificationChannel(shown.getChannelId()).getName());
        assertEquals("channel_foreground", shown.getChannelId());
        assertEquals("Running", shown.extras.getString(Notification.EXTRA_TEXT));
        app.startForegroundService("Upload", "Half way");
        // A second start reuses the running instance and replaces the foreground notification with
        // the new title.
        service.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 2);
        shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Upload", shown.extras.getString(Notification.EXTRA_TITLE));

        // With the activity stopped, 3 seconds of main-looper time give two runs; once it is
        // resumed, 6 more seconds add none.
        host.controller.pause().stop();
        idleMainLooper(3, SECONDS);
        assertEquals(2, delayTaskRuns());
        host.controller.restart().resume();
        idleMainLooper(6, SECONDS);
        assertEquals(2, delayTaskRuns());
        host.controller.pause().stop();
        // After the service is destroyed with the activity in the background, 6 seconds give one
        // more run for 3 in all, and further activity cycles add nothing.
        service.destroy();
        idleMainLooper(6, SECONDS);
        assertEquals(3, delayTaskRuns());
        host.controller.restart().resume().pause().stop();
        assertEquals(3, delayTaskRuns());
        host.controller.restart().resume();

        app.stopForegroundService();
        // The stop is recorded on the application, and the test checks its component is
        // AppForegroundService.
        assertEquals(AppForegroundService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void appUtilAnswersAboutTheDevice() {
        // The expected prodCommonAllAbi ties this test to that build variant.
        assertEquals("prodCommonAllAbi", util.getConstants().get("flavor"));
        assertEquals(false, await(util::existGooglePlay));
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Google Play counts as present once a package named com.android.vending is installed in
        // the shadow package manager.
        shadowOf(host.app.getPackageManager()).installPackage(store);
        assertEquals(true, await(util::existGooglePlay));
        assertEquals(false, await(util::isHuawei));
        util.goHome();
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));

        util.orientation("right");
        // right maps to reverse landscape, and left is expected to give portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, host.activity.getRequestedOrientation());
        util.orientation("left");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());

        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.lanravo"));
        // Registers a ResolveInfo so the details-settings intent resolves; filterEquals then
        // compares action, data, type, component and categories, not extras.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(details, new ResolveInfo());
        util.launchAppDetailsSettings();
        assertTrue(details.filterEquals(nextStarted()));
        host.context.onHostDestroy();
        // With no activity, orientation must return without throwing, or the test fails.
        util.orientation("right");
    }

    @Test
    public void notificationChecksAskOnlyWhileNotificationsAreOff() {
        JavaOnlyMap params = JavaOnlyMap.of("message", "Turn them on", "btnConfirm", "Settings", "btnCancel", "Cancel",
                "btnNeu", "Later");
        assertEquals(true, await(util::isNotificationEnabled));
        util.checkNotificationEnabled(params);
        // While notifications are on, checkNotificationEnabled shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Turning notifications off in the shadow manager is enough for isNotificationEnabled to
        // resolve false.
        shadowOf(host.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(false, await(util::isNotificationEnabled));
        util.checkNotificationEnabled(params);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn them on", shadowOf(dialog).getMessage());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button click reaches its listener through the main looper, so the looper is idled
        // before the settings intent is read.
        idleMainLooper();
        assertEquals("com.lanravo", nextStarted().getStringExtra(Settings.EXTRA_APP_PACKAGE));
        util.launchAppNotificationsSettings();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void weChatCallbacksHandTheirIntentOnAndFinish() throws Exception {
        for (Class<? extends android.app.Activity> callback : new Class[] {WXEntryActivity.class, WXPayEntryActivity.class}) {
            assertTrue(host.app.getPackageManager().getActivityInfo(new ComponentName(host.app, callback), 0).exported);
            Intent intent = new Intent(host.app, callback);
            assertTrue(Robolectric.buildActivity(callback, intent).create().get().isFinishing());
            // Each callback activity must be exported, finish during create, and leave its exact
            // start intent as the last one WeChatModule recorded.
            assertEquals(intent, WeChatModule.handledIntents.get(WeChatModule.handledIntents.size() - 1));
        }
    }
}
