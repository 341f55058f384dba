package com.torvitec.the_hot_chicken_project;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The Cordova app that hosts the AppDeploy plugin: CordovaActivity reads res/xml/config.xml, loads
 * its plugins and opens the content src (launchUrl).
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
