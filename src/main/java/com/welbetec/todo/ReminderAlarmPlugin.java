/*
 * Lets the web page schedule and cancel exact per-reminder alarms, and lets the alarm page snooze
 * one. Both scheduling paths end in the private static schedule. It pairs an alarm-clock show
 * intent, which opens the app's launcher page, with an operation intent. The operation starts
 * ReminderAlarmService carrying the id, title and body. cancel rebuilds that same operation for
 * the id, which is how AlarmManager finds the alarm to remove.
 */
package com.welbetec.todo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 待办提醒闹钟：每条提醒（按 id）一个 AlarmManager.setAlarmClock 精确闹钟，
 * 到点启动 {@link ReminderAlarmService} 响铃；同一 id 再次调度会替换原闹钟。
 */
@CapacitorPlugin(name = "ReminderAlarm")
public class ReminderAlarmPlugin extends Plugin {

    /**
     * Ten minutes: 10 × 60 × 1000 = 600000 ms.
     */
    private static final long SNOOZE_MILLIS = 10L * 60L * 1000L;

    @PluginMethod
    public void schedule(PluginCall call) {
        Integer id = call.getInt("id");
        Long triggerAt = call.getLong("triggerAt");
        // Only id and triggerAt are required; a missing title or body travels on as a null extra.
        if (id == null || triggerAt == null) {
            call.reject("缺少提醒 id 或提醒时间");
            return;
        }
        try {
            schedule(getContext(), id, triggerAt, call.getString("title"), call.getString("body"));
            JSObject result = new JSObject();
            // The resolved data holds just the trigger time that was passed in.
            result.put("triggerAt", triggerAt);
            call.resolve(result);
        } catch (Exception exception) {
            call.reject("排提醒闹钟失败: " + exception, exception);
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        Integer id = call.getInt("id");
        if (id == null) {
            call.reject("缺少提醒 id");
            return;
        }
        // PendingIntent matching ignores extras, so the null title and body still match the alarm
        // set for this id. The call resolves whether or not such an alarm existed.
        getContext().getSystemService(AlarmManager.class).cancel(operation(getContext(), id, null, null));
        call.resolve();
    }

    /** 贪睡：从现在起 {@link #SNOOZE_MILLIS} 后再次响铃；调度失败时抛出异常。 */
    public static void snooze(Context context, int id, String title, String body) {
        schedule(context, id, System.currentTimeMillis() + SNOOZE_MILLIS, title, body);
    }

    private static void schedule(Context context, int id, long triggerAt, String title, String body) {
        Intent launchIntent = context
            .getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        // The request code is the reminder id, so each reminder has its own show intent. The
        // system opens it when the user taps the alarm-clock indicator.
        PendingIntent showIntent = PendingIntent.getActivity(
            context,
            id,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        context.getSystemService(AlarmManager.class).setAlarmClock(
            new AlarmManager.AlarmClockInfo(triggerAt, showIntent),
            operation(context, id, title, body)
        );
    }

    /**
     * Because the request code is the id, every call for one id yields an equal PendingIntent.
     * FLAG_UPDATE_CURRENT refreshes its extras, and setAlarmClock with an equal operation replaces
     * the earlier alarm.
     */
    private static PendingIntent operation(Context context, int id, String title, String body) {
        Intent intent = new Intent(context, ReminderAlarmService.class)
            .putExtra("id", id)
            .putExtra("title", title)
            .putExtra("body", body);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // From API 26 on, a service started from the background must run in the foreground, so the
        // alarm uses a foreground-service PendingIntent there; older releases start a plain
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, id, intent, flags);
        }
        return PendingIntent.getService(context, id, intent, flags);
    }
}
