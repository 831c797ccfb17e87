/*
 * Handles taps on a reminder alarm's actions. It stops the alarm service and cancels the
 * notification whose id came in the intent (0 if missing). For the snooze action alone, it asks
 * ReminderAlarmPlugin.snooze to schedule the alarm again with the intent's title and body.
 */
package com.welbetec.todo;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderAlarmActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        int id = intent.getIntExtra("id", 0);
        context.stopService(new Intent(context, ReminderAlarmService.class));

        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        }

        // Any action other than snooze ends here, after the alarm has already been silenced.
        if (!"com.welbetec.todo.alarm.SNOOZE".equals(intent.getAction())) {
            return;
        }

        try {
            ReminderAlarmPlugin.snooze(
                context,
                id,
                intent.getStringExtra("title"),
                intent.getStringExtra("body")
            );
        } catch (Exception ignored) {
            // 贪睡闹钟调度失败不崩溃（通知已取消），提醒可能未重新排上
        }
    }
}
