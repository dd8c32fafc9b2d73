package com.lanravo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.provider.Settings;

import com.blankj.utilcode.util.NotificationUtils;
import com.blankj.utilcode.util.Utils;

public class NotificationUtil {
    public static boolean isNotificationEnabled() {
        return NotificationUtils.areNotificationsEnabled();
    }

    /**
     * Started from the application context, so it opens as a new task.
     */
    public static void launchAppNotificationsSettings() {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, Utils.getApp().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Utils.getApp().startActivity(intent);
    }

    /**
     * Asks the user to turn notifications on while they are off. Nothing is shown without an
     * activity.
     */
    public static void checkNotificationEnabled(Activity activity, String message, String btnConfirm, String btnCancel,
            String btnNeu) {
        if (activity == null || isNotificationEnabled())
            return;
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(btnConfirm, (dialog, which) -> launchAppNotificationsSettings())
                .setNegativeButton(btnCancel, null)
                .setNeutralButton(btnNeu, null)
                .show());
    }

    /**
     * Creates the channel where the system has them (Android O and later) and puts the service in
     * the foreground with the notification.
     */
    public static void startForegroundWithNotification(Service service, String channelId, String channelName, int id,
            String title, String content) {
        NotificationUtils.ChannelConfig channel = new NotificationUtils.ChannelConfig(channelId, channelName,
                NotificationUtils.IMPORTANCE_DEFAULT);
        service.startForeground(id, NotificationUtils.getNotification(channel, builder -> builder
                .setSmallIcon(service.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(content)));
    }
}
