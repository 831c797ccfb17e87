/*
 * Opens a navigation link for the web layer, trying a map app first and a browser second. open
 * resolves if either start succeeds and rejects with code NO_MAP otherwise.
 */
package com.welbetec.todo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 用高德地图应用或浏览器打开导航链接的原生插件。
 * 它只构造并启动 Intent；远端 HTTP(S) 页面从不加载到 WebView 中。
 */
@CapacitorPlugin(name = "MapNavigator")
public class MapNavigatorPlugin extends Plugin {

    @PluginMethod
    public void open(PluginCall call) {
        String appUrl = call.getString("appUrl");
        String webUrl = call.getString("webUrl");

        // Short-circuit: the web URL is tried only when the app URL is absent, has no accepted
        // scheme, or fails to start.
        if (openApp(appUrl) || openInBrowser(webUrl)) {
            call.resolve();
            return;
        }

        call.reject("没有可用的浏览器或地图应用", "NO_MAP");
    }

    private boolean openApp(String appUrl) {
        if (appUrl == null || appUrl.isEmpty()) return false;
        if (!appUrl.startsWith("amapuri://") && !appUrl.startsWith("androidamap://")) {
            return false;
        }
        return startView(appUrl, null);
    }

    private boolean openInBrowser(String webUrl) {
        if (webUrl == null || webUrl.isEmpty()) return false;
        // Only links under this single https prefix are opened; anything else falls through to
        // rejection.
        if (!webUrl.startsWith("https://uri.amap.com/")) return false;
        return startView(webUrl, Intent.CATEGORY_BROWSABLE);
    }

    private boolean startView(String url, String category) {
        try {
            Context context = getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (category != null) {
                intent.addCategory(category);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
