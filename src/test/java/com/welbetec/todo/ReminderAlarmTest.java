/*
 * Exercises the reminder alarm path end to end: scheduling through the bridge, firing the stored
 * alarm, and running ReminderAlarmService on the intent it started. It also covers ending the
 * alarm from either notification action or from the alarm page. Robolectric records service starts
 * without running them, so ring builds and runs the service itself. assertStopped then checks the
 * recorded stop together with the removed notification.
 */
package com.welbetec.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class ReminderAlarmTest extends BridgeTestCase {

    /**
     * Mirrors the plugin's private ten-minute snooze delay: 600000 ms.
     */
    private static final long SNOOZE_MILLIS = 10L * 60L * 1000L;

    @Test
    public void scheduleSetsAnAlarmClockThatRingsAndCancelRemovesIt() throws Exception {
        // One hour (3600000 ms) ahead; the resolved data must echo this time unchanged.
        long triggerAt = System.currentTimeMillis() + 3600000L;
        String options = "{\"id\":7,\"triggerAt\":" + triggerAt + ",\"title\":\"交房租\",\"body\":\"今天截止\"}";
        assertEquals(triggerAt, call("ReminderAlarm", "schedule", options).getJSONObject("data").getLong("triggerAt"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(triggerAt, alarm.getTriggerAtMs());

        // Gives every media source a 1000 ms duration, so MediaPlayer.create succeeds and no
        // failure toast appears, as checked below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Firing the operation records a start of ReminderAlarmService, which ring then checks and
        // runs.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = ring(shadowOf(app).getNextStartedService(), 7);
        assertEquals(2, notification.actions.length);
        assertEquals(
            new ComponentName(app, ReminderAlarmActivity.class),
            shadowOf(notification.fullScreenIntent).getSavedIntent().getComponent()
        );
        assertNull(ShadowToast.getLatestToast());

        // schedule rejects when either id or triggerAt is missing, so success is false in both
        // calls.
        assertFalse(call("ReminderAlarm", "schedule", "{\"triggerAt\":" + triggerAt + "}").getBoolean("success"));
        assertFalse(call("ReminderAlarm", "schedule", "{\"id\":7}").getBoolean("success"));
        // Cancelling with the same id removes the pending alarm, leaving none.
        assertTrue(call("ReminderAlarm", "cancel", "{\"id\":7}").getBoolean("success"));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void notificationActionsStopTheRingingAndSnoozeRingsAgainLater() throws Exception {
        // no sound can be played here: the notification shows all the same
        ring(reminder(8), 8).actions[0].actionIntent.send();
        assertEquals("闹钟铃声无法播放", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertStopped(8);
        assertNull(alarms().peekNextScheduledAlarm());

        long before = System.currentTimeMillis();
        // actions[1] is snooze: the ring stops and one alarm falls due 600000 ms after the click,
        // with 5000 ms allowed for time spent in the test.
        ring(reminder(7), 7).actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertStopped(7);
        long triggerAt = alarms().peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(triggerAt >= before + SNOOZE_MILLIS && triggerAt < before + SNOOZE_MILLIS + 5000);
    }

    @Test
    public void alarmScreenShowsTheReminderAndItsButtonsActLikeTheActions() {
        // The page is built from the reminder intent itself, which carries the same extras the
        // service copies into its full-screen intent.
        ReminderAlarmActivity screen = Robolectric.buildActivity(ReminderAlarmActivity.class, reminder(8)).setup().get();
        assertEquals("交房租", ((TextView) screen.findViewById(R.id.alarm_title)).getText().toString());
        assertEquals("今天截止", ((TextView) screen.findViewById(R.id.alarm_body)).getText().toString());
        screen.findViewById(R.id.alarm_dismiss).performClick();
        assertStopped(8);
        assertTrue(screen.isFinishing());
        assertNull(alarms().peekNextScheduledAlarm());

        long before = System.currentTimeMillis();
        screen = Robolectric.buildActivity(ReminderAlarmActivity.class, reminder(7)).setup().get();
        screen.findViewById(R.id.alarm_snooze).performClick();
        assertStopped(7);
        assertTrue(screen.isFinishing());
        // Only a lower bound is checked here. The snoozed toast, rather than the failure toast,
        // shows that rescheduling did not throw.
        assertTrue(alarms().peekNextScheduledAlarm().getTriggerAtMs() >= before + SNOOZE_MILLIS);
        assertEquals("已推迟，稍后会再次提醒", ShadowToast.getTextOfLatestToast());
    }

    /** Runs the service as Android would for the intent; returns its notification. */
    private Notification ring(Intent intent, int id) {
        assertEquals(new ComponentName(app, ReminderAlarmService.class), intent.getComponent());
        // startCommand(0, 1) means no flags and start id 1, as for a first start.
        Robolectric.buildService(ReminderAlarmService.class, intent).create().startCommand(0, 1);
        // The service posts under the reminder id, so that id finds the notification.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        assertEquals("交房租", notification.extras.getString(Notification.EXTRA_TITLE));
        return notification;
    }

    private Intent reminder(int id) {
        return new Intent(app, ReminderAlarmService.class)
            .putExtra("id", id)
            .putExtra("title", "交房租")
            .putExtra("body", "今天截止");
    }

    private void assertStopped(int id) {
        // The latest recorded stop must be this service, and the reminder's notification must be
        // gone.
        assertEquals(ReminderAlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }
}
