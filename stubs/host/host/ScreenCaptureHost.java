// Stand-in for the device and host under Robolectric: the system's screen-capture consent, the
// screen a MediaProjection mirrors, the media store and the shutter-sound player. Not app code.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Surface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Entry point for tests and runs, under {@code @GraphicsMode(NATIVE)} with
 * {@code @Config(shadows = {HostVirtualDisplay.class, HostImageReader.class})}: {@link #install()}
 * once per test, {@link #grantedResult()} as the consent prompt's result, {@link #showFrame} to
 * put a frame on the screen, {@link #awaitSaved()} for what the app wrote to the media store.
 */
public final class ScreenCaptureHost {

    private ScreenCaptureHost() {}

    /** Media store provider, an accelerometer, and a player that knows every sound. */
    public static void install() {
        Context context = RuntimeEnvironment.getApplication();
        HostVirtualDisplay.created.clear();
        HostVirtualDisplay.refused = false;
        HostImageReader.queued.clear();
        HostMediaStore.saved.clear();
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /** The result intent of an accepted consent prompt, carrying a fresh projection. */
    public static Intent grantedResult() {
        Binder binder = new Binder();
        List<IMediaProjectionCallback> callbacks = new ArrayList<>();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return binder;
                        case "start":
                        case "registerCallback": callbacks.add((IMediaProjectionCallback) args[0]); return null;
                        case "unregisterCallback": callbacks.remove(args[0]); return null;
                        case "stop":
                            for (IMediaProjectionCallback c : new ArrayList<>(callbacks)) c.onStop();
                            callbacks.clear();
                            return null;
                        case "isValid":
                        case "canProjectVideo": return true;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "host projection";
                        default:
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? false : type == int.class ? -1 : null;
                    }
                });
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /** Whether the display service refuses new virtual displays, as a device does for a projection it distrusts. */
    public static void refuseDisplays(boolean refuse) {
        HostVirtualDisplay.refused = refuse;
    }

    /** Shows {@code frame} on the screen: each live virtual display's surface gets it. */
    public static void showFrame(Bitmap frame) {
        for (VirtualDisplay display : HostVirtualDisplay.live()) {
            Surface surface = display.getSurface();
            HostImageReader.queue(surface, frame);
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawBitmap(frame, 0, 0, null);
            surface.unlockCanvasAndPost(canvas);
        }
    }

    /** The next media-store item the app finished writing, or null after 10 s. */
    public static HostMediaStore.Saved awaitSaved() throws InterruptedException {
        return HostMediaStore.saved.poll(10, TimeUnit.SECONDS);
    }
}
