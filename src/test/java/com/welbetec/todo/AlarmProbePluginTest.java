/*
 * Checks the AlarmProbe plugin through the bridge. schedule must resolve with a trigger time, and
 * the alarm it sets, once fired, must post the probe notification.
 */
package com.welbetec.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class AlarmProbePluginTest extends BridgeTestCase {

    @Test
    public void scheduleSetsAnAlarmClockThatPostsTheTestNotification() throws Exception {
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        long before = System.currentTimeMillis();
        long triggerAt = call("AlarmProbe", "schedule", "{\"delaySeconds\":5}")
            .getJSONObject("data").getLong("triggerAt");
        // With delaySeconds 5, the trigger must fall 5000 to 5999 ms after the time read before
        // the call. With no options the window is 60000 to 60999 ms, a 60-second default.
        assertTrue(triggerAt - before >= 5000 && triggerAt - before < 6000);
        before = System.currentTimeMillis();
        triggerAt = call("AlarmProbe", "schedule", "{}").getJSONObject("data").getLong("triggerAt");
        assertTrue(triggerAt - before >= 60000 && triggerAt - before < 61000);

        ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(triggerAt, alarm.getTriggerAtMs());
        // Sending the stored operation acts as the alarm firing. Idling the main looper runs what
        // that posts before notification 42 is looked up.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
            .getNotification(42);
        assertEquals("todo-alarm-probe", notification.getChannelId());
        assertEquals("闹钟测试", notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
