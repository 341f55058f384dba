/*
 * Connects JavaScript calls from a Cordova app to an AppDeploy instance, which it creates in
 * initialize and which every handler and onMessage then use. execute matches an action name,
 * queues the matching handler on Cordova's thread pool and returns at once; the handler's result
 * reaches JavaScript later through the CallbackContext. Each handler reads positional arguments
 * from the JSONArray, reports a missing argument as an error, and calls AppDeploy. It then turns
 * the returned AppDeployResult into a success or error callback, using isSuccess to choose and
 * message as the text. onMessage forwards page-start URLs so AppDeploy can follow navigation.
 */
package com.torvitec.app_deploy;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin class for the interaction between JavaScript and AppDeploy
 *
 */
public class AppDeployPlugin extends CordovaPlugin {

    /**
     * Null until initialize runs, so execute and onMessage depend on Cordova calling initialize
     * first; handlers on different pool threads share this one instance.
     */
    private AppDeploy appDeploy;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.log("[AppDeployPlugin]", "initialize.");
        this.appDeploy = new AppDeploy(cordova, webView);
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Stays true for the six known action names; false tells Cordova this plugin did not
        // handle the action.
        boolean handled = true;

        if (action.equals("downloadAndExtract")) {
            // Running on the pool keeps download and extraction off the calling thread; execute
            // returns before the work finishes.
            cordova.getThreadPool().execute(() -> downloadAndExtract(args, callbackContext));
        } else if (action.equals("switchTo")) {
            cordova.getThreadPool().execute(() -> switchTo(args, callbackContext));
        } else if (action.equals("listSnapshots")) {
            cordova.getThreadPool().execute(() -> listSnapshots(args, callbackContext));
        } else if (action.equals("listBrokenSnapshots")) {
            cordova.getThreadPool().execute(() -> listBrokenSnapshots(args, callbackContext));
        } else if (action.equals("deleteSnapshot")) {
            cordova.getThreadPool().execute(() -> deleteSnapshot(args, callbackContext));
        } else if (action.equals("snapshotLoaded")) {
            cordova.getThreadPool().execute(() -> snapshotLoaded(args, callbackContext));
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Treat arguments, call AppDeploy#downloadAndExtract and handle its results
     *
     * @param args
     * @param callbackContext
     */
    private void downloadAndExtract(JSONArray args, CallbackContext callbackContext) {
        Map<String, String> headers = new HashMap<>();

        // AppDeploy.downloadAndExtract arguments
        String httpMethod;
        // Expected argument layout is [httpMethod, url, headersObject]; a call with only ["GET"]
        // fails at index 1 with the "url" message, and nothing is downloaded.
        try {
            httpMethod = args.getString(0);
        } catch (JSONException e) {
            callbackContext.error("No \"httpMethod\" passed!");
            return;
        }

        String urlString;
        try {
            urlString = args.getString(1);
        } catch (JSONException e) {
            callbackContext.error("No \"url\" passed!");
            return;
        }

        JSONObject headersObject;
        try {
            headersObject = args.getJSONObject(2);
        } catch (JSONException e) {
            callbackContext.error("No \"headers\" passed!");
            return;
        }

        URL url;
        try {
            // A string with no scheme, such as "example.com/app.zip", makes java.net.URL throw
            // MalformedURLException, so the error callback fires here.
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            callbackContext.error("Can't parse \"url\" as a valid URL!");
            return;
        }

        // Treat "headers"
        Iterator<String> headerNames = headersObject.keys();
        // A header whose value cannot be read as a String is logged and skipped, so the download
        // still runs with the remaining headers.
        while (headerNames.hasNext()) {
            String headerName = headerNames.next();
            String headerValue;
            try {
                headerValue = headersObject.getString(headerName);
                headers.put(headerName, headerValue);
            } catch (JSONException e) {
                this.log("[AppDeployPlugin.downloadAndExtract]", "Can't read \"" + headerName + "\" header value as String.");
                e.printStackTrace();
            }
        }

        // Blocks this pool thread until AppDeploy finishes; the message goes to success or error
        // depending on isSuccess.
        AppDeployResult result = this.appDeploy.downloadAndExtract(httpMethod, url, headers);

        if (result.isSuccess) {
            callbackContext.success(result.message);
        } else {
            callbackContext.error(result.message);
        }
    }

    /**
     * Treat arguments, call AppDeploy#switchTo and handle its results
     *
     * @param args
     * @param callbackContext
     */
    private void switchTo(JSONArray args, CallbackContext callbackContext) {
        String snapshotHash;
        try {
            snapshotHash = args.getString(0);
        } catch (JSONException e) {
            callbackContext.error("No \"snapshotHash\" passed!");
            return;
        }

        // Same result mapping as downloadAndExtract: isSuccess picks the callback, and message is
        // passed through unchanged.
        AppDeployResult result = this.appDeploy.switchTo(snapshotHash);

        if (result.isSuccess) {
            callbackContext.success(result.message);
        } else {
            callbackContext.error(result.message);
        }
    }

    /**
     * Treat arguments, call AppDeploy#listSnapshots and handle its results
     *
     * @param args
     * @param callbackContext
     */
    private void listSnapshots(JSONArray args, CallbackContext callbackContext) {
        // args is not read; the call always ends in success, even when the list is empty.
        ArrayList<SnapshotInfo> snapshots = this.appDeploy.listSnapshots();

        JSONArray serializedSnapshots = new JSONArray();

        // Serialize each snapshot info and add to `serializedSnapshots`
        for (SnapshotInfo snapshot : snapshots) {
            JSONObject serializedSnapshot = new JSONObject();

            try {
                serializedSnapshot.put("label", snapshot.label);
                serializedSnapshot.put("hash", snapshot.hash);
                serializedSnapshot.put("timestamp", snapshot.timestamp);
            } catch (JSONException e) {
                // A snapshot whose fields fail to serialize is dropped, not reported, so the
                // returned array can be shorter than the list.
                continue;
            }

            serializedSnapshots.put(serializedSnapshot);
        }

        callbackContext.success(serializedSnapshots);
    }

    /**
     * List broken snapshots
     *
     * @param args
     * @param callbackContext
     */
    private void listBrokenSnapshots(JSONArray args, CallbackContext callbackContext) {
        // Wraps whatever AppDeploy reports as broken in a JSONArray; this handler has no error
        // path.
        JSONArray brokenSnapshots = new JSONArray(this.appDeploy.getBrokenSnapshots());
        callbackContext.success(brokenSnapshots);
    }

    /**
     * Treat arguments, call AppDeploy#deleteSnapshot and handle its results
     *
     * @param args
     * @param callbackContext
     */
    private void deleteSnapshot(JSONArray args, CallbackContext callbackContext) {
        String snapshotHash;
        try {
            snapshotHash = args.getString(0);
        } catch (JSONException e) {
            callbackContext.error("No \"snapshotHash\" passed!");
            return;
        }

        // The hash is passed as given; a hash that is not found is handled inside AppDeploy, and
        // its message reaches the error callback.
        AppDeployResult result = this.appDeploy.deleteSnapshot(snapshotHash);

        if (result.isSuccess) {
            callbackContext.success(result.message);
        } else {
            callbackContext.error(result.message);
        }
    }

    /**
     * Notify AppDeploy that a snapshot has been loaded
     *
     * @param args
     * @param callbackContext
     */
    private void snapshotLoaded(JSONArray args, CallbackContext callbackContext) {
        // Replies "OK" whatever AppDeploy does with the notification; args is ignored.
        this.appDeploy.onSnapshotLoaded();
        callbackContext.success("OK");
    }

    /**
     * Just {@link android.util.Log}.i
     *
     * @param tag
     * @param message
     */
    private void log(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public Object onMessage(String id, Object data) {
        // pageStarted(url)
        if ("onPageStarted".equals(id)) {
            // String.valueOf turns a null payload into the text "null" rather than throwing, so
            // AppDeploy always receives a non-null string.
            String currentURL = String.valueOf(data);
            this.appDeploy.onPageStarted(currentURL);
        }
        return null;
    }

}
