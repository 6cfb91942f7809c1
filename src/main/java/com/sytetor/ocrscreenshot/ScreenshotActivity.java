package com.sytetor.ocrscreenshot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

public class ScreenshotActivity extends Activity {
	// key for capture permission request
	private static final int REQUEST_CODE_SCREEN_CAPTURE_PERMISSION = 103;
	public static int projectionRequestCode = 106;

	// Whether the screen capture request is still waiting for its result
	private boolean awaitingProjection = false;

	@SuppressLint("MissingSuperCall")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On success this path stores the result but leaves awaitingProjection unchanged.
		if (requestCode == REQUEST_CODE_SCREEN_CAPTURE_PERMISSION) {
			if (resultCode == RESULT_OK) {
				ScreenshotService.storeProjectionResult(resultCode, data);
			} else {
				awaitingProjection = false; //Important so resume knows to finish this Activity
				finishAndRemoveTask();
			}
		} else if (requestCode == projectionRequestCode) { // Notification screenshot result code
			if (resultCode == RESULT_OK) {
				ScreenshotService.storeProjectionResult(resultCode, data);
				awaitingProjection = false; //Important so resume knows to finish this Activity
				Intent i = new Intent(this, ScreenshotService.class);
				i.putExtra("take_screenshot", true);
				startService(i);
				finishAndRemoveTask();
			} else {
				awaitingProjection = false; //Important so resume knows to finish this Activity
				Intent i = new Intent(this, ScreenshotService.class);
				i.putExtra("screenshot_permission_denied", true);
				startService(i);
				finishAndRemoveTask();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From API 34, each capture asks for fresh consent. On earlier versions the flag stays
		// false, so onResume starts the capture at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(
					Context.MEDIA_PROJECTION_SERVICE);
			startActivityForResult(
					mpm.createScreenCaptureIntent(),
					projectionRequestCode
			);
			// Must be true before the first onResume, which follows onCreate, or the screenshot
			// would start before the consent result arrives.
			awaitingProjection = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Take the screenshot unless the capture request is still pending
		if (!awaitingProjection) {
			Intent i = new Intent(this, ScreenshotService.class);
			i.putExtra("take_screenshot", true);
			startService(i);
			finishAndRemoveTask();
		}
	}
}
