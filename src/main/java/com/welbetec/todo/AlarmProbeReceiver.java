/*
 * Posts one high-priority test notification when the probe alarm broadcast arrives, showing that
 * an exact alarm can fire with the screen off. On Android 8+ it first creates a channel with its
 * own sound, vibration and public lockscreen visibility. It then builds the notification on that
 * channel, with a tap action that opens the app.
 */
package com.welbetec.todo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * 闹钟探针的触发点：被 AlarmManager.setAlarmClock 调度的实例到点执行,
 * 在带提示音、锁屏可见的高优先级通道上直接发一条测试通知。
 */
public class AlarmProbeReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "todo-alarm-probe";
    /**
     * A fixed id means a later probe notification replaces an earlier one rather than stacking.
     */
    private static final int NOTIFICATION_ID = 42;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // On Android 8+ a notification posted to a channel that doesn't exist is not shown, so the
        // channel is created before notify.
        ensureChannel(context, manager);
        int flags =
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent launchIntent = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(
            context, 0, launchIntent, flags
        );
        // Priority and visibility apply before Android 8; from then on the channel's importance
        // and lockscreen setting decide.
        Notification notification = new NotificationCompat.Builder(
            context, CHANNEL_ID
        )
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("闹钟测试")
            .setContentText("响铃说明熄屏下也能准时触发")
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build();
        manager.notify(NOTIFICATION_ID, notification);
    }

    private void ensureChannel(Context context, NotificationManager manager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "闹钟测试",
            NotificationManager.IMPORTANCE_HIGH
        );
        // The system keeps a channel's sound and importance once it is created, and re-creating
        // the channel with the same id doesn't change them, so a different sound here needs a new
        // CHANNEL_ID.
        channel.setSound(
            Uri.parse(
                "android.resource://" +
                    context.getPackageName() +
                    "/raw/todo_reminder_alarm"
            ),
            new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
        );
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }
}
