/*
 * Checks that MainActivity's bridge has each of the five plugins registered under its expected id.
 */
package com.welbetec.todo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainActivityTest extends BridgeTestCase {

    @Test
    public void startsTheBridgeWithTheFivePlugins() {
        for (String name : new String[] {
            "AppUpdater", "MapNavigator", "BackgroundSettings", "AlarmProbe", "ReminderAlarm",
        }) {
            assertEquals(name, activity.getBridge().getPlugin(name).getId());
        }
    }
}
