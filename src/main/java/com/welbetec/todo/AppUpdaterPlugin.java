/*
 * Gives the web layer the installed version code and name, and installs an update by downloading
 * an APK from an http(s) URL into the cache directory and opening the system installer on it. On
 * Android 8+ install first needs the unknown-sources permission; without it the settings page
 * opens and the call is rejected so the user can retry. The download runs on its own thread, which
 * settles the call.
 */
package com.welbetec.todo;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 读取当前版本，并下载安装包后调起系统安装器的 Capacitor 原生更新插件。
 */
@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {

    /**
     * The download cap is 200 × 1024 × 1024 = 209,715,200 bytes.
     */
    private static final long MAX_APK_BYTES = 200L * 1024L * 1024L;

    @PluginMethod
    public void getVersion(PluginCall call) {
        try {
            Context context = getContext();
            PackageInfo packageInfo = context
                .getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            long code;
            // getLongVersionCode exists from API 28; older releases only have the int versionCode
            // field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                code = packageInfo.getLongVersionCode();
            } else {
                code = packageInfo.versionCode;
            }
            JSObject result = new JSObject();
            result.put("versionCode", code);
            // A null versionName is sent as an empty string.
            result.put(
                "versionName",
                packageInfo.versionName == null ? "" : packageInfo.versionName
            );
            call.resolve(result);
        } catch (Exception exception) {
            call.reject("读取版本信息失败", exception);
        }
    }

    @PluginMethod
    public void install(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("缺少安装包地址");
            return;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            call.reject("安装包地址不合法");
            return;
        }

        Context context = getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!context.getPackageManager().canRequestPackageInstalls()) {
                Intent settings = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + context.getPackageName())
                );
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settings);
                call.reject("请先允许安装未知来源应用，然后重新点击更新");
                return;
            }
        }

        // Network I/O is not allowed on the main thread, so the download and the installer launch
        // run on a new thread.
        new Thread(() -> {
            try {
                // The fixed file name makes each update overwrite the last one, and a file that
                // can't be deleted rejects the call.
                File apkFile = new File(context.getCacheDir(), "duo-todo-update.apk");
                if (apkFile.exists() && !apkFile.delete()) {
                    call.reject("无法清理旧的安装包");
                    return;
                }

                HttpURLConnection connection = (HttpURLConnection) new URL(url)
                    .openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                connection.setInstanceFollowRedirects(true);

                try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(apkFile)) {
                    byte[] buffer = new byte[8192];
                    long total = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        // The total is checked before writing, so the file never grows past the
                        // cap: with 8192-byte reads, the read that pushes the total past
                        // 209,715,200 throws and is not written.
                        if (total > MAX_APK_BYTES) {
                            throw new IllegalStateException("安装包超过大小限制");
                        }
                        output.write(buffer, 0, read);
                    }
                } finally {
                    // This runs even when reading throws, releasing the connection before the
                    // exception reaches the outer catch.
                    connection.disconnect();
                }

                // The authority must match a FileProvider declared by the app, and the cache file
                // must fall under its configured paths; otherwise this throws and the call is
                // rejected.
                Uri uri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    apkFile
                );
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Putting the URI in ClipData as well lets the read grant travel with the intent
                // to the installer.
                intent.setClipData(ClipData.newRawUri("apk", uri));
                context.startActivity(intent);
                // The call resolves once the installer screen is launched, not when installation
                // finishes.
                call.resolve();
            } catch (Exception exception) {
                call.reject("下载安装包失败，请稍后重试", exception);
            }
        }).start();
    }
}
