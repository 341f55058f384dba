/*
 * Manages web snapshots for a Cordova WebView. It downloads a ZIP over HTTP into the app's
 * files/snapshots directory and extracts it into a subdirectory named after the ZIP's base name.
 * It lists extracted snapshots by their version.json, and points the WebView at a chosen
 * snapshot's android.html after rewriting its cordova.js script tags. The active snapshot hash,
 * the set of broken snapshots and an installation UUID persist in SharedPreferences, while
 * currentSnapshot remembers in memory where the view was last sent. Each redirect arms a rollback
 * timer on a Handler; unless onSnapshotLoaded cancels it within rollbackTimeout seconds, the
 * current snapshot is marked broken and another unbroken one is switched to. Failures are logged
 * and sent to Rollbar together with device, app and user state.
 */
package com.torvitec.app_deploy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.rollbar.android.Rollbar;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * The class that performs the actual work of snapshot management.
 */
class AppDeploy {
    /**
     * Source of the Context, the Activity and its UI thread, which redirectToUrl needs for every
     * WebView call.
     */
    private CordovaInterface cordova;
    private CordovaWebView webView;
    private Context context;
    private Context appContext;
    private FileManager fileManager;
    /**
     * The only Handler used for rollback. cancelRollbackTimer clears everything queued on it, so
     * nothing else should be posted here.
     */
    private Handler rollbackHandler;

    /**
     * Private preferences file named after the package; it holds the keys activeSnapshotHash,
     * brokenSnapshots and installationUuid.
     */
    private SharedPreferences prefs;
    private String packageName;
    /**
     * Query part of the config.xml start URL, appended after "?" to every snapshot URL; blank when
     * config.xml gives no URL or no query.
     */
    private String defaultQueryString = "";

    /**
     * Points at files/snapshots/; each extracted snapshot is a subdirectory named by its hash, and
     * downloaded ZIPs sit here only until extraction deletes them.
     */
    private File snapshotsDir;
    /**
     * Built from the asset www/version.json; in this class it is read only for logging and for the
     * app state sent with error reports.
     */
    private SnapshotInfo bundledSnapshot;
    /**
     * Hash of the snapshot the view was last redirected to in this process; null means the
     * bundled-in page is showing. It isn't persisted, so it is null again after every restart.
     */
    private String currentSnapshot;

    /**
     * Read from the manifest meta-data "RollbarAccessToken"; stays null if the key is absent or
     * the package lookup fails, and is passed to Rollbar.init as is.
     */
    private String rollbarAccessToken;

    private final int DEFAULT_ROLLBACK_TIMEOUT = 15;  // rollback timeout in seconds
    /**
     * Seconds the JS app gets to call onSnapshotLoaded after a redirect; taken from the manifest
     * meta-data "RollbackTimeout", else DEFAULT_ROLLBACK_TIMEOUT.
     */
    private int rollbackTimeout;

    /**
     * Asset URL of the cordova.js shipped with the native app, which snapshot pages are rewired to
     * load.
     */
    private final String CORDOVA_JS_URL = "file:///android_asset/www/cordova.js";
    /**
     * Matches a script tag whose src attribute directly follows "<script ", is quoted with " or ',
     * and whose path is empty or ends in "/" before cordova.js plus any suffix, up to the first
     * </script> on the same line. For example src='js/cordova.js?v=2' matches, while
     * src="mycordova.js" does not.
     */
    final String CORDOVA_REGEX_STRING = "<script src=(\"|')([^\"']*/|)cordova\\.js[^\"']*(\"|')>.*?</script>";

    /**
     * Manifest meta-data "AppEnv", "unknown" when the key is missing; stays null if the package
     * lookup throws. Sent to Rollbar and in every app-state report.
     */
    private String env;

    /**
     * The class constructor. Performs one-time initial initialization.
     * @param cordova
     * @param webView
     */
    public AppDeploy(CordovaInterface cordova, CordovaWebView webView) {
        // The no-argument Handler binds to the current thread's Looper, so AppDeploy must be built
        // on a thread with one; rollback runnables then run on that thread.
        rollbackHandler = new Handler();
        this.cordova = cordova;
        this.webView = webView;

        // Both contexts are kept: context feeds FileManager, while appContext gives the package
        // name, preferences and the files directory.
        context = this.cordova.getContext();
        appContext = this.cordova.getActivity().getApplicationContext();

        packageName = appContext.getPackageName();
        prefs = appContext.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        fileManager = new FileManager(context);

        // The UUID is generated only on the first launch of an installation; later launches find
        // the stored value and keep it for app-state reports.
        if (getInstallationUuid() == null) {
            setInstallationUuid(UUID.randomUUID().toString());
        }

        try {
            log("[AppDeploy]", "Read AndroidManifest.xml file.");
            PackageManager packageManager = this.cordova.getActivity().getPackageManager();
            ApplicationInfo app = packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.GET_META_DATA
            );
            Bundle bundle = app.metaData;
            // getString with a default returns "unknown" only when the key is absent.
            env = bundle.getString("AppEnv", "unknown");
            rollbarAccessToken = bundle.getString("RollbarAccessToken");
            rollbackTimeout = bundle.getInt("RollbackTimeout", DEFAULT_ROLLBACK_TIMEOUT);
            log("[AppDeploy]", "App env: " + env);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the constructor goes on; env and rollbarAccessToken are left null and
            // handed to Rollbar.init below.
            rollbarError("[AppDeploy]", "Can't read settings from AndroidManifest.xml for package \"%s\": %s", packageName, e);
        }

