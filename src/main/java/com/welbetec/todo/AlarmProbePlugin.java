/*
 * Schedules one exact test alarm for the web layer: the delay given by the caller becomes an
 * absolute wall-clock time, which goes to AlarmManager.setAlarmClock together with a broadcast to
 * AlarmProbeReceiver, and that time is returned to the caller.
 */
package com.welbetec.todo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 「排测试闹钟」：通过 AlarmManager.setAlarmClock 调度一次精确闹钟，
 * 到点由 {@link AlarmProbeReceiver} 发一条测试通知。
 */
@CapacitorPlugin(name = "AlarmProbe")
public class AlarmProbePlugin extends Plugin {

    @PluginMethod
    public void schedule(PluginCall call) {
        try {
            // The delay defaults to 60 seconds, and the 1000L literal makes the product a long, so
            // 60 adds 60000 ms to the current epoch time and large delays don't overflow int.
            int delaySeconds = call.getInt("delaySeconds", 60);
            long triggerAt = System.currentTimeMillis() + delaySeconds * 1000L;
            Context context = getContext();
            AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                call.reject("AlarmManager 不可用");
                return;
            }
            int flags =
                PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE;
            // Request code 0 with the same component intent yields the same PendingIntent each
            // time, so a new schedule replaces any probe still pending instead of adding a second
            // alarm.
            PendingIntent operation = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, AlarmProbeReceiver.class),
                flags
            );
            Intent launchIntent = context
                .getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
            PendingIntent showIntent = PendingIntent.getActivity(
                context,
                0,
                launchIntent,
                flags
            );
            alarmManager.setAlarmClock(
                new AlarmManager.AlarmClockInfo(triggerAt, showIntent),
                operation
            );
            JSObject result = new JSObject();
            result.put("triggerAt", triggerAt);
            call.resolve(result);
        } catch (Exception exception) {
            call.reject("排测试闹钟失败: " + exception, exception);
        }
    }
}
