/*
 * Sends a named analytics event that carries one "action" string to Firebase Analytics, and writes
 * the same pair to the Crashlytics log, but only when both permission checks pass.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;

import app.ui.anim.PermissionUtil;
import com.sytetor.ocrscreenshot.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AnalyticsLogger {

    public static void logEvent(Context context, String eventKey, String eventBody) {
        // If either check fails, the call returns silently, so neither the event nor the
        // Crashlytics breadcrumb is recorded.
        if (PermissionUtil.isRuntimePermissionSupported() && PermissionUtil.hasPermission(context.getString(R.string.permission_app_analytics))) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();
            params.putString("action", eventBody);
            mFirebaseAnalytics.logEvent(eventKey, params);
            FirebaseCrashlytics.getInstance().log("Send Event: category: " + eventKey + " action: " + eventBody);
        }
    }
}
