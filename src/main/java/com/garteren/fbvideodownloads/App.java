/*
 * Initializes the Facebook SDK when the process starts, before any fragment runs a login or a
 * Graph request.
 */
package com.garteren.fbvideodownloads;

import android.app.Application;

import com.facebook.FacebookSdk;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
    }
}
