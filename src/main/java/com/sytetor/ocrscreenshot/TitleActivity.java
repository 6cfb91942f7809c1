/*
 * Hosts the settings screen and drives analytics consent and permission requests. onCreate adds
 * the settings fragment, registers enableAnalytics as the callback for the analytics consent
 * option, and builds a PermissionUtil that receives showConsentDialog. That method either shows
 * the consent dialog or applies stored consent. Dialog button presses arrive in onButtonClicked
 * and are mapped by dialog title to permission requests or settings screens. Each time the
 * activity resumes it stops ScreenshotService and cancels all of the app's notifications, which is
 * how the notification's stop action ends capturing.
 */
package com.sytetor.ocrscreenshot;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.atomic.AtomicReference;

import consent.ConsentDialogFragment;
import app.ui.anim.PermissionUtil;
import app.dialog.MessageDialogFragment;
import app.settings.ScreenshotSettingsFragment;

// Title screen; requests permissions from dialog buttons
public class TitleActivity extends AppCompatActivity implements MessageDialogFragment.ButtonListener {

    /**
     * Turns on Analytics and Crashlytics collection; registered in onCreate as the callback for
     * the analytics consent option.
     */
    private void enableAnalytics() {

        // Analytics OPT IN PREFERENCE
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled( true);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    private void showConsentDialog(Bundle savedInstanceState) {

        // Register the analytics option when none exist yet
        if (!PermissionUtil.isConsentStored() && PermissionUtil.getOptions().isEmpty()) {
            // Added only when no consent is stored and no options exist, so later creations do not
            // register the option twice.
            PermissionUtil.addOption(getString(R.string.permission_app_analytics),
                    true);
        }

        // The dialog appears only on a fresh start, not on recreation, and only when
        // PermissionUtil asks for it; otherwise stored consent is applied.
        if (savedInstanceState == null
                && PermissionUtil.shouldShowDialog()) {

            ConsentDialogFragment gdprDialogFragment = new ConsentDialogFragment();
            gdprDialogFragment.setPrivacyUrl(
                    "https://www.app-vendor.example/privacy/apps");
            gdprDialogFragment.setOptions(getResources().getStringArray(R.array.app_analytics))
                    .show(getFragmentManager(), "gdprDialog");
        } else{
            PermissionUtil.applyConsent();
        }
    }

    @Override
    public void onButtonClicked(String title,
                                MessageDialogFragment.ButtonType buttonType) {

        // Request codes are 102 for storage, 101 for overlay settings, 104 for notification
        // permission and 105 for notification settings; an unknown title does nothing.
        if (title.equals("storage_permission_dialog")) {

            // 102
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    102);

        } else if (title.equals("overlay_permission_dialog")) {

            // The overlay settings screen exists from M onward; older levels need no request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 101
                startActivityForResult(
                        new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())), 101);
            }

        } else if (title.equals("notification_permission_key")) {

            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.POST_NOTIFICATIONS},
                    104);

        } else if (title.equals("notification_disable_dialog")) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 105
                startActivityForResult(
                        new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName()),
                        105);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView( R.layout.title_activity);

        // Adding the fragment only without saved state keeps a recreated activity from stacking a
        // second copy over the restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container,
                            ScreenshotSettingsFragment.newInstance(),
                            "TitleFragment")
                    .commit();
        }

        // Use the custom action bar layout
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            // DISPLAY_SHOW_CUSTOM on its own hides the default title and shows only the custom
            // layout.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.layout_action_bar);
        }

        // The lambdas below reach the activity through this reference.
        AtomicReference<TitleActivity> mainActivity =
                new AtomicReference<>();
        mainActivity.set(this);

        PermissionUtil.addCallback(
                getString(R.string.permission_app_analytics),
                () -> mainActivity.get().enableAnalytics());

        // PermissionUtil gets its own preferences file and a callback that runs showConsentDialog
        // with this onCreate's saved state.
        new PermissionUtil(
                getSharedPreferences("GDPR_Manager",
                        Context.MODE_PRIVATE),
                this,
                () -> mainActivity.get().showConsentDialog(savedInstanceState),
                "dec_2021" );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Kill service no matter what
        stopService(
                new Intent(TitleActivity.this, ScreenshotService.class));

        // Kill notification no matter what!
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs on every resume, so returning here from the notification always ends capturing;
        // cancelAll also clears the error notifications, and any exception it throws is ignored.
        if (notificationManager != null) {
            try {
                notificationManager.cancelAll();
            } catch (Exception ex) {
                // Ignored
            }
        }

    }
}
