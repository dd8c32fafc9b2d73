package com.lanravo;

import static com.lanravo.ReactHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.view.WindowManager;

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
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    private ReactHost host;
    private AppUtilModule util;

    @Before
    public void setUp() {
        host = new ReactHost();
        util = host.module("AppUtilModule");
    }

    @After
    public void tearDown() {
        host.close();
    }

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

        host.context.onHostDestroy();
        assertEquals(true, await(p -> intents.sendSmsTo("5550123", "hi", p)));
        sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue((sms.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void keepScreenOnSetsAndClearsTheFlag() {
        AppModule app = host.module("AppModule");
        app.keepScreenOn(true);
        int flags = host.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        app.keepScreenOn(false);
        flags = host.activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private long delayTaskRuns() {
        return ShadowLog.getLogsForTag("AppForegroundService").stream()
                .filter(log -> log.msg.endsWith("serviceIsLive: true")).count();
    }

    @Test
    public void foregroundServiceShowsItsNotificationAndTicksInTheBackground() {
        AppModule app = host.module("AppModule");
        app.startForegroundService("Sync", "Running");
        ServiceController<AppForegroundService> controller = Robolectric.buildService(AppForegroundService.class,
                shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
        AppForegroundService service = controller.get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("channel_foreground", shown.getChannelId());
        assertEquals("Foreground", host.app.getSystemService(NotificationManager.class)
                .getNotificationChannel("channel_foreground").getName());
        assertEquals("Sync", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Running", shown.extras.getString(Notification.EXTRA_TEXT));

        app.startForegroundService("Upload", "Half way");
        controller.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 2);
        shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Upload", shown.extras.getString(Notification.EXTRA_TITLE));

        host.controller.pause().stop();
        assertEquals(1, delayTaskRuns());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(2, delayTaskRuns());
        host.controller.restart().resume();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(2, delayTaskRuns());

        host.controller.pause().stop();
        assertEquals(3, delayTaskRuns());
        controller.destroy();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(3, delayTaskRuns());
        host.controller.restart().resume();

        app.stopForegroundService();
        assertEquals(AppForegroundService.class.getName(),
                shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void appUtilAnswersAboutTheDevice() {
        assertEquals("common", util.getConstants().get("channel"));
        assertEquals("prodCommonAllAbi", util.getConstants().get("flavor"));
        assertEquals(false, await(util::existGooglePlay));
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(host.app.getPackageManager()).installPackage(store);
        assertEquals(true, await(util::existGooglePlay));
        assertEquals(false, await(util::isHuawei));

        util.goHome();
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));

        util.orientation("right");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, host.activity.getRequestedOrientation());
        util.orientation("left");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());

        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.lanravo"));
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(details, new ResolveInfo());
        util.launchAppDetailsSettings();
        Intent started = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.lanravo", started.getDataString());
    }

    @Test
    public void notificationChecksAskOnlyWhileNotificationsAreOff() {
        JavaOnlyMap params = JavaOnlyMap.of("message", "Turn on notifications", "btnConfirm", "Settings",
                "btnCancel", "Cancel", "btnNeu", "Later");
        assertEquals(true, await(util::isNotificationEnabled));
        util.checkNotificationEnabled(params);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(host.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(false, await(util::isNotificationEnabled));
        util.checkNotificationEnabled(params);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn on notifications", shadowOf(dialog).getMessage());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.lanravo", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        util.launchAppNotificationsSettings();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void softInputModeReachesTheWindow() {
        SoftInputModule softInput = host.module("SoftInputModeAndroid");
        int mode = (int) softInput.getConstants().get("adjustResize") | (int) softInput.getConstants().get("stateHidden");
        softInput.setMode(mode);
        assertEquals(0x12, host.activity.getWindow().getAttributes().softInputMode);
    }

    @Test
    public void weChatCallbacksHandTheirIntentOnAndFinish() throws Exception {
        for (Class<? extends android.app.Activity> callback : new Class[] {WXEntryActivity.class,
                WXPayEntryActivity.class}) {
            assertTrue(host.app.getPackageManager().getActivityInfo(new ComponentName(host.app, callback), 0).exported);
            Intent intent = new Intent(host.app, callback).putExtra("_wxapi_command_type", 1);
            assertTrue(Robolectric.buildActivity(callback, intent).create().get().isFinishing());
            assertEquals(intent, WeChatModule.handledIntents.get(WeChatModule.handledIntents.size() - 1));
        }
    }
}
