/*
 * Drives TitleActivity through its settings controls, permission dialogs, help button, capture
 * start flow and rating prompt. setUp clears the stored consent and ScreenshotService's static
 * state before each test. The start helper builds and settles an activity. The other helpers click
 * views, find dialog fragments by tag, close them through their neutral button, and read the last
 * permission request or started service from the shadows. Each test acts on real views and then
 * checks what the activity started, requested or stored in AppPrefs, or what a fresh activity
 * shows on its next start.
 */
package app.settings;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.sytetor.ocrscreenshot.R;
import com.sytetor.ocrscreenshot.ScreenshotService;
import com.sytetor.ocrscreenshot.TitleActivity;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

import app.core.AppPrefs;
import app.dialog.MessageDialogFragment;
import app.ui.anim.PermissionUtil;

@RunWith(RobolectricTestRunner.class)
public class TitleScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // A stored consent choice keeps the first-run consent dialog away.
        new PermissionUtil(app.getSharedPreferences("GDPR_Manager", 0), app, () -> { }, "dec_2021");
        PermissionUtil.storeConsent(Collections.emptyMap());
        // The service's static state outlives a test in this sandbox: start each without a capture grant.
        ScreenshotService.running = false;
        // projectionReady is not accessible, so reflection clears it. Passing null as the target
        // works only because the field is static.
        Field ready = ScreenshotService.class.getDeclaredField("projectionReady");
        ready.setAccessible(true);
        ready.setBoolean(null, false);
    }

    private static TitleActivity start() {
        // setup() runs create, start and resume. The idle that follows lets dialogs shown during
        // startup be found before the test looks for them.
        TitleActivity activity = Robolectric.buildActivity(TitleActivity.class).setup().get();
        idle(activity);
        return activity;
    }

    private static void idle(Activity activity) {
        // Dialog fragments are added by a commit, so executing the pending transactions makes them
        // findable by tag. Idling the looper then runs anything posted to the main thread.
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(activity);
    }

    private static Dialog dialog(Activity activity, String tag) {
        // Uses the framework DialogFragment to match getFragmentManager. A tag with no fragment
        // makes getDialog throw a NullPointerException instead of returning null.
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void closeDialog(Activity activity, String tag) {
        // Every dialog here is closed through btn_neutral, the button whose action the tests
        // check.
        dialog(activity, tag).findViewById(R.id.btn_neutral).performClick();
        idle(activity);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static CheckBox box(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String requested(Activity activity) {
        // Joins the request code and permissions into one string, for example "104
        // android.permission.POST_NOTIFICATIONS", so a single assertEquals checks both.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        return request.requestCode + " " + String.join(",", request.requestedPermissions);
    }

    private String nextStartedService() {
        Intent service = shadowOf(app).getNextStartedService();
        // Returns null once the queue of started services is empty, which lets a caller drain it
        // in a loop.
        return service == null ? null : service.getComponent().getClassName();
    }

    @Test
    public void titleScreenShowsSettingsUnderCustomBarAndResumeStopsServiceAndNotifications() {
        ActivityController<TitleActivity> controller = Robolectric.buildActivity(TitleActivity.class).setup();
        TitleActivity activity = controller.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof ScreenshotSettingsFragment);
        ActionBar bar = activity.getSupportActionBar();
        // Requiring the options to equal DISPLAY_SHOW_CUSTOM exactly means every other display
        // flag, such as the title, is off.
        assertEquals(ActionBar.DISPLAY_SHOW_CUSTOM, bar.getDisplayOptions());
        assertEquals(activity.getString(R.string.app_name), ((TextView) bar.getCustomView()).getText().toString());
        // Creating the title screen has already stopped the capture service.
        assertEquals(ScreenshotService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Posts notification 7 on channel "c" so the resume below has something to cancel.
        manager.notify(7, new Notification.Builder(app, "c").setSmallIcon(R.drawable.ic_notification).build());
        controller.pause().resume();
        // Zero active notifications after pause and resume shows that resume cancels them all.
        assertEquals(0, shadowOf(manager).size());
        // Resume also stops the service again, so there is a second stop record.
        assertTrue(shadowOf(app).getNextStoppedService() != null);
    }

    @Test
    public void settingsStoreEachControlAndShowItOnNextStart() {
        // With the overlay permission granted, checking overlay_cb shows no permission dialog,
        // which is checked further down.
        ShadowSettings.setCanDrawOverlays(true);
        TitleActivity activity = start();
        click(activity, R.id.screenshot_path_btn);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirectoryChooserActivity.class.getName(), chooser.getComponent().getClassName());
        // Delivers the directory chooser's answer with result code 1 and a selected_dir extra, as
        // the folder picker would.
        shadowOf(activity).receiveResult(chooser, 1, new Intent().putExtra("selected_dir", "/storage/Shots"));
        box(activity, R.id.shake_cb).setChecked(false);
        ((SeekBar) activity.findViewById(R.id.shake_count_sb)).setProgress(0);
        ((SeekBar) activity.findViewById(R.id.sensitivity_sb)).setProgress(3);
        box(activity, R.id.overlay_cb).setChecked(true);
        box(activity, R.id.sound_cb).setChecked(false);
        idle(activity);
        assertNull(activity.getFragmentManager().findFragmentByTag("overlay_permission_dialog"));

        // A second activity reads every control back from the stored preferences, proving each
        // change was saved as it was made.
        TitleActivity next = start();
        assertEquals("/storage/Shots", text(next, R.id.screenshot_path_btn));
        assertFalse(box(next, R.id.shake_cb).isChecked());
        assertEquals(0, ((SeekBar) next.findViewById(R.id.shake_count_sb)).getProgress());
        // Shake-count progress 0 is shown as "2", so the displayed count is the progress plus two.
        assertEquals("2", text(next, R.id.shake_count_value_tv));
        assertEquals(3, ((SeekBar) next.findViewById(R.id.sensitivity_sb)).getProgress());
        // Sensitivity progress 3 is shown as "Very high".
        assertEquals("Very high", text(next, R.id.sensitivity_value_tv));
        assertTrue(box(next, R.id.overlay_cb).isChecked());
        assertFalse(box(next, R.id.sound_cb).isChecked());
    }

    @Test
    public void folderButtonShowsFirstExistingScreenshotFolderWhenNoneIsStored() {
        String root = Environment.getExternalStorageDirectory().toString();
        // With no folder created, the button shows Pictures/Screenshots/ with a trailing slash.
        assertEquals(root + "/Pictures/Screenshots/", text(start(), R.id.screenshot_path_btn));
        assertTrue(new File(root, "DCIM/Screenshots").mkdirs());
        // Once DCIM/Screenshots exists, it replaces the Pictures default, so the DCIM folder is
        // checked first.
        assertEquals(root + "/DCIM/Screenshots/", text(start(), R.id.screenshot_path_btn));
    }

    @Test
    public void permissionDialogButtonsRequestPermissionOrOpenSettings() {
        TitleActivity activity = start();
        // The overlay permission is not granted here, so checking the box opens the overlay
        // dialog.
        box(activity, R.id.overlay_cb).setChecked(true);
        idle(activity);
        closeDialog(activity, "overlay_permission_dialog");
        IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        // The neutral button opens the system overlay settings for this package, with request code
        // 101.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.intent.getDataString());
        assertEquals(101, overlay.requestCode);

        CheckBox notifications = activity.findViewById(R.id.notification_cb);
        notifications.setChecked(true);
        idle(activity);
        // The preference is stored as enabled before any permission is granted.
        assertTrue(AppPrefs.isNotificationEnabled(app));
        closeDialog(activity, "notification_permission_key");
        // Closing the notification dialog requests POST_NOTIFICATIONS with request code 104.
        assertEquals("104 " + POST_NOTIFICATIONS, requested(activity));

        // Once the permission is held, unchecking stores false and shows the disable dialog. That
        // dialog opens the app's notification settings with request code 105.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        notifications.setChecked(false);
        idle(activity);
        assertFalse(AppPrefs.isNotificationEnabled(app));
        closeDialog(activity, "notification_disable_dialog");
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.intent.getAction());
        assertEquals(app.getPackageName(), settings.intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals(105, settings.requestCode);

        // The storage dialog is only reachable below API 33; its button takes the same path.
        new MessageDialogFragment.FragmentBuilder(activity).setNeutralButton("Close").build()
                .show(activity.getFragmentManager(), "storage_permission_dialog");
        idle(activity);
        closeDialog(activity, "storage_permission_dialog");
        // The storage dialog asks for WRITE_EXTERNAL_STORAGE with request code 102.
        assertEquals("102 " + Manifest.permission.WRITE_EXTERNAL_STORAGE, requested(activity));
    }

    @Test
    public void notificationDialogSaysRequiredFirstThenDeniedUnlessRationaleIsDue() {
        TitleActivity activity = start();
        CheckBox notifications = activity.findViewById(R.id.notification_cb);
        String[] shown = new String[3];
        for (int i = 0; i < 3; i++) {
            // The rationale flag is false for the first two rounds and true for the third.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, i == 2);
            notifications.setChecked(true);
            idle(activity);
            shown[i] = ((TextView) dialog(activity, "notification_permission_key")
                    .findViewById(R.id.textview_message)).getText().toString();
            closeDialog(activity, "notification_permission_key");
            // Unchecking after each round makes the next setChecked(true) a real change, so the
            // dialog appears again.
            notifications.setChecked(false);
        }
        String required = app.getString(R.string.notification_permission_required_message);
        // The first ask shows the required message. A repeat with no rationale due shows the
        // denied message. Once a rationale is due, the required message returns.
        assertArrayEquals(new String[] {required, app.getString(R.string.notification_permission_denied), required},
                shown);
    }

    @Test
    public void helpOpensHelpPage() {
        TitleActivity activity = start();
        click(activity, R.id.help_btn);
        Intent help = shadowOf(activity).getNextStartedActivity();
        // The help button opens a fixed page with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://www.appmaker.example/ocr_screenshot_help.php", help.getDataString());
    }

    @Test
    public void startExplainsAsksForCaptureThenStartsServiceAndGoesToBack() {
        ActivityController<TitleActivity> controller = Robolectric.buildActivity(TitleActivity.class).setup();
        TitleActivity activity = controller.get();
        click(activity, R.id.start_btn);
        // The explanation dialog's OK button is what launches the system capture prompt.
        dialog(activity, "screenshot_permission_dialog").findViewById(R.id.button_ok).performClick();
        idle(activity);
        IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        // The intents are compared by component, the one MediaProjectionManager's own capture
        // intent names.
        assertEquals(app.getSystemService(android.media.projection.MediaProjectionManager.class)
                .createScreenCaptureIntent().getComponent(), prompt.intent.getComponent());
        // No service starts until the prompt has answered.
        assertNull(nextStartedService());

        // The answer is delivered between pause and resume, as when the prompt covers the
        // activity.
        controller.pause();
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent());
        controller.resume();
        assertTrue(ScreenshotService.hasProjectionPermission());
        assertEquals(ScreenshotService.class.getName(), nextStartedService());
        // After the grant, the service starts and the task moves to the back.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void captureExplanationSurvivesTurningTheScreen() {
        ActivityController<TitleActivity> controller = Robolectric.buildActivity(TitleActivity.class).setup();
        click(controller.get(), R.id.start_btn);
        // Recreating the activity mimics rotating the screen.
        controller.recreate();
        idle(controller.get());
        // The restored explanation dialog is still showing, and recreation did not launch the
        // capture prompt by itself.
        assertTrue(dialog(controller.get(), "screenshot_permission_dialog").isShowing());
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    @Test
    public void ratingDialogComesOnTenthStartOnlyAndOnce() {
        // Storing an OK result first gives a capture grant, so each start click can start the
        // service without a prompt.
        ScreenshotService.storeProjectionResult(Activity.RESULT_OK, new Intent());
        TitleActivity activity = start();
        int services = 0;
        int firstRating = 0;
        for (int i = 1; i <= 12; i++) {
            click(activity, R.id.start_btn);
            if (firstRating == 0 && activity.getFragmentManager().findFragmentByTag("rating_dialog") != null) {
                firstRating = i;
            }
            // Drains every service start recorded for this click.
            while (nextStartedService() != null) {
                services++;
            }
        }
        // The rating dialog first appears on the tenth of twelve clicks.
        assertEquals(10, firstRating);
        // Eleven services from twelve clicks means exactly one click started no service.
        assertEquals(11, services);
    }
}
