package com.welbetec.todo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the launcher does and talks to its bridge as the web page does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTestCase.NoServiceWorkers.class)
public abstract class BridgeTestCase {

    protected Application app;
    protected MainActivity activity;
    /**
     * Counter for callback ids. call pre-increments it, so a test's first call uses "1", and each
     * new test instance starts again from 0.
     */
    private int lastCallbackId;

    @Before
    public void startApp() {
        // Gives the shadow WebView a current package before MainActivity builds its bridge.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.39";
        ShadowWebView.setCurrentWebViewPackage(webView);
        app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs the activity through create, start and resume, so the bridge and its plugins
        // exist when the test body runs.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Hands one message to androidBridge.postMessage; returns the script that answers it. */
    protected String post(String message) throws Exception {
        // Matching on the quoted key and value means id 1 cannot match an answer for id 10,
        // because the closing quote must follow the digits.
        String callbackId = "\"callbackId\":\"" + new JSONObject(message).getString("callbackId") + "\"";
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message);
        // Idling runs posted main-thread work, and the 10 ms sleeps give work on other threads
        // time to finish. After about ten seconds in all, the test fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.contains(callbackId)) {
                return script;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + message);
    }

    /** Calls a plugin method as the web page does; returns what fromNative is given. */
    protected JSONObject call(String pluginId, String method, String options) throws Exception {
        String script = post(new JSONObject()
            .put("type", "message")
            .put("callbackId", String.valueOf(++lastCallbackId))
            .put("pluginId", pluginId)
            .put("methodName", method)
            .put("options", new JSONObject(options))
            .toString());
        // The answer's JSON is everything between the first '(' and the last ')' of the evaluated
        // script.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    /** Installs another app's activity that handles the action. */
    protected void handle(String packageName, String action, String scheme) {
        // The action string doubles as the class name, so each action gets its own component
        // within a package.
        ComponentName component = new ComponentName(packageName, action);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // An intent matches only if all its categories are in the filter, so listing these three
        // lets plain, browsable and launcher-style intents through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /** Robolectric has no service worker controller; the bridge only hands it a client. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
