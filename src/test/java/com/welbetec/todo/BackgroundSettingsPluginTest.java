/*
 * Tests BackgroundSettings by installing the settings pages it could open one at a time, all in
 * one fixed other package. Each time, the test reads which page the plugin chose from the resolved
 * opened value. Pages accumulate across calls, so each later assertion shows that the newly added
 * page ranks above those already present.
 */
package com.welbetec.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;

public class BackgroundSettingsPluginTest extends BridgeTestCase {

    @Test
    public void batteryExemptionOpensTheFirstPageThatExists() throws Exception {
        assertFalse(call("BackgroundSettings", "getStatus", "{}").getJSONObject("data").getBoolean("batteryExempt"));
        // With no settings page installed yet, the request does not succeed.
        assertFalse(call("BackgroundSettings", "requestBatteryExemption", "{}").getBoolean("success"));
        // App details alone gives appSettings; adding the battery-optimization list gives list;
        // adding the request dialog gives dialog.
        assertEquals("appSettings", opened("requestBatteryExemption", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package"));
        assertEquals("list", opened("requestBatteryExemption", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, null));
        assertEquals("dialog", opened("requestBatteryExemption", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "package"));

        // Once the shadow power manager reports the app as exempt, getStatus says so and the
        // request answers already.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals(true, data("getStatus").getBoolean("batteryExempt"));
        assertEquals("already", data("requestBatteryExemption").getString("opened"));
    }

    @Test
    public void autoStartSettingsPreferTheVendorPageThenTheManagerApp() throws Exception {
        // Starting an activity that nothing handles now fails, as it would on a device.
        shadowOf(app).checkActivities(true);
        assertEquals("appSettings", opened("openAutoStartSettings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package"));
        assertEquals("manager", opened("openAutoStartSettings", Intent.ACTION_MAIN, null));
        ComponentName vendor = new ComponentName(
            "com.vivo.permissionmanager",
            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
        );
        // Added last, the vendor component is chosen over both the manager app and app details.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(vendor);
        assertEquals("vendor", data("openAutoStartSettings").getString("opened"));
        assertEquals(vendor, shadowOf(app).getNextStartedActivity().getComponent());
    }

    private JSONObject data(String method) throws Exception {
        return call("BackgroundSettings", method, "{}").getJSONObject("data");
    }

    /** Installs a page for the action, calls the method, checks that it started that page. */
    private String opened(String method, String action, String scheme) throws Exception {
        // Every page goes into the same package with the action as its class name, so repeated
        // calls add pages rather than replace them.
        handle("com.oppo.safe", action, scheme);
        String opened = data(method).getString("opened");
        assertEquals(action, shadowOf(app).getNextStartedActivity().getAction());
        return opened;
    }
}
