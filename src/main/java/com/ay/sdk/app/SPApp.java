/*
 * Keeps the running Application in a static field from onCreate on; before that, the getter gives
 * null.
 */
package com.ay.sdk.app;

import android.app.Application;

public class SPApp extends Application {
    public static SPApp sInstance;

    public static SPApp getApplicationInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }
}
