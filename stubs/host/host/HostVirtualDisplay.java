// Stand-in for the device under Robolectric: remembers each virtual display and its Surface, so
// ScreenCaptureHost.showFrame can put a frame into the live ones.
package host;

import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.view.Display;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VirtualDisplay.class)
public class HostVirtualDisplay {

    static final List<VirtualDisplay> created = new CopyOnWriteArrayList<>();
    static volatile boolean refused;

    @RealObject private VirtualDisplay real;

    @Implementation
    protected void __constructor__(DisplayManagerGlobal global, Display display,
            IVirtualDisplayCallback token, Surface surface) {
        if (refused) throw new SecurityException("Invalid media projection");
        Shadow.invokeConstructor(VirtualDisplay.class, real,
                ClassParameter.from(DisplayManagerGlobal.class, global),
                ClassParameter.from(Display.class, display),
                ClassParameter.from(IVirtualDisplayCallback.class, token),
                ClassParameter.from(Surface.class, surface));
        created.add(real);
    }

    /** Displays not yet released (release drops the token) that have a surface. */
    static List<VirtualDisplay> live() {
        List<VirtualDisplay> live = new ArrayList<>();
        for (VirtualDisplay d : created) {
            if (d.getToken() != null && d.getSurface() != null) live.add(d);
        }
        return live;
    }
}
