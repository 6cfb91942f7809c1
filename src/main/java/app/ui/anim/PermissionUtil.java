/*
 * Keeps the consent state in static fields, so the constructor is called for its side effects. It
 * points the class at a preferences file, copies every stored boolean into values and sets
 * lastModified. storeConsent writes a choice to both values and the file, and applyConsent runs
 * the registered callbacks whose key is granted. storeConsent and onPrivacyBannerClosed
 * dereference prefs, so a construction must come first.
 */
package app.ui.anim;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user's consent choice, shared by the whole app. Each option's value is stored as a boolean
 * under its key in the given preferences, beside the policy version and time of the choice and the
 * policy version whose update banner was closed.
 */
public class PermissionUtil {

    /**
     * None of these three entries is a boolean, so the constructor's load into values skips them;
     * the presence of POLICY alone marks a stored choice.
     */
    private static final String POLICY = "policy_version";
    private static final String TIME = "last_modified";
    private static final String BANNER_CLOSED = "banner_closed_version";

    private static final Map<String, Boolean> options = new LinkedHashMap<>();
    /**
     * One callback per key; adding a second for the same key replaces the first.
     */
    private static final Map<String, Runnable> callbacks = new HashMap<>();
    private static final HashMap<String, Boolean> values = new HashMap<>();
    private static SharedPreferences prefs;
    private static String policyVersion;

    /** When the stored choice was made, or null when there is none. */
    public static Date lastModified;

    /** Loads the choice stored in prefs, then runs onLoaded. */
    public PermissionUtil(SharedPreferences prefs, Context context, Runnable onLoaded, String policyVersion) {
        PermissionUtil.prefs = prefs;
        PermissionUtil.policyVersion = policyVersion;
        // Cleared first so keys from an earlier construction don't survive a reload.
        values.clear();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue() instanceof Boolean) {
                values.put(entry.getKey(), (Boolean) entry.getValue());
            }
        }
        // The 0 fallback of getLong is not reached after storeConsent, which writes TIME together
        // with POLICY.
        lastModified = isConsentStored() ? new Date(prefs.getLong(TIME, 0)) : null;
        onLoaded.run();
    }

    /** Registers an option the consent dialog asks about, with the box's initial state. */
    public static void addOption(String key, boolean defaultValue) {
        options.put(key, defaultValue);
    }

    /** Option key to its default. */
    public static Map<String, Boolean> getOptions() {
        return options;
    }

    /** The callback runs from applyConsent while the option is granted. */
    public static void addCallback(String key, Runnable callback) {
        callbacks.put(key, callback);
    }

    public static boolean isConsentStored() {
        return prefs != null && prefs.contains(POLICY);
    }

    /** True while no choice has been made. */
    public static boolean shouldShowDialog() {
        return !isConsentStored();
    }

    public static void applyConsent() {
        for (Map.Entry<String, Runnable> entry : callbacks.entrySet()) {
            if (hasPermission(entry.getKey())) {
                entry.getValue().run();
            }
        }
    }

    public static boolean hasPermission(String key) {
        // A key never stored, or stored as false, gives false.
        return Boolean.TRUE.equals(values.get(key));
    }

    /** True once the stored choice has been loaded in this process. */
    public static boolean isRuntimePermissionSupported() {
        return prefs != null;
    }

    /** The live map of key to granted; storeConsent updates this same map. */
    public static HashMap<String, Boolean> getConsentValues() {
        return values;
    }

    /** Stores the given values with the current time under the current policy version. */
    public static void storeConsent(Map<String, Boolean> choice) {
        // putAll keeps keys absent from choice, so a save only adds or overwrites keys and never
        // removes one.
        values.putAll(choice);
        lastModified = new Date();
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Boolean> entry : choice.entrySet()) {
            editor.putBoolean(entry.getKey(), entry.getValue());
        }
        editor.putString(POLICY, policyVersion).putLong(TIME, lastModified.getTime()).apply();
    }

    /** True for a choice made under an older policy until the banner is closed for this one. */
    public static boolean shouldShowPrivacyBanner() {
        // Example: choice stored under "v1", current "v2": true until onPrivacyBannerClosed writes
        // "v2"; a choice stored under "v2" never shows it.
        return isConsentStored()
                && !policyVersion.equals(prefs.getString(POLICY, null))
                && !policyVersion.equals(prefs.getString(BANNER_CLOSED, null));
    }

    public static void onPrivacyBannerClosed() {
        // POLICY is left unchanged, so the stored choice still counts as made under the old
        // version.
        prefs.edit().putString(BANNER_CLOSED, policyVersion).apply();
    }
}
