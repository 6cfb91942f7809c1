/*
 * Shows the screenshot settings screen, saves each control's value through AppPrefs, and steps the
 * user through storage, screen capture, notification and overlay permissions before starting
 * ScreenshotService. Starting runs onStartClicked, then ensureStoragePermission, then
 * ensureScreenshotPermission, then either the rating dialog or startScreenshotService. When a step
 * has to show a prompt it sets awaitingPermissionResult, and onResume re-runs the remaining checks
 * when the user comes back. Choosing a save folder follows the same pattern through
 * pendingStorageDirChoice. onActivityResult handles request 103 (screen capture consent) and 1000
 * (directory chooser).
 */
package app.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.core.AnalyticsLogger;
import app.core.AppPrefs;
import app.dialog.MessageDialogFragment;
import app.dialog.PermissionDialogFragment;
import app.dialog.RatingDialogFragment;
import app.ui.anim.PermissionUtil;

import com.sytetor.ocrscreenshot.PrivacyCenterActivity;
import com.sytetor.ocrscreenshot.R;
import com.sytetor.ocrscreenshot.ScreenshotService;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

public class ScreenshotSettingsFragment extends Fragment {

  /**
   * Assigned in onActivityCreated; SettingsViewModel has no fields, so nothing is read from it
   * here.
   */
  private SettingsViewModel viewModel;
  /**
   * Set when a permission prompt is started so onResume can resume the start flow. onResume always
   * clears it.
   */
  private boolean awaitingPermissionResult = false;
  /**
   * Set when choosing a path had to ask for storage first; onResume then opens the chooser if access
   * was granted.
   */
  private boolean pendingStorageDirChoice = false;

  private void showNotificationDisableDialog() {
    // The lookup uses the platform fragment manager, because that is where this dialog is shown
    // under the same tag.
    android.app.Fragment f = requireActivity().getFragmentManager().findFragmentByTag("notification_disable_dialog");
    if (f != null) {
      // orientation changed
      return;
    }
    MessageDialogFragment.FragmentBuilder builder = new MessageDialogFragment.FragmentBuilder(requireActivity());
    builder.setTitleImage(R.drawable.inset_error_dialog);
    builder.setTitleRes(R.string.permission_required);
    builder.setMessageRes(R.string.notification_disable_message);
    builder.setCancelable(false);
    builder.setNeutralButton(getString(R.string.close));
    MessageDialogFragment dialog = builder.build();

    dialog.show(requireActivity().getFragmentManager(), "notification_disable_dialog");
  }

