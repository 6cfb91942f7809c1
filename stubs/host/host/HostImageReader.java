// Stand-in for the device under Robolectric: the native ImageReader hands out an image on every
// acquire and never receives pixels. This one answers "no buffer" until a frame is queued for its
// Surface, then writes that frame into planes[0] row by row, honouring the row stride.
package host;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = ImageReader.class, minSdk = 28, isInAndroidSdk = false,
        callNativeMethodsByDefault = true)
public class HostImageReader extends ShadowNativeImageReader {

    private static final int ACQUIRE_NO_BUFS = 1;
    static final Map<Surface, Bitmap> queued = new ConcurrentHashMap<>();

    @RealObject private ImageReader reader;

    static void queue(Surface surface, Bitmap frame) {
        queued.put(surface, frame);
    }

    @Implementation
    @Override
    protected int nativeImageSetup(Image image) {
        Bitmap frame = queued.remove(reader.getSurface());
        int status = frame == null ? ACQUIRE_NO_BUFS : (int) ReflectionHelpers.callInstanceMethod(reader,
                        Shadow.directNativeMethodName(ImageReader.class.getName(), "nativeImageSetup"),
                        ClassParameter.from(Image.class, image));
        if (status != 0) return status;
        ReflectionHelpers.setField(image, "mIsImageValid", true);
        Image.Plane plane = image.getPlanes()[0];
        // Host bitmaps keep B,G,R,A; the plane gets the bytes copyPixelsFromBuffer reads back.
        ByteBuffer pixels = ByteBuffer.allocate(frame.getByteCount());
        frame.copyPixelsToBuffer(pixels);
        ByteBuffer out = plane.getBuffer().duplicate();
        int rowBytes = Math.min(frame.getWidth(), image.getWidth()) * 4;
        for (int y = 0; y < Math.min(frame.getHeight(), image.getHeight()); y++) {
            out.position(y * plane.getRowStride());
            out.put(pixels.array(), y * frame.getRowBytes(), rowBytes);
        }
        return 0;
    }
}
