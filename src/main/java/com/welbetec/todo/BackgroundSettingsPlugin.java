/*
 * Helps reminders keep working in the background: it reports whether the app is exempt from
 * battery optimization, and opens the most specific settings page it can find for battery
 * exemption or auto-start control. Each open call walks an ordered list of intents through
 * tryStartActivity and stops at the first that resolves and starts. It then resolves with an
 * "opened" tag naming the step that worked. If every step fails, openFallbackSettings throws and
 * the call is rejected.
 */
package com.welbetec.todo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BackgroundSettings")
public class BackgroundSettingsPlugin extends Plugin {

    /**
     * Each row is {package, activity class} for an explicit auto-start page. Rows are tried in
     * order and the first that resolves wins, so one package can appear twice with alternative
     * activities.
     */
    private static final String[][] AUTOSTART_CANDIDATES = {
        {
            "com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity",
        },
        {
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        },
        {
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.optimize.boot.BootStartActivity",
        },
        {
            "com.coloros.safecenter",
            "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        },
        {
            "com.oppo.safe",
            "com.oppo.safe.permission.startup.StartupAppListActivity",
        },
        {
            "com.vivo.permissionmanager",
            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        },
        {
            "com.oneplus.security",
            "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
        },
    };

    /**
     * The main launcher screen of one of these packages is opened when no specific auto-start page
     * resolves.
     */
    private static final String[] MANAGER_PACKAGES = {
        "com.huawei.systemmanager",
        "com.miui.securitycenter",
        "com.coloros.safecenter",
        "com.oppo.safe",
        "com.vivo.permissionmanager",
        "com.oneplus.security",
    };

    @PluginMethod
    public void getStatus(PluginCall call) {
        try {
            JSObject result = new JSObject();
            result.put("batteryExempt", isIgnoringBatteryOptimizations());
            call.resolve(result);
        } catch (Exception exception) {
            call.reject("读取后台运行状态失败: " + exception, exception);
        }
    }

    @PluginMethod
    public void requestBatteryExemption(PluginCall call) {
        try {
            // When the app is already exempt, which is always the case below Android 6, the call
            // resolves with "already" and opens nothing.
            if (isIgnoringBatteryOptimizations()) {
                call.resolve(new JSObject().put("opened", "already"));
                return;
            }
            Context context = getContext();
            Uri packageUri = Uri.parse("package:" + context.getPackageName());
            // The direct request dialog comes first; if nothing handles it, the general exemption
            // list is tried, then the app's details page or the main settings.
            Intent dialog = new Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                packageUri
            );
            if (tryStartActivity(context, dialog)) {
                call.resolve(new JSObject().put("opened", "dialog"));
                return;
            }
            Intent list = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            if (tryStartActivity(context, list)) {
                call.resolve(new JSObject().put("opened", "list"));
                return;
            }
            openFallbackSettings(context);
            call.resolve(new JSObject().put("opened", "appSettings"));
        } catch (Exception exception) {
            call.reject("申请后台运行失败: " + exception, exception);
        }
    }

    @PluginMethod
    public void openAutoStartSettings(PluginCall call) {
        try {
            Context context = getContext();
            for (String[] candidate : AUTOSTART_CANDIDATES) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(candidate[0], candidate[1]));
                if (tryStartActivity(context, intent)) {
                    call.resolve(new JSObject().put("opened", "vendor"));
                    return;
                }
            }
            for (String managerPackage : MANAGER_PACKAGES) {
                Intent launchIntent = context
                    .getPackageManager()
                    .getLaunchIntentForPackage(managerPackage);
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher entry, so such packages are skipped.
                if (launchIntent != null && tryStartActivity(context, launchIntent)) {
                    call.resolve(new JSObject().put("opened", "manager"));
                    return;
                }
            }
            openFallbackSettings(context);
            call.resolve(new JSObject().put("opened", "appSettings"));
        } catch (Exception exception) {
            call.reject("打开自启动设置失败: " + exception, exception);
        }
    }

    private boolean tryStartActivity(Context context, Intent intent) {
        try {
            // Checking resolveActivity first avoids ActivityNotFoundException. The catch also
            // turns other start failures, such as a SecurityException for a non-exported
            // component, into false, so the caller moves on to its next option.
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                return false;
            }
            // getContext() is the plugin's Context, not necessarily an Activity, and starting an
            // activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. The flag is added
            // to the caller's intent object itself.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    private void openFallbackSettings(Context context) {
        Intent details = new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + context.getPackageName())
        );
        if (tryStartActivity(context, details)) {
            return;
        }
        Intent settings = new Intent(Settings.ACTION_SETTINGS);
        if (!tryStartActivity(context, settings)) {
            // This is thrown only when neither the app details page nor the main settings can
            // start; both public callers catch it and reject.
            throw new IllegalStateException("no settings page available");
        }
    }

    private boolean isIgnoringBatteryOptimizations() {
        // Battery optimization exemption exists from API 23; earlier releases have no such
        // restriction, so they count as exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        Context context = getContext();
        PowerManager powerManager = (PowerManager) context.getSystemService(
            Context.POWER_SERVICE
        );
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
