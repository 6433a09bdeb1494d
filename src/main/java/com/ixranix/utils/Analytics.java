package com.ixranix.utils;

import android.util.Log;

import com.crashlytics.android.answers.CustomEvent;

/**
 * Usage events of the app, written to the log.
 */
public class Analytics {

    private static final Analytics INSTANCE = new Analytics();

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        // Relies on the event's toString; it is only logged, nothing is sent.
        Log.i("Analytics", event.toString());
    }
}
