package app.settings;

import androidx.lifecycle.ViewModel;

/**
 * Has no fields; ScreenshotSettingsFragment looks it up by this class in onActivityCreated.
 */
public class SettingsViewModel extends ViewModel {

  public SettingsViewModel() {
    super();
  }
}
