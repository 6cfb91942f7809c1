package app.packages;

import android.content.Context;

import app.util.SdkVersion;

public class InstantAppDetector {
  private static Boolean cachedInstantApp;
  private static Context cachedContext;

  /**
   * Caches the answer per application context and recomputes it for a different one. Synchronized
   * so the two static fields always change together.
   */
  public static synchronized boolean isInstantApp(final Context context) {
    Context appContext = context.getApplicationContext();
    if (cachedContext != null && cachedInstantApp != null && cachedContext == appContext) {
      return cachedInstantApp;
    }
    cachedInstantApp = null;
    if (SdkVersion.isAtLeastOreo()) { // the package manager reports this directly
      cachedInstantApp = appContext.getPackageManager().isInstantApp();
    } else {
      // fall back to class detection, the runtime class only exists in an Instant App
      try {
        context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
        cachedInstantApp = Boolean.TRUE;
      } catch (ClassNotFoundException e) {
        cachedInstantApp = Boolean.FALSE;
      }
    }
    cachedContext = appContext;
    return cachedInstantApp;
  }
}
