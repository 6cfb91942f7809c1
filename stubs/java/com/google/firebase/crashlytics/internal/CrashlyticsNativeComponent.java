// Stand-in for Crashlytics' native crash component interface.
package com.google.firebase.crashlytics.internal;

import com.google.firebase.crashlytics.internal.model.StaticSessionData;

public interface CrashlyticsNativeComponent {
    NativeSessionFileProvider getSessionFileProvider(String sessionId);

    boolean hasCrashDataForCurrentSession();

    boolean hasCrashDataForSession(String sessionId);

    void prepareNativeSession(String sessionId, String generator, long startedAtSeconds, StaticSessionData sessionData);
}
