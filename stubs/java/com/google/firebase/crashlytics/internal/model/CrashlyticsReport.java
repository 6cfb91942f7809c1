// Stand-in for Crashlytics' report model (types only).
package com.google.firebase.crashlytics.internal.model;

public class CrashlyticsReport {
    public static class ApplicationExitInfo {
    }
}
