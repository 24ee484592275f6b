/*
 * Keeps the application context in a static field set during onCreate, so static helpers can reach
 * it. getAppContext returns null until onCreate has run.
 */
package com.teltavex.configurator.paid.update;

import android.app.Application;
import android.content.Context;

/**
 * The application class; keeps the application context for the static helpers in ApiClient.
 */
public class KodiConfigurator extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
