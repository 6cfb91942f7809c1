// Stand-in for Firebase Crashlytics: logs what the app sends instead of uploading it.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    /**
     * Starts false here; the real SDK collects by default.
     */
    private volatile boolean enabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
        Log.i(TAG, "collection enabled: " + enabled);
    }

    public void log(String msg) {
        if (enabled) Log.i(TAG, "log: " + msg);
    }
}
