/*
 * Runs a foreground service that takes screenshots through MediaProjection when the device is
 * shaken, when a draggable floating shutter button is tapped, or through a notification action. A
 * capture plays the shutter sound and hides the overlay. Half a second later it builds a
 * projection from the permission result kept in static fields and mirrors the screen into an
 * ImageReader. The first frame that arrives becomes a cropped PNG, which a worker thread writes to
 * MediaStore while the projection is released. The capturing and imageTaken flags keep one capture
 * in flight and one frame per capture, and on API 34 and up shake and tap open ScreenshotActivity
 * instead.
 */
package com.sytetor.ocrscreenshot;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.Buffer;

import app.core.AnalyticsLogger;
import app.core.AppPrefs;

public class ScreenshotService extends Service implements ShakeDetector.OnShakeListener,
        ImageReader.OnImageAvailableListener {

    /**
     * Empty binder returned from every onBind call; it declares no methods of its own.
     */
    public class LocalBinder extends Binder {
    }

    // Whether the service is running
    public static boolean running = false;

    /**
     * Shared counter for notification ids: each onStartCommand and each projection error
     * notification takes the current value and increments it, so notifications posted in one
     * process do not reuse an id.
     */
    private static int notificationId = 1;

    private final IBinder binder = new LocalBinder();
    private boolean enabled = true;
    /**
     * Set by triggerCapture and cleared only after the save thread finishes or when creating the
     * virtual display throws, so taps and shakes in between are ignored.
     */
    private boolean capturing = false;
    /**
     * Reset to false at the start of each capture and set once a frame has been acquired, so later
     * frames from the same ImageReader are dropped.
     */
    private boolean imageTaken = false;

    // Image capturing
    private WindowManager windowManager;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;

    private Handler captureHandler;
    /**
     * Runs setupProjection on the main looper after the delay posted by triggerCapture; onDestroy
     * removes it so a pending capture does not start after the service is gone.
     */
    private final Runnable captureRunnable = new Runnable() {

        @Override
        public void run() {
            setupProjection();
        }
    };

    // Plays the shutter sound if enabled
    private Handler soundHandler;
    /**
     * Posted with zero delay at the start of each capture; the sound preference is read each time
     * it runs, so a change applies without restarting the service.
     */
    private final Runnable soundRunnable = new Runnable() {

        @Override
        public void run() {
            if (AppPrefs.isSoundEnabled(getApplicationContext())) {
                shutterPlayer.start();
            }
        }
    };

    // Don't recreate for each screenshot
    private MediaPlayer shutterPlayer;

    // Projection permission result
    private static boolean projectionReady;
    /**
     * Filled by storeProjectionResult and passed unchanged to getMediaProjection on each capture;
     * being static, they outlive one service instance and are reset in onDestroy only on API 34
     * and up.
     */
    private static int projectionResultCode;
    private static Intent projectionIntent;

    // For overlay
    private WindowManager.LayoutParams overlayParams;
    /**
     * Floating shutter button and delete target; both stay null when the overlay preference is off
     * or overlay permission is missing, which hideOverlays and showShutterIcon check first.
     */
    private View shutterView;
    private View deleteView;
    /**
     * Set while a drag has placed the shutter on the delete target; read on ACTION_UP to choose
     * between stopping the service, whose onDestroy removes both overlay windows, and snapping to
     * an edge.
     */
    private boolean overDeleteZone = false;

    // Launch the capture in a separate activity
    private void launchScreenshotActivity() {

        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from a service context rather
        // than an activity.
        Intent intent = new Intent(this, ScreenshotActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    // Stores the projection permission result and intent
    public static void storeProjectionResult(int resultCode, Intent data) {
        // Overwrites any earlier result; later captures reuse these values until onDestroy clears
        // them on API 34 and up.
        projectionReady = true;
        projectionResultCode = resultCode;
        projectionIntent = data;
    }

    // Builds the foreground notification with its capture and stop actions
    private Notification buildNotification() {

        // Random request code so the pending intents stay distinct
        int lastId = (int)(Math.random() * (Integer.MAX_VALUE - 1));

        // Channel id and name both come from the app name string; on O and up the channel is
        // registered on every build, with sound, lights and vibration turned off.
        final String NOTIFICATION_CHANNEL_ID = getString(R.string.app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel =
                    new NotificationChannel(
                            NOTIFICATION_CHANNEL_ID,
                            NOTIFICATION_CHANNEL_ID,
                            NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager manager =
                    (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            channel.setDescription(NOTIFICATION_CHANNEL_ID);
            channel.setSound(null,null);
            channel.enableLights(false);
            channel.enableVibration(false);

            manager.createNotificationChannel(channel);
        }

        // Text stays empty when neither shake nor overlay is enabled; both, shake only and overlay
        // only each map to their own string.
        String text = "";
        if (AppPrefs.isShakeEnabled(this)) {

            if (AppPrefs.isOverlayEnabled(this)) {

                // Both enabled
                text = getString(R.string.notification_text_both);

            } else {

                // Just shake enabled
                text = getString(R.string.notification_text_shake);
            }

        } else if (AppPrefs.isOverlayEnabled(this)) {

            // Just overlay enabled
            text = getString(R.string.notification_text_overlay);

        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setSmallIcon( R.drawable.ic_notification)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(text);

        Intent intentAction;
        // From Q onward the capture action opens ScreenshotActivity in a new task kept out of
        // recents; below Q it restarts this service with the take_screenshot extra, which
        // onStartCommand turns into a delayed capture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intentAction =
                    new Intent(this, ScreenshotActivity.class);
            intentAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        } else {
            // Service version
            intentAction =
                    new Intent(this, ScreenshotService.class);
            intentAction.putExtra( "take_screenshot", true);
        }

        PendingIntent pendingIntentAction = null;
        // The PendingIntent kind follows the target: activities on Q and up, a foreground-service
        // start on O through P, and a plain service start below O. S and up also needs a
        // mutability flag, so FLAG_IMMUTABLE is passed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            pendingIntentAction =
                    PendingIntent.getActivity(
                            this, lastId, intentAction,PendingIntent.FLAG_IMMUTABLE);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            pendingIntentAction =
                    PendingIntent.getActivity(
                            this, lastId, intentAction,0);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Start this foreground service from the notification action
            pendingIntentAction
                    = PendingIntent.getForegroundService(this, lastId + 1, intentAction, 0);

        } else {
            // lastId is at most Integer.MAX_VALUE - 2 because Math.random() stays below 1, so
            // lastId + 1 cannot overflow; a draw of 0.5 gives 1073741823 and 1073741824.
            pendingIntentAction
                    = PendingIntent.getService(this, lastId + 1, intentAction, 0);
        }
        builder.addAction(R.drawable.ic_notification,
                getString(R.string.take_screenshot),
                pendingIntentAction);

        // Shared by the stop and content intents, which target an activity on every API level, so
        // only the S-and-up immutability flag varies.
        int pendingIntentFlags =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;

        // Stop button opens the title activity
        Intent intentStopAction =
                new Intent(this, TitleActivity.class);
        // Both the stop action and a tap on the notification open TitleActivity, whose onResume
        // stops this service and cancels all notifications; CLEAR_TOP with SINGLE_TOP reuses an
        // existing instance instead of stacking a new one.
        intentStopAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntentStopAction
                = PendingIntent.getActivity(this, lastId + 1, intentStopAction, pendingIntentFlags);

        builder.addAction(R.drawable.ic_notification,
                getString(R.string.stop_listening),
                pendingIntentStopAction);

        // Tapping the notification opens the title activity
        Intent intentContentAction =
                new Intent(this, TitleActivity.class);
        intentContentAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingContentIntentAction
                = PendingIntent.getActivity(this, lastId, intentContentAction, pendingIntentFlags);

        builder.setContentIntent(pendingContentIntentAction);

        return builder.build();
    }

    // Necessary for SDK 23 and up
    private boolean canDrawOverlays() {

        // Below M overlay windows need no runtime grant, so the check passes without asking
        // Settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.canDrawOverlays(this.getApplicationContext());
    }

    private void hideOverlays() {

        // No-op when the overlay was never added.
        if (shutterView == null || deleteView == null) { return; }

        // Shutter
        ImageView shutterIcon = shutterView.findViewById(R.id.overlay_shutter_iv);
        // Only the icon inside the shutter window is hidden; the window stays attached and keeps
        // its position for when the icon is shown again.
        shutterIcon.setVisibility(View.INVISIBLE);

        // Delete
        deleteView.setVisibility(View.INVISIBLE);
    }

    /**
     * True once storeProjectionResult has run; only onDestroy on API 34 and up sets it back to
     * false, so on older levels it stays true for the rest of the process.
     */
    public static boolean hasProjectionPermission() {
        return projectionReady;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void addOverlayViews() {

        final LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated with no parent because each view becomes its own window through WindowManager;
        // the delete target starts GONE and appears only while dragging.
        shutterView = inflater.inflate(R.layout.layout_overlay_shutter, null);
        deleteView = inflater.inflate(R.layout.layout_overlay_delete, null);
        deleteView.setVisibility(View.GONE);

        this.windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        int deviceWidth = screenSize.x;

        final int dims = getResources().getDimensionPixelSize(R.dimen.overlay_item_size);
        final int windowType;
        // Overlay windows use TYPE_APPLICATION_OVERLAY from O onward and TYPE_PHONE on older
        // levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else{
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Give delete icon separate layout param
        overlayParams = new WindowManager.LayoutParams(
                dims,
                dims,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // With TOP|LEFT gravity, x and y are pixel offsets from the top-left corner, which the
        // drag and snap arithmetic below relies on.
        overlayParams.gravity = Gravity.TOP | Gravity.LEFT;
        overlayParams.x = deviceWidth - shutterView.getWidth(); // Stick it to the side!
        windowManager.addView(shutterView, overlayParams);

        WindowManager.LayoutParams deleteParams = new WindowManager.LayoutParams(
                dims,
                dims,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Deletion icon goes at bottom horizontal center
        deleteParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // The delete target has its own params, so moving the shutter never shifts it.
        windowManager.addView(deleteView, deleteParams);

        // Set the shutterButton touch listener
        ImageView shutterIcon = shutterView.findViewById(R.id.overlay_shutter_iv);
        // Taps are told apart from drags through lastAction, which becomes ACTION_MOVE only after
        // the finger travels past the movement threshold, so a press with small jitter still ends
        // as a tap on ACTION_UP.
        shutterIcon.setOnTouchListener(new View.OnTouchListener() {

            // Window position and raw finger position captured at ACTION_DOWN; at the end of a
            // drag the new position is the start position plus the finger's total offset.
            private int x,y;
            private float touchedX, touchedY;
            int lastAction;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {

                        // Save original positions to check for movement gesture
                        x = overlayParams.x;
                        y = overlayParams.y;
                        touchedX = event.getRawX();
                        touchedY = event.getRawY();

                        lastAction = event.getAction();
                        // The icon is hidden on every press and becomes visible again when a drag
                        // passes the threshold or when showShutterIcon runs later.
                        shutterIcon.setVisibility(View.INVISIBLE);

                        return true;
                    }

                    case MotionEvent.ACTION_UP: {

                        // A tap captures; on API 34 and up it opens ScreenshotActivity instead of
                        // using the stored projection result directly.
                        if (lastAction == MotionEvent.ACTION_DOWN) {

                                // Perform click functionality
                                AnalyticsLogger.logEvent(
                                        ScreenshotService.this,
                                        "screenshot",
                                        "overlay_button");

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                launchScreenshotActivity();
                            } else {
                                triggerCapture();
                            }


                        } else if (lastAction == MotionEvent.ACTION_MOVE) {

                            // Hide delete icon
                            deleteView.setVisibility(View.GONE);

                            // Check for delete first!
                            if (overDeleteZone) {

                                // stop service!
                                stopSelf();

                            } else {
                                // update position for movement
                                overlayParams.x = x + (int) (event.getRawX() - touchedX);
                                overlayParams.y = y + (int) (event.getRawY() - touchedY);

                                // Reset to base values for snap-to-edge
                                overlayParams.width = dims;
                                overlayParams.height = dims;

                                Display display = windowManager.getDefaultDisplay();
                                Point screenSize = new Point();
                                display.getSize(screenSize);
                                // Snap example: on a 1080-pixel-wide screen halfWidth is 540, so a
                                // drop at x 600 goes to 1080 - dims (930 when dims is 150), a drop
                                // at x 400 goes to 0, and y keeps the dropped value.
                                int halfWidth = screenSize.x / 2;

                                // Snap shutterIcon to edge
                                if (overlayParams.x > halfWidth) {
                                    overlayParams.x = screenSize.x - dims;
                                } else {
                                    overlayParams.x = 0;
                                }

                                windowManager.updateViewLayout(shutterView, overlayParams);

                            }
                        }

                        // Recording ACTION_UP here means the next gesture starts fresh; only
                        // ACTION_DOWN or a move past the threshold can set it again.
                        lastAction = event.getAction();
                        return true;
                    }

                    case MotionEvent.ACTION_MOVE: {

                        float xDiff = event.getRawX() - touchedX;
                        float yDiff = event.getRawY() - touchedY;
                        // Movement is measured as horizontal plus vertical distance from the press
                        // point: 6 pixels across and 5 down gives 11 and starts a drag, while 4
                        // and 5 gives 9 and is ignored.
                        if (Math.abs(xDiff) + Math.abs(yDiff) > 10) {
                            // Center the shutter horizontally on the finger, above it
                            overlayParams.x = (int) (event.getRawX() - shutterView.getWidth() / 2);
                            overlayParams.y = (int) event.getRawY() - shutterView.getHeight();
                            windowManager.updateViewLayout(shutterView, overlayParams);

                            // Restore image
                            shutterIcon.setVisibility(View.VISIBLE);
                            deleteView.setVisibility(View.VISIBLE);

                            // Check for overlap!
                            int[] pos_shutter = new int[2];
                            int[] pos_wipe = new int[2];
                            shutterView.getLocationOnScreen(pos_shutter);
                            deleteView.getLocationOnScreen(pos_wipe);
                            // The shutter rectangle comes from the window params just set, and the
                            // delete rectangle from the target's on-screen location; intersect
                            // reports whether they overlap.
                            Rect rect_shutter = new Rect(overlayParams.x, overlayParams.y,
                                    overlayParams.x + shutterView.getMeasuredWidth(),
                                    overlayParams.y + shutterView.getMeasuredHeight());

                            Rect rect_delete = new Rect(pos_wipe[0], pos_wipe[1],
                                    pos_wipe[0] + deleteView.getMeasuredWidth(),
                                    pos_wipe[1] + deleteView.getMeasuredHeight());

                            if (rect_shutter.intersect(rect_delete)) {

                                // Move shutterView onto the delete icon
                                int[] pos_del = new int[2];
                                deleteView.getLocationOnScreen(pos_del);

                                // While the finger stays in the zone the shutter sits on the
                                // target's screen position; moving back out re-centers it on the
                                // finger at the next move event.
                                overlayParams.x = pos_del[0];
                                overlayParams.y = pos_del[1];
                                windowManager.updateViewLayout(shutterView, overlayParams);

                                // Set overDeleteZone to enable delete
                                overDeleteZone = true;

                            } else {
                                overDeleteZone = false;
                            }

                            lastAction = event.getAction();

                            return true;
                        }
                        else {
                            // Ignore small movements
                            return true;
                        }
                    }
                }

                // Actions other than down, up and move, such as ACTION_CANCEL, are not consumed.
                return false;
            }
        });
    }

    private void showShutterIcon() {

        // Null Check
        if (shutterView == null || deleteView == null) { return; }

        // Shows only the shutter icon; the delete target keeps whatever visibility it had.
        ImageView shutterIcon = shutterView.findViewById(R.id.overlay_shutter_iv);
        shutterIcon.setVisibility(View.VISIBLE);
    }

    private void stopProjection() {

        // Releases the projection, the virtual display and the reader only when a projection
        // exists, and nulls only mediaProjection, so a second call skips the releases; the shutter
        // icon is shown in every case.
        if (mediaProjection != null) {
            mediaProjection.stop();
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            mediaProjection = null;
            imageReader.close();
        }

        // Show shutter icon again
        showShutterIcon();
    }

    private void triggerCapture() {

        // Returns at once while an earlier capture is still in flight.
        if (capturing) { return; }

        // The sound is posted first and the overlay hidden, then the projection starts 500 ms
        // later, so no frame is captured until that delay has passed.
        capturing = true;
        imageTaken = false;

        // Start sound first
        soundHandler.postDelayed(soundRunnable, 0);

        // Hide overlays temporarily
        hideOverlays();

        // Set up the projection on the main looper
        captureHandler.postDelayed(captureRunnable, 500);
    }

    private void setupProjection() {

        // Runs on the main looper through captureRunnable.
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager)getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);

        // Each capture builds a fresh projection from the stored result instead of asking for
        // permission again.
        mediaProjection = mediaProjectionManager.getMediaProjection(projectionResultCode, projectionIntent);

        // A null projection means the stored result could not be used: diagnostics are logged, a
        // separate error notification asking for a restart is posted, and the service stops
        // itself.
        if (mediaProjection ==  null) {

            AnalyticsLogger.logEvent(
                    this,
                    ScreenshotService.class.getSimpleName(),
                    "mMediaProjection is null");
            AnalyticsLogger.logEvent(
                    this,
                    ScreenshotService.class.getSimpleName(),
                    "Result Code: " + projectionResultCode);
            AnalyticsLogger.logEvent(
                    this,
                    ScreenshotService.class.getSimpleName(),
                    "ScreenshotIntent exists: " + (projectionIntent != null));

            // Separate Error Notification!
            NotificationManager manager =
                    (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            // create random requestCode
            int lastId = (int)(Math.random() * (Integer.MAX_VALUE - 1));

            // The error channel id is the app name plus " ERROR", separate from the silent
            // foreground channel, so this one can vibrate and use high importance.
            final String NOTIFICATION_CHANNEL_ID = getString(R.string.app_name) + " ERROR";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel channel =
                        new NotificationChannel(
                                NOTIFICATION_CHANNEL_ID,
                                NOTIFICATION_CHANNEL_ID,
                                NotificationManager.IMPORTANCE_HIGH);

                channel.setDescription(NOTIFICATION_CHANNEL_ID);
                channel.enableVibration(true);

                manager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setWhen(System.currentTimeMillis())
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setContentTitle(getString(R.string.restart_required_notif_title))
                            .setContentText(getString(R.string.restart_required_notif_msg))
                            .setVibrate(new long[0])
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(getString(R.string.restart_required_notif_msg)));

            Intent contentIntent = new Intent(this, TitleActivity.class);
            contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingContentIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingContentIntent =
                        PendingIntent.getActivity(this, lastId, contentIntent,PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingContentIntent
                        = PendingIntent.getActivity(this, lastId, contentIntent, 0);
            }
            builder.setContentIntent(pendingContentIntent);

            Notification notification = builder.build();
            // Takes a fresh id from the shared counter, so the error notification does not replace
            // the foreground notification.
            manager.notify(notificationId++, notification); // unique id!!!
            stopSelf();
            return;
        }

        // Releases the virtual display when the projection ends, including when stopProjection
        // calls stop.
        MediaProjection.Callback mCallback =
                new MediaProjection.Callback() {

                @Override
                public void onStop() {
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                    }
                }

            };

        // get width and height
        Point screenSize = new Point();
        // getRealSize includes system bar areas, so the reader and virtual display cover the whole
        // physical screen.
        windowManager.getDefaultDisplay().getRealSize(screenSize);

        // start capture reader
        imageReader = ImageReader.newInstance(screenSize.x, screenSize.y, PixelFormat.RGBA_8888, 2);
        // A null handler delivers image callbacks on the calling thread's looper, here the main
        // looper.
        imageReader.setOnImageAvailableListener(this, null);
        mediaProjection.registerCallback(mCallback, null);

        try {
            // The virtual display renders into the reader's surface at the real screen size and
            // the current density, so each frame matches the physical pixels.
            virtualDisplay = mediaProjection.createVirtualDisplay("ocr_screenshot",
                    screenSize.x, screenSize.y, getResources().getDisplayMetrics().densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
                            | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                    imageReader.getSurface(), null, null);
        } catch (SecurityException exc) {
            // No frame will arrive: release the projection and let the next capture run
            capturing = false;
            stopProjection();
        }
    }

    private void saveScreenshot(final byte[] imageBytes) {

        // The write runs on a new thread, while stopProjection below runs right away on the
        // caller's thread without waiting for it.
        new Thread() {
            @Override
            public void run() {

                // grab the path where the user wants to store images
                String internalDir = AppPrefs.getScreenshotPath(ScreenshotService.this);
                // Creates the preferred directory when it is absent; below Q the DATA column
                // points into it.
                File baseDirPath = new File(internalDir);

                // Create the directory if it's not there
                if (!baseDirPath.isDirectory()) {
                    baseDirPath.mkdirs();
                }

                // Capture Time Uri
                Long tsLong = System.currentTimeMillis()/1000;
                // The timestamp is milliseconds divided by 1000, so the name carries whole seconds
                // since the epoch.
                String imageFileName = "ocr_screenshot_" + tsLong.toString() + ".png";

                // Path relative to external storage for MediaStore
                String relativeDir = internalDir;
                // Example: with external storage at /sdcard and a preference of
                // /sdcard/Pictures/Shots, the prefix is cut to /Pictures/Shots and the leading
                // separator removed, giving Pictures/Shots for RELATIVE_PATH; a path outside
                // external storage is used unchanged.
                if (internalDir.startsWith(Environment.getExternalStorageDirectory().toString())) {

                    // Lop off external storage directory from image path!
                    relativeDir = internalDir.substring(Environment.getExternalStorageDirectory().toString().length());
                    if (relativeDir.length() > 0) {

                        // Remove leading separator
                        if (relativeDir.startsWith(File.separator)) {

                            // Eliminate the only character
                            if (relativeDir.length() == 1) {

                                // Empty path indicates root of external storage
                                relativeDir = "";

                            } else {

                                relativeDir = relativeDir.substring(1);
                            }
                        }
                    }
                }

                // An exception from insert through close is logged, and the unfinished entry is
                // removed. capturing is cleared below in either case.
                ContentResolver contentResolver = getContentResolver();
                OutputStream outputStream = null;
                Uri imageUri = null;
                try {

                        // Q and up place the file through RELATIVE_PATH on the external volume;
                        // older levels set the absolute DATA path instead.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFileName);
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            values.put(MediaStore.Images.Media.RELATIVE_PATH, relativeDir);
                        } else {
                            values.put(MediaStore.Images.Media.DATA, internalDir + File.separator + imageFileName);
                        }

                        imageUri =
                                contentResolver.insert(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                        outputStream = contentResolver.openOutputStream(imageUri);
                        outputStream.write(imageBytes);
                        outputStream.flush();
                        outputStream.close();

                } catch (Exception ex) {
                    // Write file failed!
                    Log.e(getClass().getSimpleName(), "Exception writing out screenshot", ex);
                    // Close the stream and drop the unfinished media entry
                    try {
                        if (outputStream != null) outputStream.close();
                        if (imageUri != null) contentResolver.delete(imageUri, null, null);
                    } catch (Exception ignored) {
                        // The write failure is logged above
                    }
                }

                // Turn off capturing flag here after saving img
                capturing = false;
            }
        }.start();

        // Release resources
        stopProjection();
    }

    @Override
    public void onShake() {

        // Same split as an overlay tap: below API 34 the stored projection result is used,
        // otherwise ScreenshotActivity takes over.
        AnalyticsLogger.logEvent(
                this,
                "screenshot",
                "on_shake");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            launchScreenshotActivity();
        } else {
            triggerCapture();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Always returns the same LocalBinder instance.
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // If overlay is enabled keep it attached to side of screen
        if (AppPrefs.isOverlayEnabled(this) && canDrawOverlays()) {

            final int dims = getResources().getDimensionPixelSize(R.dimen.overlay_item_size);

            int screenWidth = 0;
            // R and up read the right edge of the current window bounds; older levels use the
            // default display size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                screenWidth = windowManager.getCurrentWindowMetrics().getBounds().right;
            } else {
                Display display = windowManager.getDefaultDisplay();
                Point screenSize = new Point();
                display.getSize(screenSize);
                screenWidth = screenSize.x;
            }

            // Any x other than exactly 0 takes the first branch, so a button on the left stays at
            // 0 and any other position moves to the right edge; after rotating to a width of 2340
            // with dims 150, x 930 becomes 2190.
            boolean leftEdge = overlayParams.x == 0;
            if (overlayParams.x > screenWidth / 2 || !leftEdge){

                // Snap to right edge, full button width
                overlayParams.x = screenWidth - dims;

            } else {

                // Snap shutterIcon to left edge
                overlayParams.x = 0;

            }

            windowManager.updateViewLayout(shutterView, overlayParams);

        }
    }

    @Override
    public void onCreate() {

        // The theme is set before super.onCreate so views inflated from this service context, such
        // as the overlays, use AppTheme.
        setTheme(R.style.AppTheme);

        super.onCreate();

        running = true;

        // preload sound!
        shutterPlayer = MediaPlayer.create(this, R.raw.shutter);

        if (AppPrefs.isShakeEnabled(this)) {

            // The shake detector starts only when shake capture is enabled; onDestroy checks the
            // same preference when stopping it.
            ShakeDetector.initialize(this, this);
            ShakeDetector.start();
        }

        if (AppPrefs.isOverlayEnabled(this) && canDrawOverlays()) {

            // Show views when service starts
            addOverlayViews();
        }

        // Both handlers post to the main looper, so the sound and the projection setup run on the
        // UI thread.
        captureHandler = new Handler(Looper.getMainLooper());
        soundHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {

        // Stop all handlers
        soundHandler.removeCallbacks(soundRunnable);
        // Pending callbacks are removed first so a queued capture or sound cannot run against
        // released resources.
        captureHandler.removeCallbacks(captureRunnable);

        super.onDestroy();

        running = false;

        // The preloaded player is released only here, because every capture reuses it.
        shutterPlayer.release();

        // Overlay windows are removed from WindowManager explicitly; this also runs after the
        // drag-to-delete stopSelf.
        if (shutterView != null) {
            windowManager.removeView(shutterView);
        }
        if (deleteView != null) {
            windowManager.removeView(deleteView);
        }

        if (AppPrefs.isShakeEnabled(this)) {
            ShakeDetector.stop();
            ShakeDetector.release();
        }

        // Reset the stored projection permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On API 34 and up the stored result is cleared when the service ends, so
            // hasProjectionPermission reports false until a new result is stored.
            projectionReady = false;
            projectionResultCode = 0;
            projectionIntent = null;
        }

    }

    @Override
    public void onImageAvailable(ImageReader reader) {

        // Ignores frames after the first image of a capture.
        if (imageTaken) { return; }

        try {
            // Waits 100 ms on the callback thread before taking the newest frame; an interruption
            // is swallowed.
            Thread.sleep(100);
        } catch (Exception e) {
            //
        }

        // get captured image
        Image mImage = imageReader.acquireLatestImage();
        // A null image returns before imageTaken is set, so the next frame callback tries again.
        if (mImage == null) { return; }
        imageTaken = true; // Prevent multi-calls

        Point screenSize = new Point();
        windowManager.getDefaultDisplay().getRealSize(screenSize);
        int physicalWidth = screenSize.x;
        int physicalHeight = screenSize.y;

        // get bitmap from image
        final Image.Plane[] planes = mImage.getPlanes();
        final Buffer buffer = planes[0].getBuffer();
        final int pixelStride = planes[0].getPixelStride();
        final int rowStride = planes[0].getRowStride();
        // Rows can be wider than the screen: width 1080 with pixelStride 4 and rowStride 4352
        // gives rowPadding 4352 - 4320 = 32 and bmpWidth 1080 + 8 = 1088, and a buffer of 4352 ×
        // 2400 bytes gives bmpHeight 10444800 / 1088 / 4 = 2400.
        final int rowPadding = rowStride - pixelStride * physicalWidth;

        // create bitmap, height taken from the buffer size
        final int bmpWidth = physicalWidth + rowPadding/pixelStride;
        final int bmpHeight = buffer.limit() / bmpWidth / 4;
        Bitmap bmp =
                Bitmap.createBitmap(
                        bmpWidth,
                        bmpHeight,
                        Bitmap.Config.ARGB_8888);
        // The padded bitmap takes the whole buffer as it is, padding columns included.
        bmp.copyPixelsFromBuffer(buffer);

        // The image is closed once its pixels are copied, returning its buffer to the reader.
        mImage.close();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Crops off the padding columns, in the example from 1088 down to 1080; the quality value
        // 100 does not change lossless PNG output.
        bmp = Bitmap.createBitmap(bmp, 0, 0,
                Math.min(physicalWidth, bmpWidth),
                Math.min(physicalHeight, bmpHeight));
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] imageBytes = out.toByteArray();

        // Save screenshot in background thread
        saveScreenshot(imageBytes);
    }

    @Override
    /**Callback for when the service is started.
     * When `intent.hasExtra()` is true, a notification action has been pressed.*/
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // Every start command re-enters the foreground under a new id; API 34 and up must also
        // declare the media projection type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(notificationId++, buildNotification());
        } else {
            startForeground(
                    notificationId++,
                    buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);

            // The screenshot_permission_denied extra brings back the shutter icon, which stays
            // hidden after a tap on API 34 and up until something shows it again.
            if (intent!=null
                && intent.hasExtra("screenshot_permission_denied")) {
                showShutterIcon();
            }
        }

        // Check if service was launched from a notification action.
        if (intent != null && intent.hasExtra("take_screenshot")) {

            // Below Q, ACTION_CLOSE_SYSTEM_DIALOGS closes the notification shade, and the 1000 ms
            // delay on a main-thread Handler leaves time for that before triggerCapture runs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    AnalyticsLogger.logEvent(
                            ScreenshotService.this,
                            "screenshot",
                            "service_button");

                    triggerCapture();
                }
            }, 1000);
        }

        // START_STICKY lets the system recreate the service after it is killed and call
        // onStartCommand with a null intent, which the null checks above handle.
        return START_STICKY;
    }

}
