/*
 * Wraps a Context to answer questions about packages: the permissions of the calling process,
 * application info, labels and package info from PackageManager, whether the binder caller is an
 * instant app, and whether a package belongs to a uid. Each method reads only the held context, so
 * instances keep no other state. When the caller is this app itself, isCallerInstantApp hands off
 * to InstantAppDetector, which caches its answer.
 */
package app.packages;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Process;

import app.util.SdkVersion;

public class ContextPackageHelper {

  protected final Context context;

  public ContextPackageHelper(final Context context) {
    this.context = context;
  }

  public int checkCallingPermission(final String permission) {
    // When the current thread is not handling an IPC call, this checks this app's own permissions
    // instead of a caller's.
    return context.checkCallingOrSelfPermission(permission);
  }

  public ApplicationInfo getAppInfo(
      final String pName, final int flags) throws PackageManager.NameNotFoundException {

    return context.getPackageManager().getApplicationInfo(pName, flags);
  }

  public CharSequence getAppLabel(
      final String pName) throws PackageManager.NameNotFoundException {

    // Flags 0 is enough for the label; an uninstalled name throws NameNotFoundException from
    // getApplicationInfo.
    return context.getPackageManager().getApplicationLabel(
        context.getPackageManager().getApplicationInfo(pName, 0));
  }

  public PackageInfo getPackageInfo(
      final String pName, final int flags) throws PackageManager.NameNotFoundException {

    return context.getPackageManager().getPackageInfo(pName, flags);
  }

  public boolean isCallerInstantApp() {
    // the caller is this app itself
    if (Binder.getCallingUid() == Process.myUid()) {
      return InstantAppDetector.isInstantApp(context);
    }

    if (SdkVersion.isAtLeastOreo()) {
      // getNameForUid can return null for a uid with no name, which falls through to false.
      String name = context.getPackageManager().getNameForUid(Binder.getCallingUid());
      if (name != null) {
        return context.getPackageManager().isInstantApp(name);
      }
    }

    // Before Oreo, a caller from another process is always reported as not an instant app.
    return false;
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  public final boolean isPackageOwnedByUid(final int uid, final String packageName) {
    if (SdkVersion.isAtLeastKitKat()) {
      try {
        final AppOpsManager appOps =
            (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps != null) {
          // checkPackage throws SecurityException when the package is not owned by the uid; the
          // catch below turns that into false.
          appOps.checkPackage(uid, packageName);
          return true;
        } else {
          throw new NullPointerException(
              "context.getSystemService(Context.APP_OPS_SERVICE) is null");
        }
      } catch (SecurityException e) {
        return false;
      }
    } else {
      // Before KitKat, the uid's package list is scanned by name; a null name or a null list gives
      // false.
      final String[] packages = context.getPackageManager().getPackagesForUid(uid);
      if (packageName != null && packages != null) {
        for (int i = 0; i < packages.length; i++) {
          if (packageName.equals(packages[i])) {
            return true;
          }
        }
      }
      return false;
    }
  }
}
