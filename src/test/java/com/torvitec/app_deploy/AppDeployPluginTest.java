/*
 * Runs the AppDeploy plugin inside a Robolectric-built MainActivity and drives its actions the way
 * Cordova's bridge would. Each test starts a local HttpServer that answers from the served map. It
 * records ordinary requests in requests and Rollbar posts in rollbarItems. Snapshot ZIPs are built
 * in memory by zip() and must be put into served before the download action runs. call() blocks on
 * the plugin's callback and then drains the main looper, so the WebView loads that the plugin
 * posts are visible to the assertions. Rollback timing is tested by advancing the looper clock,
 * not by sleeping.
 */
package com.torvitec.app_deploy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.QueuedWork;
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
    /**
     * Advancing the main looper by exactly this many seconds is what lets the rollback tests see
     * the plugin's timer fire.
     */
    private static final int ROLLBACK_TIMEOUT = 15; // the manifest's RollbackTimeout

    /**
     * Created fresh before each test and stopped after it.
     */
    private HttpServer server;
    /**
     * Maps a request path to its response body. It is concurrent because the server's handler
     * thread reads it while the test thread writes it.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * The handler thread fills this queue and the tests drain it with poll(). The header part
     * reads "null" when no X-Token header was sent, because string concatenation renders null that
     * way.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>(); // "METHOD path header"
    private final BlockingQueue<String> rollbarItems = new LinkedBlockingQueue<>();

    private MainActivity activity;
    private SystemWebView webView;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, and url() reads the actual port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Rollbar traffic is kept apart so that reporter posts never appear among the download
            // requests the tests assert on.
            if (path.startsWith("/rollbar/")) {
                rollbarItems.add(new String(body, StandardCharsets.UTF_8));
            } else {
                requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("X-Token"));
            }
            byte[] answer = served.getOrDefault(path, "{}".getBytes());
            // Unknown non-Rollbar paths get a 404 with body "{}". For example, GET /missing.zip
            // yields the error "Received non-2xx HTTP response: 404 Not Found". Rollbar paths
            // always get a 200.
            exchange.sendResponseHeaders(served.containsKey(path) || path.startsWith("/rollbar/") ? 200 : 404, answer.length);
            exchange.getResponseBody().write(answer);
            // Closing ends the exchange. Without it the client would wait for more of the
            // response.
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Undoes the log redirection that start() turns on, so later tests stay quiet.
        ShadowLog.stream = null;
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the app (again, on the same data) and points Rollbar at the local server. */
    private void launch() {
        // setup() runs the lifecycle through resume, so onCreate has already called loadUrl. A
        // second launch() creates a new activity over the same files dir and preferences, which is
        // how the tests simulate an app restart.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(100);
        // Rollbar items sent after this point reach the server's /rollbar/ branch.
        Rollbar.setEndpoint(url("/rollbar/"));
    }

    /** The plugin as Cordova loaded it (Cordova would create it here if config.xml didn't load it at start). */
    private CordovaPlugin plugin() {
        // Looked up on every call, so that after a relaunch the new activity's plugin instance is
        // used.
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
        // execute must return true, meaning the action was handled. The answer may arrive later
        // from another thread.
        assertTrue(plugin().execute(action, new JSONArray(Arrays.asList(args)), callbackContext));
        // Throws TimeoutException if the plugin never sends a result within 10 seconds.
        PluginResult result = answer.get(10, TimeUnit.SECONDS);
        // Runs everything posted to the main thread, such as a page load after switchTo, before
        // the caller inspects the WebView.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static void assertOk(PluginResult result) {
        // getStatus returns an int, so the comparison uses the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("OK", result.getStrMessage());
    }

    private static void assertError(String message, PluginResult result) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the archive's central directory. toByteArray runs
        // only after that, so the archive is complete.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments come in name/content pairs. An odd count would throw
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** Serves and downloads a snapshot with a version.json and an android.html. */
    private void download(String hash, int timestamp) throws Exception {
        // For example, download("a", 1) serves /a.zip with a version.json of label "v1", hash "a"
        // and timestamp 1, which listSnapshots later reads back.
        served.put("/" + hash + ".zip", zip(
                "version.json", "{\"label\":\"v" + timestamp + "\",\"hash\":\"" + hash + "\",\"timestamp\":" + timestamp + "}",
                "android.html", "<html><head>" + scripts("../js/cordova.js") + "</head></html>\n"));
        assertOk(call("downloadAndExtract", "GET", url("/" + hash + ".zip"), new JSONObject()));
    }

    /** Minified script tags around the given cordova.js reference. */
    private static String scripts(String cordovaJs) {
        return "<script src=\"js/app.js\"></script><script src=\"" + cordovaJs + "\"></script><script src=\"js/main.js\"></script>";
    }

    private File snapshot(String hash) {
        // The test expects a snapshot to be extracted under filesDir/snapshots/<hash>, named after
        // the ZIP without ".zip".
        return new File(activity.getFilesDir(), "snapshots/" + hash);
    }

    private String lastLoadedUrl() {
        return shadowOf((WebView) webView).getLastLoadedUrl();
    }

    private String snapshotUrl(String hash) {
        // Appends the same query string that START_URL carries, so it can be compared with the URL
        // the plugin loads.
        return new File(snapshot(hash), "android.html").toURI() + "?platform=android";
    }

    @Test
    public void start() {
        // Prints the log to stdout for this test only.
        ShadowLog.stream = System.out;
        launch();
        assertEquals(START_URL, lastLoadedUrl());
        assertTrue(new File(activity.getFilesDir(), "snapshots").isDirectory());
        // Expects the plugin to have saved an installationUuid in the preferences file named after
        // the package.
        assertNotNull(activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getString("installationUuid", null));
        assertTrue(plugin() instanceof AppDeployPlugin);
    }

    @Test
    public void downloadAndExtract() throws Exception {
        launch();
        served.put("/abc.zip", zip("version.json", "{}", "js/app.js", "app();"));
        // The header object is passed as the third argument. The request log then shows it as
        // "POST /abc.zip secret".
        assertOk(call("downloadAndExtract", "POST", url("/abc.zip"), new JSONObject().put("X-Token", "secret")));
        assertEquals("POST /abc.zip secret", requests.poll());
        assertEquals("app();", new String(Files.readAllBytes(new File(snapshot("abc"), "js/app.js").toPath())));
        // The downloaded ZIP must not remain beside the extracted snapshot.
        assertFalse(new File(activity.getFilesDir(), "snapshots/abc.zip").exists());
    }

    @Test
    public void downloadAndExtractErrors() throws Exception {
        launch();
        // With only the method given, the URL check fails before any request is made.
        assertError("No \"url\" passed!", call("downloadAndExtract", "GET"));
        assertError("Can't parse \"url\" as a valid URL!", call("downloadAndExtract", "GET", "not a url", new JSONObject()));
        assertError("Received non-2xx HTTP response: 404 Not Found", call("downloadAndExtract", "GET", url("/missing.zip"), new JSONObject()));

        // An entry path that climbs out with ../ must be rejected. The test then confirms that
        // nothing was written outside the snapshot dir.
        served.put("/evil.zip", zip("../outside.html", "<html></html>"));
        assertError("Can't extract snapshot ZIP archive: java.io.IOException: ZIP entry is outside of the snapshot dir: ../outside.html",
                call("downloadAndExtract", "GET", url("/evil.zip"), new JSONObject()));
        assertFalse(new File(activity.getFilesDir(), "snapshots/outside.html").exists());
    }

    @Test
    public void listSnapshots() throws Exception {
        launch();
        download("a", 1);
        download("b", 2);
        // This directory has no version.json, so it is expected to be left out of the list, which
        // keeps the count at 2.
        assertTrue(snapshot("empty").mkdirs());

        JSONArray snapshots = new JSONArray(call("listSnapshots").getMessage());
        assertEquals(2, snapshots.length());
        // The list order is not fixed, so "a" is found by its hash.
        JSONObject a = snapshots.getJSONObject(0).getString("hash").equals("a") ? snapshots.getJSONObject(0) : snapshots.getJSONObject(1);
        assertEquals("v1", a.getString("label"));
        assertEquals(1, a.getInt("timestamp"));
    }

    @Test
    public void switchTo() throws Exception {
        launch();
        download("a", 1);
        assertOk(call("switchTo", "a"));
        assertEquals(snapshotUrl("a"), lastLoadedUrl());
        String html = new String(Files.readAllBytes(new File(snapshot("a"), "android.html").toPath()));
        // switchTo is expected to rewrite the relative ../js/cordova.js into the bundled asset URL
        // and leave the other script tags unchanged.
        assertEquals("<html><head>" + scripts("file:///android_asset/www/cordova.js") + "</head></html>\n", html);
    }

    @Test
    public void pageStartRedirectsToActiveSnapshot() throws Exception {
        launch();
        download("a", 1);
        call("switchTo", "a");

        // The relaunch loads the bundled start page again, even though snapshot "a" was switched
        // to before.
        launch();
        assertEquals(START_URL, lastLoadedUrl());
        // A page start for any URL other than START_URL must not trigger the redirect.
        shadowOf((WebView) webView).getWebViewClient().onPageStarted(webView, "https://example.org/", null);
        assertEquals(START_URL, lastLoadedUrl());
        shadowOf((WebView) webView).getWebViewClient().onPageStarted(webView, START_URL, null);
        assertEquals(snapshotUrl("a"), lastLoadedUrl());
    }

    @Test
    public void snapshotLoadedCancelsRollback() throws Exception {
        launch();
        download("a", 1);
        call("switchTo", "a");
        assertOk(call("snapshotLoaded"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ROLLBACK_TIMEOUT));
        // Because snapshotLoaded was called before the timeout passed, no snapshot may be marked
        // broken.
        assertEquals(0, new JSONArray(call("listBrokenSnapshots").getMessage()).length());
        assertEquals(snapshotUrl("a"), lastLoadedUrl());
    }

    @Test
    public void rollbackMarksBrokenAndSwitchesToNewestNotBroken() throws Exception {
        launch();
        // The download order differs from the timestamp order, which shows the fallback is chosen
        // by timestamp. When c (3) breaks, the newest remaining snapshot is b (2), not the most
        // recently downloaded one.
        download("a", 1);
        download("c", 3);
        download("b", 2);
        call("switchTo", "c");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ROLLBACK_TIMEOUT));
        assertEquals(new JSONArray().put("c").toString(), call("listBrokenSnapshots").getMessage());
        assertEquals(snapshotUrl("b"), lastLoadedUrl());

        // Each broken hash is saved, also when nothing else is written after it (all are broken).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ROLLBACK_TIMEOUT * 2));
        // Flushes pending asynchronous preference writes so the XML file on disk is complete
        // before it is read.
        QueuedWork.waitToFinish();
        // Reads the file itself rather than the preferences API, so the check covers what actually
        // reached disk.
        String saved = new String(Files.readAllBytes(new File(activity.getDataDir(), "shared_prefs/" + activity.getPackageName() + ".xml").toPath()));
        for (String hash : new String[] {"a", "b", "c"}) {
            assertTrue(saved, saved.contains("<string>" + hash + "</string>"));
        }
    }

    @Test
    public void deleteSnapshot() throws Exception {
        launch();
        download("a", 1);
        assertOk(call("deleteSnapshot", "a"));
        assertFalse(snapshot("a").exists());
        // Deleting a hash that has no snapshot still answers OK.
        assertOk(call("deleteSnapshot", "unknown"));
    }

    @Test
    public void errorsAreReportedToRollbarWithUserAndAppState() throws Exception {
        launch();
        JSONObject user = new JSONObject().put("id", "7").put("username", "cook").put("email", "cook@example.org").put("name", "Cook");
        // The user is stored as a JSON-quoted string that contains the JSON object. commit()
        // writes synchronously, so the plugin sees it on the next call.
        activity.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE).edit()
                .putString("user", JSONObject.quote(user.toString())).commit();

        call("downloadAndExtract", "GET", url("/missing.zip"), new JSONObject());

        String item;
        // Skips other Rollbar items until the one for the 404 arrives. Each wait fails after 10
        // seconds.
        do {
            item = rollbarItems.poll(10, TimeUnit.SECONDS);
            assertNotNull("no Rollbar item", item);
        } while (!item.contains("404"));
        JSONObject data = new JSONObject(item).getJSONArray("data").getJSONObject(0);
        JSONObject message = data.getJSONObject("body").getJSONObject("message");
        assertEquals("Received non-2xx HTTP response: 404 Not Found", message.getString("body"));
        assertEquals("7", data.getJSONObject("person").getString("id"));
        assertEquals("cook@example.org", data.getJSONObject("person").getString("email"));
        assertEquals("Cook", message.getString("user.name"));
        // This value is the query part of START_URL, which the app was launched with.
        assertEquals("platform=android", message.getString("queryString"));
        assertEquals("bundled", message.getString("bundledSnapshot.hash"));
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        launch();
        // An unknown action returns false. The callback is never used, so there is nothing to wait
        // for.
        assertFalse(plugin().execute("noSuchAction", new JSONArray(), new CallbackContext("callback", webView.getCordovaWebView())));
    }
}
