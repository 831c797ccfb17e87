/*
 * Full-screen alarm page, also shown over the lock screen, which displays the reminder's title and
 * body from its launch intent. Both buttons go through close. close first runs the receiver used
 * by the notification's dismiss action, passing only the reminder id. For snooze it then asks
 * ReminderAlarmPlugin for a new alarm ten minutes later. It finishes the page whether or not
 * snoozing succeeded.
 */
package com.welbetec.todo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 锁屏上也能显示的闹钟页：显示提醒标题和内容，「关闭」「稍后提醒」两个按钮与通知上的操作相同。
 */
public class ReminderAlarmActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the page appear above the keyguard, switch the screen on when it opens and keep it
        // on while it is in front.
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        setContentView(R.layout.activity_reminder_alarm);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.alarm_title)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.alarm_body)).setText(intent.getStringExtra("body"));
        findViewById(R.id.alarm_dismiss).setOnClickListener(view -> close(false));
        findViewById(R.id.alarm_snooze).setOnClickListener(view -> close(true));
    }

    private void close(boolean snooze) {
        Intent intent = getIntent();
        // A missing id extra reads as 0, and that 0 is what the receiver and snooze then use.
        int id = intent.getIntExtra("id", 0);
        // 与通知上的「关闭」相同：停止响铃并移除通知
        new ReminderAlarmActionReceiver().onReceive(this, new Intent().putExtra("id", id));
        if (snooze) {
            try {
                ReminderAlarmPlugin.snooze(
                    this, id, intent.getStringExtra("title"), intent.getStringExtra("body")
                );
                Toast.makeText(this, R.string.reminder_alarm_snoozed, Toast.LENGTH_SHORT).show();
            } catch (Exception exception) {
                Toast.makeText(this, R.string.reminder_alarm_snooze_failed, Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }
}
