/*
 * Runs ScreenshotService with native graphics and the HostVirtualDisplay and HostImageReader
 * shadows, while ScreenCaptureHost supplies frames, grants and the media store. startService sets
 * the overlay preference and permission, then creates and starts the service. consent plays
 * ScreenshotActivity getting the consent answer and passes the service intent it sends back to the
 * running service. overlay, touch and shake feed input. The tests cover the notification's
 * actions, the PNG saved through the media store, recovery after a refused virtual display, a
 * refused consent, the restart notice, shutter dragging and deletion, and the shake trigger.
 */
package com.sytetor.ocrscreenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.AppPrefs;
import host.HostImageReader;
import host.HostMediaStore;
import host.HostVirtualDisplay;
import host.ScreenCaptureHost;

/** The capture service as the app starts it, on the host stand-in's screen and media store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostVirtualDisplay.class, HostImageReader.class})
public class ScreenshotServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    // The controller is kept so tearDown can destroy the service the test started.
    private ServiceController<ScreenshotService> service;

    @Before
    public void setUp() {
        // Installs the capture host before every test, ahead of any service start that captures
        // through it.
        ScreenCaptureHost.install();
    }

    @After
    public void tearDown() {
        // running is static: a service left alive would block the next test's start
        if (service != null && ScreenshotService.running) service.destroy();
    }

    private void startService(boolean overlay) {
        // The preference and the overlay permission are set together, so true means the shutter
        // and delete views are added to the window manager.
        AppPrefs.setOverlayEnabled(overlay, app);
        ShadowSettings.setCanDrawOverlays(overlay);
        // Uses start id 1. Commands forwarded later by consent use start id 2.
        service = Robolectric.buildService(ScreenshotService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    private View overlay(boolean shutter) {
        WindowManager wm = service.get().getSystemService(WindowManager.class);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // overlay(true) returns the shutter, found by its id. overlay(false) returns the first
            // other view, the delete target. Either returns null if no such view exists.
            if ((v.getId() == R.id.overlay_shutter_iv) == shutter) return v;
        }
        return null;
    }

    private static void touch(View v, int action, float x, float y) {
        // Each call makes a new event with down time, event time and meta state all 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void assertOpened(Class<?> screen) {
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
    }

    /** ScreenshotActivity, opened by the last trigger, gets this answer from the consent prompt. */
    private void consent(int resultCode, Intent result) {
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenshotActivity.class.getName(), opened.getComponent().getClassName());
        // Building the activity from the intent that opened it makes it launch the consent prompt.
        Activity activity = Robolectric.buildActivity(ScreenshotActivity.class, opened).setup().get();
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(prompt, resultCode, result);
        // The shadow only records the service intent the activity sends, so the test hands it to
        // the live controller itself.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    @Test
    public void foregroundNotificationNamesTriggersAndOpensItsScreens() throws Exception {
        startService(true);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // With the overlay on, the foreground notification shows the notification_text_both text.
        assertEquals(app.getString(R.string.notification_text_both),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The first action opens ScreenshotActivity. The second action and the notification body
        // both open TitleActivity.
        PendingIntent[] taps = {n.actions[0].actionIntent, n.actions[1].actionIntent, n.contentIntent};
        Class<?>[] screens = {ScreenshotActivity.class, TitleActivity.class, TitleActivity.class};
        for (int i = 0; i < taps.length; i++) {
            taps[i].send();
            assertOpened(screens[i]);
        }
    }

    @Test
    public void notificationCaptureSavesTheScreenFrameAsPngInTheChosenFolder() throws Exception {
        // The folder is set under external storage, and the media store entry later carries only
        // the relative part, Pictures/OCR.
        AppPrefs.setScreenshotPath(Environment.getExternalStorageDirectory() + "/Pictures/OCR", app);
        List<MediaPlayer> players = new ArrayList<>();
        // Keeps every MediaPlayer created, so the test can check the shutter sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        startService(true);
        View shutter = overlay(true);
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        consent(Activity.RESULT_OK, ScreenCaptureHost.grantedResult());

        // After 1000 ms the sound is playing and the shutter is hidden, so it stays out of the
        // captured frame.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(players.get(0).isPlaying());
        assertEquals(View.INVISIBLE, shutter.getVisibility());
        // Another 500 ms passes before the frame is shown to the capture.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Point size = new Point();
        service.get().getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(size);
        int[] colors = new int[size.x * size.y];
        // Every pixel gets a color worked out from its index, so a save that dropped or moved
        // pixels would fail sameAs.
        for (int i = 0; i < colors.length; i++) colors[i] = Color.rgb(i % size.x, i / size.x, i);
        Bitmap frame = Bitmap.createBitmap(colors, size.x, size.y, Bitmap.Config.ARGB_8888);
        ScreenCaptureHost.showFrame(frame);
        ShadowLooper.idleMainLooper();

        HostMediaStore.Saved saved = ScreenCaptureHost.awaitSaved();
        assertTrue(saved.values.getAsString(MediaStore.Images.Media.DISPLAY_NAME)
                .matches("ocr_screenshot_\\d+\\.png"));
        assertEquals("Pictures/OCR", saved.values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        byte[] png = saved.bytes.toByteArray();
        // PNG is lossless, so the decoded file must match the frame pixel for pixel.
        assertTrue(BitmapFactory.decodeByteArray(png, 0, png.length).sameAs(frame));
        // The shutter is visible again once the save is done.
        assertEquals(View.VISIBLE, shutter.getVisibility());
    }

    @Test
    public void aRefusedVirtualDisplayBringsTheShutterBackAndTheNextCaptureRuns() throws Exception {
        startService(true);
        View shutter = overlay(true);
        PendingIntent capture = shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent;
        // While displays are refused, creating the virtual display fails.
        ScreenCaptureHost.refuseDisplays(true);
        capture.send();
        consent(Activity.RESULT_OK, ScreenCaptureHost.grantedResult());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // After the failed attempt the shutter is back.
        assertEquals(View.VISIBLE, shutter.getVisibility());

        ScreenCaptureHost.refuseDisplays(false);
        capture.send();
        consent(Activity.RESULT_OK, ScreenCaptureHost.grantedResult());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Point size = new Point();
        service.get().getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(size);
        ScreenCaptureHost.showFrame(Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888));
        ShadowLooper.idleMainLooper();
        // The second capture, with displays allowed again, saves a frame, so the failure left
        // nothing stuck. A blank frame is enough because only the save is checked.
        assertNotNull(ScreenCaptureHost.awaitSaved());
    }

    @Test
    public void shutterTapAsksConsentAndARefusalBringsTheShutterBack() {
        startService(true);
        View shutter = overlay(true);
        touch(shutter, MotionEvent.ACTION_DOWN, 5, 5);
        // Down and up at the same point make a tap, not a drag.
        touch(shutter, MotionEvent.ACTION_UP, 5, 5);
        // The shutter hides as soon as consent is asked.
        assertEquals(View.INVISIBLE, shutter.getVisibility());
        consent(Activity.RESULT_CANCELED, null);
        // A cancelled answer with null data makes the shutter visible again.
        assertEquals(View.VISIBLE, shutter.getVisibility());
    }

    @Test
    public void consentWithoutAProjectionPostsRestartNoticeAndStops() throws Exception {
        startService(false);
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        // An OK answer whose Intent carries no projection data is what leads to the restart
        // notice.
        consent(Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The restart notice is the last notification posted.
        Notification last = shadowOf(nm).getAllNotifications().get(shadowOf(nm).size() - 1);
        assertEquals(app.getString(R.string.restart_required_notif_title),
                last.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // After the notice, the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void draggedOrRotatedShutterSnapsToAnEdgeAndDropOnDeleteStops() {
        startService(true);
        View shutter = overlay(true), delete = overlay(false);
        // params is the shutter's window layout. Its x field is the horizontal position the
        // snapping writes.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) shutter.getLayoutParams();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        // Each row holds a drag distance and the x it must snap to. With a width of 1080 and a
        // shutter of 100, the first drag moves -810 and snaps to 0. The second moves 930 and snaps
        // to 980, the right edge.
        int[][] drags = {{-width * 3 / 4, 0}, {width - shutter.getWidth() * 3 / 2, width - shutter.getWidth()}};
        for (int[] drag : drags) {
            touch(shutter, MotionEvent.ACTION_DOWN, 300, 300);
            touch(shutter, MotionEvent.ACTION_MOVE, 300 + drag[0], 280);
            // The delete target shows as soon as a drag starts.
            assertEquals(View.VISIBLE, delete.getVisibility());
            touch(shutter, MotionEvent.ACTION_UP, 300 + drag[0], 280);
            assertEquals(drag[1], params.x);
        }
        RuntimeEnvironment.setQualifiers("+land");
        service.get().onConfigurationChanged(app.getResources().getConfiguration());
        int landWidth = app.getResources().getDisplayMetrics().widthPixels;
        // After turning to landscape, a shutter at the right edge stays on the right edge of the
        // new width.
        assertEquals(landWidth - shutter.getWidth(), params.x);
        int[] target = new int[2];
        delete.getLocationOnScreen(target);
        touch(shutter, MotionEvent.ACTION_DOWN, 300, 300);
        // The move puts the shutter over the delete view's position on screen.
        touch(shutter, MotionEvent.ACTION_MOVE,
                target[0] + shutter.getWidth() / 2f, target[1] + shutter.getHeight());
        touch(shutter, MotionEvent.ACTION_UP, 0, 0);
        // Dropping the shutter there makes the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void theStoredNumberOfStrongShakesOpensTheCapture() {
        AppPrefs.setShakeCount(3, app);
        AppPrefs.setShakeSensitivity(1, app); // Medium: more than 2.3 g
        startService(false);
        // Three readings at 2.0 g stay below the Medium threshold, so none of them counts.
        shake(2.0f, 0, 400, 800); // too weak
        // Two strong shakes, at 3000 and 3400 ms, are one short of the stored count of 3.
        shake(3.0f, 3000, 3400); // too few
        assertNull(shadowOf(app).getNextStartedActivity());
        // A third strong shake 400 ms later reaches the count and opens the capture screen.
        shake(3.0f, 3800);
        assertOpened(ScreenshotActivity.class);
    }

    private void shake(float g, long... millis) {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (long ms : millis) {
            // Only the x axis carries force, g times standard gravity, so the magnitude is g in
            // units of gravity. Timestamps go from ms to ns.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer)
                    .setValues(new float[] {g * SensorManager.GRAVITY_EARTH, 0, 0})
                    .setTimestamp(ms * 1_000_000L)
                    .build());
        }
    }
}
