// Stand-in for Crashlytics (not served by any registry): breadcrumbs and exceptions go to the
// Android log instead of the crash reporting service.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
