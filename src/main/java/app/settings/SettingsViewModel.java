package app.settings;

import androidx.lifecycle.f0_2;

/**
 * Has no fields; ScreenshotSettingsFragment looks it up by this class in k0.
 */
public class SettingsViewModel extends f0_2 {

  public SettingsViewModel() {
    super();
  }
}
