/*
 * Counts accelerometer samples whose total acceleration, in units of g, exceeds a threshold, and
 * calls the listener once enough of them come in a run. All state lives on one static instance.
 * initialize must come before start, stop and release, and again after release, because each of
 * these dereferences it.
 */
package com.sytetor.ocrscreenshot;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.core.AppPrefs;

/**
 * Listens to the accelerometer while started and calls onShake once the stored number of shakes,
 * each stronger than the threshold the stored sensitivity selects, has come within a short time.
 */
public class ShakeDetector implements SensorEventListener {

    public interface OnShakeListener {
        void onShake();
    }

    // Samples of one movement closer than this count as one shake
    private static final long SHAKE_SLOP_NS = 250_000_000L;
    // A shake later than this after the previous one starts the count again
    private static final long SHAKE_RESET_NS = 1_500_000_000L;

    private static ShakeDetector instance;

    private Context context;
    private OnShakeListener listener;
    private float threshold;
    private int requiredShakes;
    private int shakeCount;
    private long lastShakeTime;

    public static void initialize(Context context, OnShakeListener listener) {
        instance = new ShakeDetector();
        instance.context = context;
        instance.listener = listener;
    }

    /**
     * Reads the preferences on every start, so a changed setting takes effect at the next start;
     * example: sensitivity 3 gives 2.7 - 1.2 = 1.5 g.
     */
    public static void start() {
        // Sensitivity index 0 needs 2.7 g, and each higher index needs 0.4 g less.
        instance.threshold = 2.7f - 0.4f * AppPrefs.getShakeSensitivity(instance.context);
        instance.requiredShakes = AppPrefs.getShakeCount(instance.context);
        // Reset so shakes counted before a stop don't add to this run.
        instance.shakeCount = 0;
        SensorManager sensorManager = instance.sensorManager();
        sensorManager.registerListener(instance,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
    }

    public static void stop() {
        instance.sensorManager().unregisterListener(instance);
    }

    public static void release() {
        instance.context = null;
        instance.listener = null;
        instance = null;
    }

    private SensorManager sensorManager() {
        return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        // Magnitude over the three axes; a phone lying still reads about 1 g.
        if (Math.sqrt(gX * gX + gY * gY + gZ * gZ) <= threshold) {
            return;
        }
        // Applies only while a count runs; right after a trigger the count is 0, so the next
        // strong sample counts at once.
        if (shakeCount > 0 && event.timestamp - lastShakeTime < SHAKE_SLOP_NS) {
            return;
        }
        // Example: shakes at 0 s, 0.5 s and 2.5 s count 1, 2, then 1 again.
        if (event.timestamp - lastShakeTime > SHAKE_RESET_NS) {
            shakeCount = 0;
        }
        lastShakeTime = event.timestamp;
        // A requiredShakes of 1 or less fires on every counted shake.
        if (++shakeCount >= requiredShakes) {
            shakeCount = 0;
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
