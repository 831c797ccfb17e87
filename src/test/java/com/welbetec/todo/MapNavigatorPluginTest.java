/*
 * Tests how MapNavigator picks a target. With activity checks on and no handlers, the call rejects
 * with code NO_MAP. Once a browser handles https, it opens the web URL as a browsable intent. Once
 * an app also handles the map scheme, it opens the app URL instead, even though the browser is
 * still there.
 */
package com.welbetec.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class MapNavigatorPluginTest extends BridgeTestCase {

    private static final String APP_URL = "amapuri://route/plan/?dlat=39.9&dlon=116.4";
    private static final String WEB_URL = "https://uri.amap.com/navigation?to=116.4,39.9";
    private static final String OPTIONS = "{\"appUrl\":\"" + APP_URL + "\",\"webUrl\":\"" + WEB_URL + "\"}";

    @Test
    public void opensTheMapAppElseTheBrowserElseRejects() throws Exception {
        // From here on, starting an activity that nothing handles fails.
        shadowOf(app).checkActivities(true);
        assertEquals("NO_MAP", call("MapNavigator", "open", OPTIONS).getJSONObject("error").getString("code"));

        handle("com.android.browser", Intent.ACTION_VIEW, "https");
        assertTrue(call("MapNavigator", "open", OPTIONS).getBoolean("success"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(WEB_URL, browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        handle("com.autonavi.minimap", Intent.ACTION_VIEW, "amapuri");
        assertTrue(call("MapNavigator", "open", OPTIONS).getBoolean("success"));
        assertEquals(APP_URL, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
