/*
 * Reads and writes the app's screenshot, shake, sound, overlay and notification settings as static
 * accessors over the default shared preferences. Each getter supplies its own default when the key
 * was never written, and each setter writes one key with apply(). Because apply() updates the
 * in-memory preferences at once, a getter called right after a setter already sees the new value.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class AppPrefs {
    /**
     * Keys in the default shared preferences; renaming any of them leaves values stored under the
     * old key unread, and getters then fall back to their defaults.
     */
    private static String screenshotPathKey = "screenshot_path";
    private static String shakeEnabledKey = "is_shake_enabled";
    private static String soundEnabledKey = "is_sound_enabled";
    private static String overlayEnabledKey = "is_overlay_enabled";
    private static String shakeCountKey = "shake_count";
    private static String shakeSensitivityKey = "shake_sensitivity";
    private static String notificationEnabledKey = "is_notification_enabled";

    /**
     * Returns the stored path, or else probes known screenshot folders; the probed result is never
     * saved, so the probing repeats on every call until setScreenshotPath stores a value.
     */
    public static String getScreenshotPath(Context context) {
        String prefValue = PreferenceManager.getDefaultSharedPreferences(context).getString(screenshotPathKey, null);
        if (prefValue == null) {
            // No stored path: use the first known screenshot folder that exists, else the first one.
            String[] locations = new String[]{Environment.getExternalStorageDirectory().toString() + "/Pictures/Screenshots/", Environment.getExternalStorageDirectory().toString() + "/Screenshots/", Environment.getExternalStorageDirectory().toString() + "/DCIM/Screenshots/"};
            // Kept apart because the loop below overwrites prefValue with each location it tries.
            String prefValueDefault = locations[0];
            for (String location : locations) {
                if ((new File(prefValue = location)).isDirectory()) {
                    return prefValue;
                }
            }
            prefValue = prefValueDefault;
        }
        return prefValue;
    }

    public static int getShakeCount(Context context) {
        // Defaults to 3 when unset; no range check is made here or in setShakeCount.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(shakeCountKey, 3);
    }

    public static int getShakeSensitivity(Context context) {
        // Defaults to 1 when unset; the stored int is returned as written.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(shakeSensitivityKey, 1);
    }

    public static boolean isNotificationEnabled(Context context) {
        // With no stored value, this is true below Android 13 (TIRAMISU) and false on Android 13
        // and later.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(notificationEnabledKey, Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU);
    }

    public static boolean isOverlayEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(overlayEnabledKey, false);
    }

    public static boolean isShakeEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(shakeEnabledKey, true);
    }

    public static boolean isSoundEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(soundEnabledKey, true);
    }

    public static void setNotificationEnabled(boolean isEnabled, Context context) {
        // Like the other setters, this writes through apply(), which persists to disk in the
        // background and reports no failure to the caller.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(notificationEnabledKey, isEnabled);
        editor.apply();
    }

    public static void setOverlayEnabled(boolean isEnabled, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(overlayEnabledKey, isEnabled);
        editor.apply();
    }

    public static void setScreenshotPath(String path, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(screenshotPathKey, path);
        editor.apply();
    }

    public static void setShakeCount(int shakeCount, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(shakeCountKey, shakeCount);
        editor.apply();
    }

    public static void setShakeEnabled(boolean isEnabled, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(shakeEnabledKey, isEnabled);
        editor.apply();
    }

    public static void setShakeSensitivity(int shakeSensitivity, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(shakeSensitivityKey, shakeSensitivity);
        editor.apply();
    }

    public static void setSoundEnabled(boolean isEnabled, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(soundEnabledKey, isEnabled);
        editor.apply();
    }

}
