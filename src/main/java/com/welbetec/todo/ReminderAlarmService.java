/*
 * Runs when a reminder alarm fires. It builds a high-priority notification, moves to the
 * foreground under the reminder id and loops the alarm sound until the service is destroyed. The
 * start intent's extras are copied into the alarm page's intent and into both action broadcasts,
 * so each acts on the same id, title and body. The single MediaPlayer field is the only state kept
 * between calls; play and onDestroy both drop it through releasePlayer.
 */
package com.welbetec.todo;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * 提醒到点后的响铃：以提醒 id 为通知 id 转入前台，发一条带全屏闹钟页和「关闭」「稍后提醒」
 * 两个操作的高优先级通知，并循环播放闹钟铃声，直到 {@link ReminderAlarmActionReceiver} 停止本服务。
 */
public class ReminderAlarmService extends Service {

    private static final String CHANNEL_ID = "todo-reminder-alarm";
    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    private MediaPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing or empty title becomes the default string, and this replaced title is what the
        // notification and the alarm page show.
        int id = intent.getIntExtra("id", 0);
        String title = intent.getStringExtra("title");
        if (title == null || title.isEmpty()) {
            title = getString(R.string.reminder_alarm_default_title);
        }
        // An existing channel with this id is reused rather than duplicated. The channel has no
        // sound of its own because the sound comes from play.
        NotificationManagerCompat.from(this).createNotificationChannel(
            new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(getString(R.string.reminder_alarm_label))
                .setSound(null, null)
                .build()
        );
        // putExtras copies id, title and body from the start intent, then putExtra overrides title
        // with the possibly defaulted one. NEW_TASK is needed to start an activity from a
        // non-activity context.
        Intent alarmScreen = new Intent(this, ReminderAlarmActivity.class)
            .putExtras(intent)
            .putExtra("title", title)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(intent.getStringExtra("body"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setFullScreenIntent(PendingIntent.getActivity(this, id, alarmScreen, FLAGS), true)
            .addAction(0, getString(R.string.reminder_alarm_dismiss),
                action(intent, "com.welbetec.todo.alarm.DISMISS"))
            .addAction(0, getString(R.string.reminder_alarm_snooze),
                action(intent, "com.welbetec.todo.alarm.SNOOZE"))
            .build();
        // The notification id equals the reminder id, so a reminder's notification can be looked
        // up by its id. Going foreground here meets the duty of a service started as a foreground
        // service.
        startForeground(id, notification);
        play();
        // If the process is killed, the service is not restarted, so the alarm does not ring again
        // on its own.
        return START_NOT_STICKY;
    }

    /**
     * Both actions share request code id and the receiver component, and only their action strings
     * differ. That difference keeps the two PendingIntents distinct, so one does not overwrite the
     * other's extras.
     */
    private PendingIntent action(Intent alarm, String action) {
        Intent intent = new Intent(this, ReminderAlarmActionReceiver.class)
            .setAction(action)
            .putExtras(alarm);
        return PendingIntent.getBroadcast(this, alarm.getIntExtra("id", 0), intent, FLAGS);
    }

    private void play() {
        // Drops any player left from an earlier start, so a second alarm replaces the first sound
        // instead of playing over it.
        releasePlayer();
        AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        // Alarm usage routes the sound through the alarm volume stream.
        player = MediaPlayer.create(
            this, R.raw.todo_reminder_alarm, attributes, AudioManager.AUDIO_SESSION_ID_GENERATE
        );
        // create returns null when the media cannot be prepared. The toast reports this, while the
        // notification and foreground state stay in place.
        if (player == null) {
            Toast.makeText(this, R.string.reminder_alarm_play_failed, Toast.LENGTH_LONG).show();
            return;
        }
        player.setLooping(true);
        player.start();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        // Releasing the player here is what stops the looping sound once the service is stopped.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
