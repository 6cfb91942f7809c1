/*
 * Declares the app's Application subclass, which adds nothing to Application.
 */
package com.sytetor.ocrscreenshot;

import android.app.Application;

public class ScreenshotApplication extends Application {
}
