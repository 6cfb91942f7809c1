// Stand-in for Crashlytics' provider of a native session's files.
package com.google.firebase.crashlytics.internal;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

import java.io.File;

public interface NativeSessionFileProvider {
    File getMinidumpFile();

    File getMetadataFile();

    File getSessionFile();

    File getAppFile();

    File getDeviceFile();

    File getOsFile();

    CrashlyticsReport.ApplicationExitInfo getApplicationExitInto();
}
