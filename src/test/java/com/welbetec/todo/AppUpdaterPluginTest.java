/*
 * Tests AppUpdater through the bridge. getVersion must report the test manifest's version. install
 * must download over HTTP into the cache dir and open the package installer through the app's file
 * provider. Missing, badly schemed or unpermitted requests must be rejected with fixed messages.
 */
package com.welbetec.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class AppUpdaterPluginTest extends BridgeTestCase {

    @Test
    public void getVersionReadsTheManifest() throws Exception {
        JSONObject data = call("AppUpdater", "getVersion", "{}").getJSONObject("data");
        assertEquals(1, data.getInt("versionCode"));
        assertEquals("1.0", data.getString("versionName"));
    }

    @Test
    public void installDownloadsTheApkAndStartsTheInstaller() throws Exception {
        // Port 0 lets the system pick a free port. The handler sends exactly the 9 bytes of the
        // body, matching the declared length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, 9);
            exchange.getResponseBody().write("apk bytes".getBytes());
            exchange.close();
        });
        server.start();
        // Grants the install permission, so install gets past its permission check.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
            assertTrue(call("AppUpdater", "install", "{\"url\":\"" + url + "\"}").getBoolean("success"));
        } finally {
            // Stopping in finally keeps a failing call from leaving the server bound for later
            // tests.
            server.stop(0);
        }
        File apk = new File(app.getCacheDir(), "duo-todo-update.apk");
        assertEquals("apk bytes", new String(Files.readAllBytes(apk.toPath())));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer receives a content URI under the file provider's cache path, not a file
        // path.
        assertEquals("content://com.welbetec.todo.fileprovider/cache/duo-todo-update.apk", installer.getDataString());
    }

    @Test
    public void installRejectsWhatItCannotInstall() throws Exception {
        assertEquals("缺少安装包地址", error("{}"));
        assertEquals("安装包地址不合法", error("{\"url\":\"ftp://127.0.0.1/a.apk\"}"));
        // No server listens here, so this case passes only if the missing permission is reported
        // with its own message. The call must also open the unknown-sources settings page for this
        // package.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("请先允许安装未知来源应用，然后重新点击更新", error("{\"url\":\"https://127.0.0.1/a.apk\"}"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.welbetec.todo", settings.getDataString());
    }

    /**
     * Returns the rejection message from the answer's error object.
     */
    private String error(String options) throws Exception {
        return call("AppUpdater", "install", options).getJSONObject("error").getString("message");
    }
}
