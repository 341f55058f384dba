package com.torvitec.app_deploy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.rollbar.android.Rollbar;
import com.sun.net.httpserver.HttpServer;
import com.torvitec.the_hot_chicken_project.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the plugin inside the app that MainActivity starts, calling its actions as Cordova's bridge
 * does. A local server stands in for the snapshot host and for Rollbar's endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDeployPluginTest {
    private static final String START_URL = "file:///android_asset/www/android.html?platform=android";
    private static final int ROLLBACK_TIMEOUT = 15; // the manifest's RollbackTimeout

    private HttpServer server;
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>(); // "METHOD path header"
    private final BlockingQueue<String> rollbarItems = new LinkedBlockingQueue<>();

    private MainActivity activity;
    private SystemWebView webView;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("/rollbar/")) {
                rollbarItems.add(new String(body, StandardCharsets.UTF_8));
            } else {
                requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("X-Token"));
            }
            byte[] answer = served.getOrDefault(path, "{}".getBytes());
            exchange.sendResponseHeaders(served.containsKey(path) || path.startsWith("/rollbar/") ? 200 : 404, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        ShadowLog.stream = null;
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the app (again, on the same data) and points Rollbar at the local server. */
    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(100);
        Rollbar.setEndpoint(url("/rollbar/"));
    }

    /** The plugin as Cordova loaded it (Cordova would create it here if config.xml didn't load it at start). */
    private CordovaPlugin plugin() {
        return webView.getCordovaWebView().getPluginManager().getPlugin("AppDeploy");
    }

    /** Calls an action as the bridge does and waits for its answer and the UI work it posts. */
    private PluginResult call(String action, Object... args) throws Exception {
        CompletableFuture<PluginResult> answer = new CompletableFuture<>();
        CallbackContext callbackContext = new CallbackContext("callback", webView.getCordovaWebView()) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                answer.complete(pluginResult);
            }
        };
        assertTrue(plugin().execute(action, new JSONArray(Arrays.asList(args)), callbackContext));
        PluginResult result = answer.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static void assertOk(PluginResult result) {
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("OK", result.getStrMessage());
    }

    private static void assertError(String message, PluginResult result) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** Serves and downloads a snapshot with a version.json and an android.html. */
    private void download(String hash, int timestamp) throws Exception {
        served.put("/" + hash + ".zip", zip(
                "version.json", "{\"label\":\"v" + timestamp + "\",\"hash\":\"" + hash + "\",\"timestamp\":" + timestamp + "}",
                "android.html", "<html><head>\n<script src=\"../js/cordova.js\"></script>\n</head></html>\n"));
        assertOk(call("downloadAndExtract", "GET", url("/" + hash + ".zip"), new JSONObject()));
    }

    private File snapshot(String hash) {
        return new File(activity.getFilesDir(), "snapshots/" + hash);
    }

    private String lastLoadedUrl() {
        return shadowOf((WebView) webView).getLastLoadedUrl();
    }

    private String snapshotUrl(String hash) {
        return new File(snapshot(hash), "android.html").toURI() + "?platform=android";
    }

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        launch();
        assertEquals(START_URL, lastLoadedUrl());
        assertTrue(new File(activity.getFilesDir(), "snapshots").isDirectory());
        assertNotNull(activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getString("installationUuid", null));
        assertTrue(plugin() instanceof AppDeployPlugin);
    }
}
