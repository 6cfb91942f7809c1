// Stand-in for Crashlytics' internal logger: writes to android.util.Log.
package com.google.firebase.crashlytics.internal;

import android.util.Log;

/**
 * Skips Crashlytics' log-level check, so every message is logged.
 */
public final class Logger {
    private static final Logger INSTANCE = new Logger();
    private static final String TAG = "FirebaseCrashlytics";

    public static Logger getLogger() {
        return INSTANCE;
    }

    public void d(String msg) {
        Log.d(TAG, msg);
    }

    public void i(String msg) {
        Log.i(TAG, msg);
    }
}
