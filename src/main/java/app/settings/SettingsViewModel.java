package app.settings;

import androidx.lifecycle.ViewModel;

/**
 * Has no fields; ScreenshotSettingsFragment looks it up by this class in k0.
 */
public class SettingsViewModel extends ViewModel {

  public SettingsViewModel() {
    super();
  }
}
