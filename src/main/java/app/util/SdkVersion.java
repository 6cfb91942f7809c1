/*
 * Reports whether the device's API level is at least KitKat or at least Oreo.
 */
package app.util;

import android.os.Build;

public final class SdkVersion {

  public static boolean isAtLeastKitKat() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  public static boolean isAtLeastOreo() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }
}
