/*
 * Registers the app's five native plugins with the Capacitor bridge before super.onCreate, because
 * the bridge is built there and needs them already registered.
 */
package com.welbetec.todo;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AppUpdaterPlugin.class);
        registerPlugin(MapNavigatorPlugin.class);
        registerPlugin(BackgroundSettingsPlugin.class);
        registerPlugin(AlarmProbePlugin.class);
        registerPlugin(ReminderAlarmPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