        // Rollbar is set up with whatever token and environment were read; every later
        // rollbarError call reports through it.
        Rollbar.init(appContext, rollbarAccessToken, env);

        log("[AppDeploy]", "Read bundled-in version.json file.");
        // The bundled snapshot is read once at startup.
        bundledSnapshot = new SnapshotInfo(fileManager.readJsonAsset("www/version.json"));
        log("[AppDeploy]", "label: " + bundledSnapshot.label);
        log("[AppDeploy]", "hash: " + bundledSnapshot.hash);
        log("[AppDeploy]", "timestamp: " + bundledSnapshot.timestamp);

        ConfigXmlParser configXmlParser = new ConfigXmlParser(appContext);
        Uri defaultUrl = configXmlParser.readSrcUrl();
        if (defaultUrl != null) {
            // For a src such as "index.html?mode=kiosk" this yields "mode=kiosk"; a src without a
            // query gives a blank string rather than null.
            defaultQueryString = defaultUrl.getQuery() != null ? defaultUrl.getQuery() : "";
            log("[AppDeploy]", "Default query string: " + defaultQueryString);
        }
        else {
            defaultQueryString = "";
            log("[AppDeploy]", "ERROR: Can't read default query string, default to blank string.");
        }

        // Creation failure here is only logged; downloadSnapshot calls mkdirs on the same parent
        // again before writing.
        snapshotsDir = new File(appContext.getFilesDir() + "/snapshots/");
        log("[AppDeploy]", "Snapshots dir: " + snapshotsDir.getAbsolutePath());
        if (snapshotsDir.exists()) {
            log("[AppDeploy]", "Snapshots dir already exists.");
        }
        else {
            log("[AppDeploy]", "Snapshots dir doesn't exist, try to create it...");
            if (snapshotsDir.mkdirs()) {
                log("[AppDeploy]", "Snapshots dir successfully created.");
            }
            else {
                log("[AppDeploy]", "ERROR: Failed to create snapshots dir!");
            }
        }
    }

    /**
     * Downloads a snapshot and extracts it into the snapshots dir.
     * @param httpMethod
     * @param url
     * @param headers
     */
    public AppDeployResult downloadAndExtract(String httpMethod, URL url, Map<String, String> headers) {
        // downloadSnapshot's success message carries the snapshot hash, the ZIP's base name,
        // rather than status text. extractSnapshot uses that hash to find the ZIP and name the
        // target directory.
        AppDeployResult result = downloadSnapshot(httpMethod, url, headers);

        if (result.isSuccess) {
            String snapshotHash = result.message;

            result = extractSnapshot(snapshotHash);
        }

        // Holds the first failing result, or extractSnapshot's "OK" when both steps succeed.
        return result;
    }

    /**
     * Downloads a bundle in ZIP format by the given URL with the given HTTP method and headers.
     * @param httpMethod
     * @param url
     * @param headers
     */
    private AppDeployResult downloadSnapshot(String httpMethod, URL url, Map<String, String> headers) {
        // For a path "/builds/abc123.zip" the split gives ["", "builds", "abc123.zip"], so
        // snapshotName is "abc123.zip" and snapshotHash "abc123". Only the text before the first
        // dot is kept, so the name needs no other dot for extractSnapshot to find <hash>.zip.
        String[] pathComponents = url.getPath().split("/");
        // The last component of the path is the filename:
        String snapshotName = pathComponents[pathComponents.length - 1];
        // The first substring, without the ".zip" extension:
        String snapshotHash = snapshotName.split("\\.")[0];

        // Declared outside the try so the finally block can close them on every exit, including
        // each early error return.
        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;

        try {
            log("[AppDeploy.downloadAndExtract]", "Request to make: " + httpMethod + " " + url.toString());
            // setFollowRedirects is static and affects every HttpURLConnection in the process, not
            // just this one.
            HttpURLConnection.setFollowRedirects(true);

            // Open connection:
            try {
                connection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                return error("[AppDeploy.downloadSnapshot]", "Can't open HTTP URL connection to \"%s\": %s", url, e);
            }

            // Set HTTP method:
            try {
                connection.setRequestMethod(httpMethod);
            } catch (ProtocolException e) {
                e.printStackTrace();
                return error("[AppDeploy.downloadSnapshot]", "Can't set \"%s\" HTTP method: %s", httpMethod, e);
            }

            // Add headers:
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // headers must not be null; each entry sets, and so replaces, a request property
                // of the same name.
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            try {
                connection.connect();
            } catch (IOException e) {
                e.printStackTrace();
                return error("[AppDeploy.downloadSnapshot]", "Can't open the connection to %s %s: %s", httpMethod, url, e);
            }

            int responseCode;
            String responseMessage;
            // Get response code:
            try {
                responseCode = connection.getResponseCode();
                responseMessage = connection.getResponseMessage();
            } catch (IOException e) {
                e.printStackTrace();
                return error("[AppDeploy.downloadSnapshot]", "Can't get response code and message: %s", e);
            }

            // For example "404 Not Found", which is both logged and used in the error message
            // below.
            String responseText = responseCode + " " + responseMessage;
            log("[AppDeploy.downloadSnapshot]", "Response received: %s", responseText);

            // Expect a 2xx response, so we don't mistakenly save an error report
            // instead of snapshot:
            if(responseCode < 200 || responseCode >= 300){
                // Returning here leaves no file behind, because the output stream is opened only
                // after this check.
                return error("[AppDeploy.downloadSnapshot]", "Received non-2xx HTTP response: %s", responseText);
            }

            // Open input stream:
            try {
                input = connection.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
                return error("[AppDeploy.downloadSnapshot]", "Can't open input stream: %s", e);
            }

            // Open output stream, save to a file:
            String snapshotFilename = appContext.getFilesDir() + "/snapshots/" + snapshotName;
            log("[AppDeploy.downloadAndExtract]", "Snapshot will be saved at path: " + snapshotFilename);

            File snapshotFile = new File(snapshotFilename);
            // mkdirs returns false when the directory already exists, so the message appears only
            // when it was actually created.
            if (snapshotFile.getParentFile().mkdirs()) {
                log("[AppDeploy.downloadAndExtract]", "Parent directories have been created.");
            }

            try {
                // Opening a FileOutputStream truncates any earlier file of the same name, so a
                // repeated download overwrites the old ZIP.
                output = new FileOutputStream(snapshotFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return error("[AppDeploy.downloadSnapshot]", "Can't open output stream to %s: %s", snapshotFilename, e);
            }

            // Read from connection and write to file:
            try {
                byte buf[] = new byte[4096];
                float totalBytes = 0;  // just for debug purposes
                int len;
                // Copies in 4 KB chunks until read returns -1 at the end of the response body.
                while ((len = input.read(buf)) != -1) {
                    output.write(buf, 0, len);
                    totalBytes += len;
                }

                log("[AppDeploy.downloadSnapshot]", "Total bytes downloaded: %s", totalBytes);
            } catch (IOException e) {
                e.printStackTrace();
                return error("[AppDeploy.downloadSnapshot]", "Can't download snapshot to %s: %s", snapshotFilename, e);
            }

        } finally {
            // Runs on success and after every early return: closes the file, then the response
            // stream, then drops the connection; close failures are only logged.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    log("[AppDeploy.downloadAndExtract]", "ERROR: Can't close output stream! Continue app execution.");
                    e.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    log("[AppDeploy.downloadAndExtract]", "ERROR: Can't close input stream! Continue app execution.");
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Reached only when every step above succeeded.
        return success(snapshotHash);
    }

    /**
     * Unpacks snapshots/<hash>.zip into snapshots/<hash>/ and then deletes the ZIP. It returns
     * "OK", or an error result if the ZIP can't be opened or any entry fails.
     */
    private AppDeployResult extractSnapshot(String snapshotHash) {
        log("[AppDeploy.extractSnapshot]", "Start extracting snapshot %s", snapshotHash);

        String snapshotFilename = appContext.getFilesDir() + "/snapshots/" + snapshotHash + ".zip";
        log("[AppDeploy.extractSnapshot]", "Snapshot filename: %s", snapshotFilename);

        FileInputStream inputStream;

        try {
            inputStream = new FileInputStream(snapshotFilename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return error("[AppDeploy.extractSnapshot]", "Can't open snapshot file \"%s\": %s", snapshotFilename, e);
        }
        // Closing this stream in the finally block below also closes the wrapped file stream.
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);

        String snapshotDir = appContext.getFilesDir() + "/snapshots/" + snapshotHash + "/";
        log("[AppDeploy.extractSnapshot]", "Extract snapshot to %s", snapshotDir);

        try {
            ZipEntry zipEntry;
            // The trailing separator makes the prefix test exact: for dir /x/snapshots/abc/, an
            // entry "../abc2/f" resolves to /x/snapshots/abc2/f, fails startsWith and is rejected.
            // Without the separator it would pass as a prefix of "abc".
            String canonicalSnapshotDir = new File(snapshotDir).getCanonicalPath() + File.separator;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                // The entry name is appended to the directory string as is; it is only checked
                // after canonicalisation below.
                File newFile = new File(snapshotDir + zipEntry.getName());

                log("[AppDeploy.extractSnapshot]", "Unzipping %s to %s", zipEntry.getName(), newFile.getAbsolutePath());

                // Directory entries need no work because each file entry's parent directories are
                // created on demand.
                if (zipEntry.isDirectory()) {
                    log("[AppDeploy.extractSnapshot]", "Directory is found, skip it.");
                    continue;
                }

                if (!newFile.getCanonicalPath().startsWith(canonicalSnapshotDir)) {
                    // Throwing ends the whole extraction through the outer catch. Files written so
                    // far stay, and the ZIP is not deleted because the error return comes first.
                    throw new IOException("ZIP entry is outside of the snapshot dir: " + zipEntry.getName());
                }

                if (newFile.getParentFile().mkdirs()) {
                    log("[AppDeploy.extractSnapshot]", "Parent directories have been created.");
                }

                int count;
                byte[] buffer = new byte[2048];
                // An existing file at this path is overwritten.
                FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                BufferedOutputStream outputBuffer = new BufferedOutputStream(fileOutputStream, buffer.length);

                try {
                    // read returns -1 at the end of the current entry, not of the archive, so the
                    // outer loop then moves to the next entry.
                    while ((count = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                        outputBuffer.write(buffer, 0, count);
                    }

                    zipInputStream.closeEntry();
                    outputBuffer.flush();
                } finally {
                    // Closing the buffered stream also closes the underlying FileOutputStream,
                    // even when a write fails.
                    outputBuffer.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return error("[AppDeploy.extractSnapshot]", "Can't extract snapshot ZIP archive: %s", e);
        }
        finally {
            try {
                zipInputStream.close();
            } catch (IOException e) {
                log("[AppDeploy.extractSnapshot]", "ERROR: Can't close zip input stream! Continue app execution.");
                e.printStackTrace();
            }
        }

        // The ZIP is deleted only after a fully successful extraction; a failed delete is logged,
        // and the result stays "OK".
        if (new File(snapshotFilename).delete()) {
            log("[AppDeploy.extractSnapshot]", "ZIPed snapshot has been successfully deleted: %s", snapshotFilename);
        }
        else {
            log("[AppDeploy.extractSnapshot]", "ERROR: Can't delete ZIPed snapshot: %s", snapshotFilename);
        }

        return success("OK");
    }

    /**
     * Returns the list of cached snapshots in the in-memory representation.
     * @return
     */
    public ArrayList<SnapshotInfo> listSnapshots() {
        // Only direct subdirectories with a version.json that readJsonFile parses to non-null are
        // listed; leftover ZIP files are skipped because they aren't directories. Order follows
        // File.listFiles, which is unspecified.
        ArrayList<SnapshotInfo> snapshots = new ArrayList<SnapshotInfo>();

        for (File snapshotDir : snapshotsDir.listFiles()) {
            if (snapshotDir.isDirectory()) {
                File versionJsonFile = new File(snapshotDir, "version.json");

                if (versionJsonFile.exists()) {
                    JSONObject versionJson = fileManager.readJsonFile(versionJsonFile);

                    if (versionJson != null) {
                        // The rollback logic matches this SnapshotInfo's hash against directory
                        // names, so the hash in version.json has to equal the snapshot directory's
                        // name.
                        SnapshotInfo snapshotInfo = new SnapshotInfo(versionJson);

                        snapshots.add(snapshotInfo);
                    }
                }
            }
        }

        return snapshots;
    }

    /**
     * Saves the given snapshot hash as active and redirects the app view to this snapshot.
     * @param snapshotHash
     */
    public AppDeployResult switchTo(String snapshotHash) {
        // The hash is persisted first because redirectToActiveSnapshot reads it back from
        // preferences.
        setActiveSnapshotHash(snapshotHash);
        redirectToActiveSnapshot();

        // Always "OK": redirect failures are caught and logged inside redirectToActiveSnapshot and
        // never reach the caller.
        return success("OK");
    }

    /**
     * Redirects the app view to the HTML page from the active snapshot.
     */
    private void redirectToActiveSnapshot() {
        // Read from preferences, so a hash set in an earlier run is honoured after restart, when
        // currentSnapshot is null again.
        String activeSnapshot = getActiveSnapshotHash();

        // The bundled page stays in place. The timer is still armed, and if the page never reports
        // loaded it fires with currentSnapshot null and only reports.
        if (activeSnapshot == null) {
            log("[AppDeploy.redirectToActiveSnapshot]", "No active snapshot is set, use bundled-in snapshot.");

            // Begin waiting for rollback handler with bundled-in snapshot:
            initRollbackTimer();
        }
        else {
            log("[AppDeploy.redirectToActiveSnapshot]", "Active snapshot: %s", activeSnapshot);
            log("[AppDeploy.redirectToActiveSnapshot]", "Active snapshot: %s", currentSnapshot);

            // When the active snapshot is already showing, nothing reloads and no new timer is
            // armed.
            if (activeSnapshot.equals(currentSnapshot)) {
                log("[AppDeploy.redirectToActiveSnapshot]", "Snapshot %s is already in use, no need to redirect to it.", activeSnapshot);
            } else {
                File snapshotDir = new File(snapshotsDir, activeSnapshot);

                try {
                    String urlToRedirect;

                    // android.html is the snapshot's entry page; it is read, patched and loaded
                    // from the snapshot's own directory.
                    File indexFile = new File(snapshotDir, "android.html");
                    log("[AppDeploy.redirectToActiveSnapshot]", "File to redirect to: %s", indexFile.getAbsoluteFile());
                    String htmlSource = fileManager.readStringFile(indexFile);

                    // Replace any occurrences of the original cordova.js reference with the Cordova plugin bridge.

                    // Bridge to the Cordova plugin:
                    String newReference = "<script src=\"" + CORDOVA_JS_URL + "\"></script>";

                    // Search for occurrences of other cordova.js references:
                    Pattern cordovaRegex = Pattern.compile(CORDOVA_REGEX_STRING);
                    log("[AppDeploy.redirectToActiveSnapshot]", "Try to find cordova.js occurrences in android.html.");
                    // The find only picks a log message; replaceAll alone would be a no-op without
                    // matches.
                    boolean hasCordovaJsScriptTag = cordovaRegex.matcher(htmlSource).find();

                    // Replace other possible references with Cordova plugin bridge:
                    if (hasCordovaJsScriptTag) {
                        log("[AppDeploy.redirectToActiveSnapshot]", "cordova.js occurrences found, try to replace them.");
                        htmlSource = htmlSource.replaceAll(CORDOVA_REGEX_STRING, newReference);
                    }
                    else {
                        log("[AppDeploy.redirectToActiveSnapshot]", "(!) No cordova.js occurrences found, error?");
                    }

                    // Try to save updated android.html:
                    log("[AppDeploy.redirectToActiveSnapshot]", "Try to save updated android.html...");
                    // The patched HTML replaces the file on disk, so later redirects to this
                    // snapshot load the rewritten page.
                    FileWriter indexWriter = new FileWriter(indexFile);
                    try {
                        indexWriter.write(htmlSource);
                    } finally {
                        indexWriter.close();
                    }
                    log("[AppDeploy.redirectToActiveSnapshot]", "android.html saved successfully.");

                    // File.toURI gives a "file:/…/snapshots/abc/android.html" form; with query
                    // "mode=kiosk" the result ends "android.html?mode=kiosk", and with a blank
                    // query it ends in a bare "?".
                    urlToRedirect = indexFile.toURI().toString() + "?" + defaultQueryString;
                    log("[AppDeploy.redirectToActiveSnapshot]", "URL to redirect to: %s", urlToRedirect);

                    log("[AppDeploy.redirectToActiveSnapshot]", "Mark snapshot as current and try to redirect to it.");
                    // Set before the load starts, so that if the page never reports loaded, the
                    // rollback runnable blames this snapshot.
                    currentSnapshot = activeSnapshot;
                    redirectToUrl(urlToRedirect);
                }
                catch (Exception e) {
                    // Any failure, such as a missing android.html or a failed write, leaves
                    // currentSnapshot unchanged and arms no timer.
                    log("[AppDeploy.redirectToActiveSnapshot]", "ERROR: Can't redirect to %s: %s", activeSnapshot, e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Actually redirects a WebView to the given URL.
     * @param url
     */
    private void redirectToUrl(String url) {
        // WebView calls must run on the UI thread; clearing history right after the load keeps
        // Back from returning to the page that was replaced.
        cordova.getActivity().runOnUiThread(() -> {
            log("[AppDeploy.redirectToUrl]", "Redirecting to: " + url);
            webView.loadUrlIntoView(url, false);
            webView.clearHistory();
        });

        // Begin waiting for rollback handler:
        initRollbackTimer();
    }

    /**
     * Deletes the snapshot with the given hash.
     * @param snapshotHash
     */
    public AppDeployResult deleteSnapshot(String snapshotHash) {
        // Removes an extracted snapshot directory by hash. A snapshot that doesn't exist is
        // reported to Rollbar, but the result is still "OK".
        log("[AppDeploy.deleteSnapshot]", "Try to delete snapshot with hash: %s", snapshotHash);

        AppDeployResult result;

        // No .zip suffix is added, so this targets the extracted directory snapshots/<hash>.
        String snapshotFilename = appContext.getFilesDir() + "/snapshots/" + snapshotHash;
        log("[AppDeploy.deleteSnapshot]", "Snapshot filename: %s", snapshotFilename);

        File snapshotFile = new File(snapshotFilename);

        if (snapshotFile.exists()) {
            // Pass the path as a single argument so it can't be split into extra arguments:
            String[] deleteCommand = {"rm", "-r", snapshotFile.getAbsolutePath()};
            Runtime runtime = Runtime.getRuntime();

            try {
                // waitFor blocks the calling thread until rm exits; a non-zero exit status becomes
                // an IOException and so an error result.
                if (runtime.exec(deleteCommand).waitFor() != 0) {
                    throw new IOException("rm exited with an error");
                }
                log("[AppDeploy.deleteSnapshot]", "Snapshot \"%s\" has been successfully deleted: %s", snapshotHash, snapshotFilename);
                result = success("OK");
            } catch (IOException | InterruptedException e) {
                result = error("[AppDeploy.deleteSnapshot]", "Can't delete snapshot \"%s\" at path %s: %s", snapshotHash, snapshotFilename, e);
            }
        }
        else {
            // A missing snapshot counts as already deleted for the caller, though it is still
            // reported as an error.
            rollbarError("[AppDeploy.deleteSnapshot]", "Snapshot \"%s\" does't exist at path \"%s\".", snapshotHash, snapshotFilename);
            result = success("OK");
        }

        return result;
    }

    /**
     * Returns active snapshot hash.
     * @return
     */
    public String getActiveSnapshotHash() {
        // Null when no snapshot has ever been switched to, which keeps the bundled-in page.
        return prefs.getString("activeSnapshotHash", null);
    }

    /**
     * Saves new active snapshot hash to app settings.
     * @param newValue
     */
    public void setActiveSnapshotHash(String newValue) {
        prefs.edit().putString("activeSnapshotHash", newValue).apply();
    }

    /**
     * Returns list of broken snapshots.
     * @return
     */
    public Set<String> getBrokenSnapshots() {
        // getStringSet's returned set must not be modified, so a copy is returned that callers can
        // add to and pass to setBrokenSnapshots; absent key gives an empty set.
        return new HashSet<>(prefs.getStringSet("brokenSnapshots", new HashSet<>()));
    }

    /**
     * Saves new value to the list of broken snapshots.
     * @param newValue
     */
    public void setBrokenSnapshots(Set<String> newValue) {
        // apply writes asynchronously, but later getStringSet calls in this process already see
        // the new set.
        prefs.edit().putStringSet("brokenSnapshots", newValue).apply();
    }

    /**
     * Returns UUID of the current app installation.
     * @return
     */
    public String getInstallationUuid() {
        // Null only before the constructor stores the first generated UUID.
        return prefs.getString("installationUuid", null);
    }

    /**
     * Saves new UUID of the current app installation.
     * @param newValue
     */
    public void setInstallationUuid(String newValue) {
        prefs.edit().putString("installationUuid", newValue).apply();
    }

    /**
     * Executes when the onPageStarted event triggers.
     */
    public void onPageStarted(String currentUrl) {
        // Redirect only when a blank page or the bundled-in index page is being loaded:
        if ("file:///".equals(currentUrl) || currentUrl.startsWith("file:///android_asset/www/android.html")) {
            // Snapshot pages load from a "file:/…/snapshots/" URL, so they never enter this branch
            // and can't trigger another redirect here.
            log("[AppDeploy.onPageStarted]", "Try to redirect to active snapshot...");
            redirectToActiveSnapshot();
        }
    }

    /**
     * Executes when a snapshot has been loaded by the JS code.
     */
    public void onSnapshotLoaded() {
        // The snapshot has been loaded, so the rollback timer is no longer needed:
        log("[AppDeploy.onSnapshotLoaded]", "Current snapshot has been successfully loaded, try to cancel rollback timer.");
        // Removes the pending rollback runnable; the JS app must call this after each redirect
        // within rollbackTimeout seconds.
        cancelRollbackTimer();
    }

    /**
     * Initiates the rollback timer that is canceled when the snapshot
     * has been successfully loaded by the JS app.
     * If this timer is not canceled by success, the rollback logic is executed
     * that marks the current snapshot as broken and switches to the most recent
     * not broken snapshot.
     */
    private void initRollbackTimer() {
        log("[AppDeploy.initRollbackTimer]", "Try to cancel previous rollback timer if exists.");
        // Cancelling first keeps at most one rollback runnable pending, so each redirect restarts
        // the countdown.
        cancelRollbackTimer();

        // Put code inside this runnable to execute after delay:
        Runnable onRollbackTimer = () -> {
            // Runs on the Looper of the thread that created rollbackHandler.
            log("[AppDeploy.onRollbackTimer]", "Triggered after %s seconds of JS inactivity.", rollbackTimeout);

            // currentSnapshot is null only while the bundled page is showing in this process, so
            // there is no snapshot to mark or leave.
            if (currentSnapshot == null) {
                rollbarError("[AppDeploy.onRollbackTimer]", "Bundled-in snapshot is broken, nothing could be done.");
            }
            else {
                rollbarError("[AppDeploy.onRollbackTimer]", "Current snapshot is broken: %s", currentSnapshot);

                // Mark current snapshot as broken:

                Set<String> brokenSnapshots = getBrokenSnapshots();

                // currentSnapshot is already in the broken set; the set is left unchanged.
                if (brokenSnapshots.contains(currentSnapshot)) {
                    rollbarError("[AppDeploy.onRollbackTimer]", "ERROR: Snapshot %s is already marked as broken, this should not happen.", currentSnapshot);
                }
                else {
                    // Persisting the mark makes the snapshot excluded from later rollbacks after a
                    // restart too; activeSnapshotHash still names it until a switch happens.
                    brokenSnapshots.add(currentSnapshot);

                    setBrokenSnapshots(brokenSnapshots);
                    log("[AppDeploy.onRollbackTimer]", "Snapshot %s has been marked as broken.", currentSnapshot);
                }

                // Reload list of snapshots again:

                ArrayList<SnapshotInfo> notBrokenSnapshots = new ArrayList<SnapshotInfo>();

                // The broken set holds directory names while this compares version.json hashes,
                // which works only where the two are equal.
                for (SnapshotInfo snapshot : listSnapshots()) {
                    if (!brokenSnapshots.contains(snapshot.hash)) {
                        notBrokenSnapshots.add(snapshot);
                    }
                }

                // Choose most recent not broken snapshot:

                if (notBrokenSnapshots.size() == 0) {
                    // No switch is made: currentSnapshot and activeSnapshotHash keep naming the
                    // broken snapshot and the view isn't reloaded.
                    rollbarError("[AppDeploy.onRollbackTimer]", "All available snapshots are marked as broken, use bundled-in snapshot as the last option.");
                }
                else {
                    // The greatest element under SnapshotInfoComparator; among equal greatest
                    // elements Collections.max keeps the first one in listing order.
                    SnapshotInfo lastNotBrokenSnapshot = Collections.max(notBrokenSnapshots, new SnapshotInfoComparator());

                    log("[AppDeploy.onRollbackTimer]", "Found most recent not broken snapshot: %s.", lastNotBrokenSnapshot.hash);

                    // Switch to the most recent not broken snapshot:
                    switchTo(lastNotBrokenSnapshot.hash);
                }
            }
        };

        // Convert Android rollback timeout in seconds to milliseconds:
        int delayInMillis = rollbackTimeout * 1000;

        // With the default of 15 seconds the runnable runs after 15000 ms. switchTo inside it arms
        // a fresh timer through redirectToUrl, so rollback repeats snapshot by snapshot until one
        // loads or none remain.
        rollbackHandler.postDelayed(onRollbackTimer, delayInMillis);

        log("[AppDeploy.initRollbackTimer]", "Rollback timer will be triggered after %s seconds of JS inactivity.", rollbackTimeout);
    }

    /**
     * Cancels the rollback timer.
     * The rollback happens when the rollback timer expires
     * without the onSnapshotLoaded event.
     */
    private void cancelRollbackTimer() {
        // A null token removes every pending callback and message on this Handler, not just the
        // rollback runnable.
        rollbackHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Report error message to the Rollbar.com
     * @param tag
     * @param format
     * @param args
     */
    private void rollbarError(String tag, String format, Object... args) {
        // All args fill the format, and the first Throwable among them is also sent as the
        // exception. For example ("Can't open input stream: %s", e) gives a message with e's text
        // and reports e itself.
        String message = String.format(format, args);
        Throwable e = null;

        // Try to find exception among arguments:
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                e = (Throwable) arg;
                break;
            }
        }

        // Report as exception or just message to Rollbar:

        log(tag, "ERROR: " + message);
        // Person data is reloaded from native storage before each report, so a user change since
        // the last error is picked up.
        setRollbarPerson();
        Map<String, String> appState = getAppState();

        if (e == null) {
            Rollbar.reportMessage(message, "error", appState);
        }
        else {
            Rollbar.reportException(e, "error", message, appState);
            e.printStackTrace();
        }
    }

    /**
     * Extracts user data from the native storage.
     */
    private UserInfo getUserInfo() {
        // Reads the "NativeStorage" preferences file, key "user", each time it is called; nothing
        // is cached.
        SharedPreferences nativeStoragePrefs = cordova.getActivity().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
        return new UserInfo(nativeStoragePrefs, "user");
    }

    /**
     * Assigns app user to Rollbar
     */
    private void setRollbarPerson() {
        UserInfo userInfo = getUserInfo();
        Rollbar.setPersonData(userInfo.id, userInfo.username, userInfo.email);
    }

    /**
     * Returns app state, collects all the useful data.
     * @return
     */
    private Map<String, String> getAppState() {
        // Sent with every Rollbar report; entries such as environment, currentSnapshotHash or
        // activeSnapshotHash may hold null values.
        Map<String, String> appState = new HashMap<String, String>();

        appState.put("nativePlatform", "android");
        appState.put("environment", env);
        appState.put("queryString", defaultQueryString);

        // Store bundled-in snapshot info:
        if (bundledSnapshot == null) {
            // Keeps the report shape readable when no bundled snapshot info exists, using a
            // placeholder instead of three entries.
            appState.put("bundledSnapshot", "<NULL>");
        }
        else {
            appState.put("bundledSnapshot.label", bundledSnapshot.label);
            appState.put("bundledSnapshot.hash", bundledSnapshot.hash);
            appState.put("bundledSnapshot.timestamp", String.valueOf(bundledSnapshot.timestamp));
        }

        appState.put("currentSnapshotHash", currentSnapshot);
        appState.put("activeSnapshotHash", getActiveSnapshotHash());

        appState.put("device.brand", android.os.Build.BRAND);
        appState.put("device.board", android.os.Build.BOARD);
        appState.put("device.bootloader", android.os.Build.BOOTLOADER);
        appState.put("device.device", android.os.Build.DEVICE);
        appState.put("device.display", android.os.Build.DISPLAY);
        appState.put("device.fingerprint", android.os.Build.FINGERPRINT);
        appState.put("device.hardware", android.os.Build.HARDWARE);
        appState.put("device.id", android.os.Build.ID);
        appState.put("device.manufacturer", android.os.Build.MANUFACTURER);
        appState.put("device.model", android.os.Build.MODEL);
        appState.put("device.product", android.os.Build.PRODUCT);
        appState.put("device.version.codename", android.os.Build.VERSION.CODENAME);
        appState.put("device.version.incremental", android.os.Build.VERSION.INCREMENTAL);
        appState.put("device.version.release", android.os.Build.VERSION.RELEASE);
        appState.put("device.version.sdk", String.valueOf(android.os.Build.VERSION.SDK_INT));
        appState.put("device.installationUuid", getInstallationUuid());

        UserInfo userInfo = getUserInfo();

        appState.put("user.id", userInfo.id);
        appState.put("user.email", userInfo.email);
        appState.put("user.username", userInfo.username);
        appState.put("user.name", userInfo.name);
        appState.put("user.mobile", userInfo.mobile);
        appState.put("user.restaurantId", userInfo.restaurantId);
        appState.put("user.restaurantName", userInfo.restaurantName);

        return appState;
    }

    /**
     * Wraps AppDeployResult.
     * @param message
     */
    private AppDeployResult success(String message) {
        // The message becomes the result payload; for downloadSnapshot that payload is the
        // snapshot hash.
        return AppDeployResult.success(message);
    }

    /**
     * Wraps AppDeployResult.
     * Reports the error message to Rollbar.
     * @param tag
     * @param format
     * @param args
     */
    private AppDeployResult error(String tag, String format, Object... args) {
        // Reports to Rollbar before returning, so every error result a public method returns has
        // already been sent with app state.
        rollbarError(tag, format, args);

        // Formatted again from the same format and args, so the returned text matches the reported
        // one.
        String message = String.format(format, args);

        return AppDeployResult.error(message);
    }

    private void log(String tag, String format, Object... args) {
        // Every message passes through String.format, so any format specifiers in format are
        // expanded from args before logging at info level.
        String message = String.format(format, args);

        Log.i(tag, message);
    }
}
