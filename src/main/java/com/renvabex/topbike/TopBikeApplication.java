/*
 * Reads the Parse server URL from the manifest's com.parse.SERVER_URL meta-data, initializes Parse
 * with it, and only then calls HandleParse.init and setParseAcl.
 */
package com.renvabex.topbike;

import android.app.Application;
import android.content.pm.PackageManager;

import com.parse.Parse;

/**
 * The app's start: initializes Parse from the manifest's settings, then the link to the game.
 */
public class TopBikeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        String server;
        try {
            server = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("com.parse.SERVER_URL");
        } catch (PackageManager.NameNotFoundException e) {
            // The app looks up its own package, so this is unexpected; it is rethrown unchecked
            // since onCreate cannot declare it.
            throw new IllegalStateException(e);
        }
        // The builder reads com.parse.APPLICATION_ID itself, but not the server URL.
        Parse.initialize(new Parse.Configuration.Builder(this).server(server).build());
        HandleParse.init(this);
        HandleParse.setParseAcl();
    }
}