  /**
   * Returns true when write access is not needed or is already held; false means a prompt or an
   * explanation was started and the caller must wait.
   */
  private boolean ensureStoragePermission() {
    // Storage access is only checked on API 23 to 32. The answer to request 102 is not handled in
    // onActivityResult; onResume picks it up through the flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      awaitingPermissionResult = true;

      // This is true after an earlier denial; in that case only the explanation dialog is shown
      // and no system request is made on this call.
      if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showStoragePermissionDialog();
      } else {
        ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
      }
      return false;
    }

    return true;
  }

  /**
   * Unlike the storage and screen capture checks, this one does not set awaitingPermissionResult
   * and does not call requestPermissions itself.
   */
  private boolean ensureNotificationPermission() {
    if (!isNotificationPermissionGranted()) {
      showNotificationPermissionDialog();
      return false;
    }

    return true;
  }

  private boolean ensureScreenshotPermission() {

    if (!ScreenshotService.hasProjectionPermission()) {
      awaitingPermissionResult = true;
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
      // Defaults to true, so the first attempt shows the explanation dialog, whose dismissal opens
      // the system consent screen. onActivityResult sets it to false only after a RESULT_OK for
      // request 103, so later attempts go straight to the consent screen.
      boolean needsToSee = prefs.getBoolean("needs_to_see_shake_permission", true);
      if (needsToSee) {
        showScreenshotPermissionDialog();
      } else {
        MediaProjectionManager projectionManager = (MediaProjectionManager) requireActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The result comes back to onActivityResult as request 103.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), 103);
      }
      return false;
    }

    return true;
  }

  /**
   * Uses the same API range as ensureStoragePermission but never prompts; onResume uses it to see
   * whether a prompt succeeded.
   */
  private boolean isStoragePermissionGranted() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // not required below API 23 or on 33+
      return true;
    } else {
      return ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
  }

  private boolean isNotificationPermissionGranted() {
    // On API 33 and up, the app-level notification switch and the runtime POST_NOTIFICATIONS grant
    // must both hold; below that, the switch alone decides.
    boolean enabled = NotificationManagerCompat.from(requireActivity()).areNotificationsEnabled();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return enabled;
    } else {
      return enabled && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
  }

  private boolean canDrawOverlay() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      // Overlay access needs no grant below API 23.
      return true;
    }
    return Settings.canDrawOverlays(requireActivity().getApplicationContext());
  }

  private void onChoosePathClicked(View view) {
    if (ensureStoragePermission()) {
      openDirectoryChooser();
    } else {
      // A false result means a storage prompt was started; onResume reads this flag and opens the
      // chooser only if access came through.
      pendingStorageDirChoice = true;
    }
  }

  private void onNotificationToggled(CompoundButton buttonView, boolean checked) {
    // The preference is written before the grant is checked, so it follows the box even when the
    // grant is missing.
    AppPrefs.setNotificationEnabled(checked, requireActivity());

    boolean granted = isNotificationPermissionGranted();

    if (checked && !granted) { // checked, but no permission, request permission
      ensureNotificationPermission();
    } else if (!checked && granted) { // not checked, but permission is granted, prompt user to turn off manually
      // dangerous permission requires explicit user action to disable permission
      showNotificationDisableDialog();
    }
  }

  private void onShakeToggled(CompoundButton buttonView, boolean checked) {
    AppPrefs.setShakeEnabled(checked, requireActivity());
  }

  private void onOverlayToggled(CompoundButton buttonView, boolean checked) {
    // The preference is stored even without overlay access. onResume shows the box unchecked until
    // access is granted.
    AppPrefs.setOverlayEnabled(checked, requireActivity());
    if (checked && !canDrawOverlay()) {
      showOverlayPermissionDialog();
    }
  }

  private void onSoundToggled(CompoundButton buttonView, boolean checked) {
    AppPrefs.setSoundEnabled(checked, requireActivity());
  }

  private void onPrivacyCenterClicked(View view) {
    AnalyticsLogger.logEvent(requireActivity(), "button_pressed", "privacy_center_button");
    startActivity(new Intent(requireActivity(), PrivacyCenterActivity.class));
  }

  private void onHelpClicked(View view) {
    AnalyticsLogger.logEvent(requireActivity(), "button_pressed", "help_button");
    // startActivity throws ActivityNotFoundException if no app handles ACTION_VIEW for this URI.
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/ocr_screenshot_help.php"));
    startActivity(i);
  }

  private void onStartClicked(View view) {
    AnalyticsLogger.logEvent(requireActivity(), "button_pressed", "start_button");
    // storage permission is not needed on API 33+
    if (ensureStoragePermission() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Each ensure step returns false after starting a prompt and leaves awaitingPermissionResult
      // set, so onResume can continue from the storage check once the user returns.
      if (ensureScreenshotPermission()) {
        // The rating dialog takes the place of a direct start; its dismiss listener calls
        // onRatingDone, which then starts the service.
        if (shouldShowRatingDialog()) {
          showRatingDialog();
        } else {
          startScreenshotService();
        }
      }
    }
  }

  private void onRatingDone() {
    // A rotation dismisses the dialog after this fragment has left its activity
    if (getActivity() != null) {
      startScreenshotService();
    }
  }

  private void requestScreenCapture() {
    // The consent dialog can be dismissed after this fragment has left its activity;
    // requireActivity would then throw IllegalStateException.
    if (getActivity() != null) {
      MediaProjectionManager projectionManager = (MediaProjectionManager) requireActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
      startActivityForResult(projectionManager.createScreenCaptureIntent(), 103);
    }
  }

  /**
   * Counts start attempts that passed the permission checks. Calls 1 to 9 store counts 1 to 9 and
   * return false. The tenth call sets has_seen_rating_dialog_key and returns true, and every later
   * call returns false without counting, so the dialog appears at most once.
   */
  private boolean shouldShowRatingDialog() {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(requireActivity());
    if (!sharedPref.getBoolean("has_seen_rating_dialog_key", false)) {
      int cnt = sharedPref.getInt("rating_dialog_counter_key", 0);
      ++cnt;

      SharedPreferences.Editor editor = sharedPref.edit();
      if (cnt >= 10) {
        editor.putBoolean("has_seen_rating_dialog_key", true);
        editor.apply();
        return true;
      } else {
        editor.putInt("rating_dialog_counter_key", cnt);
        editor.apply();
      }
    }
    return false;
  }

  public static ScreenshotSettingsFragment newInstance() {
    // No argument bundle is set; the fragment reads everything from AppPrefs and preferences.
    return new ScreenshotSettingsFragment();
  }

  private void showNotificationPermissionDialog() {
    // check if already showing
    android.app.Fragment f = requireActivity().getFragmentManager().findFragmentByTag("notification_permission_key");
    if (f != null) {
      // orientation change
      return;
    }

    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(requireActivity());
    // Below API 33 there is no runtime notification prompt, so the request is treated as already
    // asked.
    boolean notificationPermissionAsked = sharedPref.getBoolean("notification_permission_asked", false) ||
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;

    int messageId;
    // The first show on API 33 and up, or any show while the system still wants a rationale, uses
    // the "required" message; after that the "denied" message is used.
    if (!notificationPermissionAsked || shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
      messageId = R.string.notification_permission_required_message;
    } else {
      messageId = R.string.notification_permission_denied;
    }

    MessageDialogFragment.FragmentBuilder builder = new MessageDialogFragment.FragmentBuilder(requireActivity());
    builder.setTitleImage(R.drawable.inset_error_dialog);
    builder.setTitleRes(R.string.permission_required);
    builder.setMessageRes(messageId);
    builder.setCancelable(false);
    builder.setNeutralButton(getString(R.string.close));
    MessageDialogFragment dialog = builder.build();

    dialog.show(requireActivity().getFragmentManager(), "notification_permission_key");

    // Written after the first show, so later calls on API 33 and up pick the message from the
    // rationale check alone.
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putBoolean("notification_permission_asked", true);
    editor.apply();
  }

  private void showOverlayPermissionDialog() {
    MessageDialogFragment.FragmentBuilder builder = new MessageDialogFragment.FragmentBuilder(requireActivity());
    builder.setTitleImage(R.drawable.inset_error_dialog);
    builder.setTitleRes(R.string.permission_required);
    builder.setMessageRes(R.string.overlay_permission_required_message);
    builder.setCancelable(false);
    builder.setNeutralButton(getString(R.string.close));
    MessageDialogFragment dialog = builder.build();

    // Unlike the notification and screen capture dialogs, no existing dialog is looked up under
    // this tag first.
    dialog.show(requireActivity().getFragmentManager(), "overlay_permission_dialog");
  }

  private void showRatingDialog() {
    RatingDialogFragment ratingDialogFragment = RatingDialogFragment.newInstance();
    // The start flow continues from here, because onStartClicked and onResume show this dialog in
    // place of starting the service.
    ratingDialogFragment.setDismissListener(() -> onRatingDone());

    ratingDialogFragment.show(requireActivity().getFragmentManager(), "rating_dialog");
  }

  private void showScreenshotPermissionDialog() {
    // Check if already showing
    android.app.Fragment f = requireActivity().getFragmentManager().findFragmentByTag("screenshot_permission_dialog");
    if (f != null) {
      // orientation change
      return;
    }
    PermissionDialogFragment permissionDialog = PermissionDialogFragment.newInstance();
    // Dismissal opens the system consent screen through requestScreenCapture with request 103.
    permissionDialog.setDismissListener(() -> requestScreenCapture());

    permissionDialog.show(requireActivity().getFragmentManager(), "screenshot_permission_dialog");
  }

  private void showStoragePermissionDialog() {
    MessageDialogFragment.FragmentBuilder builder = new MessageDialogFragment.FragmentBuilder(requireActivity());
    builder.setTitleImage(R.drawable.inset_error_dialog);
    builder.setTitleRes(R.string.permission_required);
    builder.setMessageRes(R.string.storage_permission_required_message);
    // This is the only permission dialog here that can be cancelled; the others use
    // setCancelable(false).
    builder.setCancelable(true);
    builder.setNeutralButton(getString(R.string.close));
    MessageDialogFragment dialog = builder.build();

    dialog.show(requireActivity().getFragmentManager(), "storage_permission_dialog");
  }

  private void openDirectoryChooser() {
    final Intent chooserIntent = new Intent(requireActivity(), DirectoryChooserActivity.class);

    // The chooser offers a new folder named Screenshots that the user may rename, rejects
    // read-only directories and starts at the external storage root.
    final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
        .newDirectoryName("Screenshots")
        .allowNewDirectoryNameModification(true)
        .allowReadOnlyDirectory(false)
        .initialDirectory(Environment.getExternalStorageDirectory().toString())
        .build();

    chooserIntent.putExtra("config", config);

    // The chosen path comes back to onActivityResult as request 1000.
    startActivityForResult(chooserIntent, 1000);
  }

  private void setupPrivacyBanner(View v) {
    final ConstraintLayout cl = v.findViewById(R.id.privacy_policy_banner);
    cl.setVisibility(View.VISIBLE);

    TextView titleTV = v.findViewById(R.id.privacy_policy_banner_title_label);
    titleTV.setText(R.string.privacy_policy_update);

    TextView msgTV = v.findViewById(R.id.privacy_policy_banner_message);
    msgTV.setClickable(true);
    msgTV.setMovementMethod(LinkMovementMethod.getInstance());
    // Html.fromHtml turns the string's markup into spans, and LinkMovementMethod makes its links
    // respond to taps.
    msgTV.setText(Html.fromHtml(getString(R.string.privacy_policy_msg, "https://www.appmaker.example/privacy/apps")));

    ImageView img = v.findViewById(R.id.privacy_policy_banner_close_button);
    img.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        PermissionUtil.onPrivacyBannerClosed();
        // Hiding the banner only affects this view; whether it is set up again is decided by
        // PermissionUtil.shouldShowPrivacyBanner in onActivityCreated.
        cl.setVisibility(View.GONE);
      }
    });
  }

  private void startScreenshotService() {
    // If the service is already running, nothing starts and the task stays in front.
    if (ScreenshotService.running) {
      return;
    }


    Intent service = new Intent(requireActivity(), ScreenshotService.class);
    requireActivity().startService(service);
    // Moves this whole task behind other apps, so the settings screen is no longer in front once
    // the service is started.
    requireActivity().moveTaskToBack(true);
  }

  // refreshes permission-dependent settings and continues a pending action
  @Override
  public void onResume() {
    super.onResume();

    final CheckBox overlayCB = requireView().findViewById(R.id.overlay_cb);
    // setChecked fires the listeners set in onActivityCreated when the value changes. The box shows
    // the preference only while overlay access is still held.
    overlayCB.setChecked(AppPrefs.isOverlayEnabled(requireActivity()) && canDrawOverlay());

    CheckBox notificationCB = requireView().findViewById(R.id.notification_cb);
    // If the user checked the box but the grant was refused, this sets it to false, and the
    // listener then stores false through onNotificationToggled without showing a dialog, because
    // the grant is still missing.
    notificationCB.setChecked(AppPrefs.isNotificationEnabled(requireActivity()) && isNotificationPermissionGranted());

    // A pending folder choice takes priority over a pending start. ensureStoragePermission also
    // set awaitingPermissionResult, so it is cleared here too; otherwise a later onResume could
    // start the service.
    if (pendingStorageDirChoice) {
      if (isStoragePermissionGranted()) {
        openDirectoryChooser();
      }
      pendingStorageDirChoice = false;
      awaitingPermissionResult = false;
    } else if (awaitingPermissionResult && isStoragePermissionGranted() && ensureScreenshotPermission()) {
      // permissions granted, ready to start the service
      if (shouldShowRatingDialog()) {
        showRatingDialog();
      } else {
        startScreenshotService();
      }

      // Cleared so that a later onResume does not start the service again.
      awaitingPermissionResult = false;
    } else {
      // Reached when no start was pending or a permission is still missing. The flag is cleared on
      // every branch, so each prompt resumes the start flow at most once.
      awaitingPermissionResult = false;
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Scoped to this fragment, so the same instance comes back across configuration changes.
    viewModel = new ViewModelProvider(this).get(SettingsViewModel.class);

    Button pathButton = requireView().findViewById(R.id.screenshot_path_btn);
    pathButton.setText(AppPrefs.getScreenshotPath(requireActivity()));
    pathButton.setOnClickListener(view -> onChoosePathClicked(view));

    CheckBox notificationCB = requireView().findViewById(R.id.notification_cb);
    // The value is set before the listener is attached, so filling the screen does not write back
    // to preferences or open dialogs.
    notificationCB.setChecked(AppPrefs.isNotificationEnabled(requireActivity()) && isNotificationPermissionGranted());
    notificationCB.setOnCheckedChangeListener((buttonView, isChecked) -> onNotificationToggled(buttonView, isChecked));

    // The notification label and box are hidden below API 33.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      // POST_NOTIFICATIONS permission only required in 33+, hide notification setting if below that level
      View notificationTV = requireView().findViewById(R.id.notification_tv);
      notificationTV.setVisibility(View.GONE);
      notificationCB.setVisibility(View.GONE);
    }

    CheckBox shakeCB = requireView().findViewById(R.id.shake_cb);
    shakeCB.setChecked(AppPrefs.isShakeEnabled(requireActivity()));
    shakeCB.setOnCheckedChangeListener((buttonView, isChecked) -> onShakeToggled(buttonView, isChecked));

    // shake count
    final TextView shakeCountValueTV = requireView().findViewById(R.id.shake_count_value_tv);
    shakeCountValueTV.setText(String.valueOf(AppPrefs.getShakeCount(requireActivity())));
    SeekBar shakeCountSB = requireView().findViewById(R.id.shake_count_sb);
    // The bar is offset by 2 from the stored count: a stored count of 5 shows as progress 3, and
    // progress 0 saves a count of 2.
    shakeCountSB.setProgress(AppPrefs.getShakeCount(requireActivity()) - 2);
    shakeCountSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int count = progress + 2;
        AppPrefs.setShakeCount(count, requireActivity());
        shakeCountValueTV.setText(String.valueOf(count));
      }

      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    // shake sensitivity
    final TextView sensitivityValueTV = requireView().findViewById(R.id.sensitivity_value_tv);
    // The stored sensitivity is used directly as an index into sensitivity_array, so it must stay
    // within the array's range, as the bar's progress must.
    sensitivityValueTV.setText(getResources().getStringArray(R.array.sensitivity_array)[AppPrefs.getShakeSensitivity(requireActivity())]);
    SeekBar sensitivitySB = requireView().findViewById(R.id.sensitivity_sb);
    sensitivitySB.setProgress(AppPrefs.getShakeSensitivity(requireActivity()));
    sensitivitySB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        AppPrefs.setShakeSensitivity(progress, requireActivity());
        String value = getResources().getStringArray(R.array.sensitivity_array)[progress];
        sensitivityValueTV.setText(value);
      }

      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    // overlay
    final CheckBox overlayCB = requireView().findViewById(R.id.overlay_cb);
    overlayCB.setChecked(AppPrefs.isOverlayEnabled(requireActivity()) && canDrawOverlay());
    // Attached after setChecked for the same reason as the notification box; onResume later
    // re-syncs the box with the actual overlay access.
    overlayCB.setOnCheckedChangeListener((buttonView, isChecked) -> onOverlayToggled(buttonView, isChecked));

    // sound setting
    final CheckBox soundCB = requireView().findViewById(R.id.sound_cb);
    soundCB.setChecked(AppPrefs.isSoundEnabled(requireActivity()));
    soundCB.setOnCheckedChangeListener((buttonView, isChecked) -> onSoundToggled(buttonView, isChecked));

    Button privacyButton = requireView().findViewById(R.id.privacy_btn);
    privacyButton.setOnClickListener(view -> onPrivacyCenterClicked(view));

    Button helpButton = requireView().findViewById(R.id.help_btn);
    helpButton.setOnClickListener(view -> onHelpClicked(view));

    Button startButton = requireView().findViewById(R.id.start_btn);
    startButton.setOnClickListener(view -> onStartClicked(view));

    if (PermissionUtil.shouldShowPrivacyBanner()) {
      // The banner is hidden by default in the layout and shown only when PermissionUtil allows
      // it.
      setupPrivacyBanner(requireView());
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 103) { // media projection request code
      if (resultCode == Activity.RESULT_OK) {
        // Only a granted result is handed to ScreenshotService; a refusal stores nothing and
        // leaves needs_to_see_shake_permission as it was.
        ScreenshotService.storeProjectionResult(resultCode, data);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        SharedPreferences.Editor editor = sharedPref.edit();
        // Once consent has been given, later attempts skip the explanation dialog and go straight
        // to the system screen.
        editor.putBoolean("needs_to_see_shake_permission", false);
        editor.apply();
      }
    } else if (requestCode == 1000 && resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) { // a directory was selected

      // The button is updated here because onActivityCreated sets its text only once.
      String dir = data.getStringExtra("selected_dir");
      if (dir != null) {
        AppPrefs.setScreenshotPath(dir, requireActivity());
        Button pathButton = requireView().findViewById(R.id.screenshot_path_btn);
        pathButton.setText(dir);
      }
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // attachToRoot is false because the fragment manager adds the returned view to the container.
    return inflater.inflate(R.layout.title_fragment, container, false);
  }
}
