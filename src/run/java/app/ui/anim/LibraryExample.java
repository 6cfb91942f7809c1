/*
 * Runs under Robolectric with native graphics and calls, in turn, a material checkbox, the expand
 * and collapse animations, package ownership checks, a shaped drawable, theme attribute resolvers,
 * the native crash controller, the library version runtime and the interpolators. Each result is
 * printed to standard output. Every section builds its own inputs from the application and a
 * context themed with the app's theme, and no assertion is made.
 */
package app.ui.anim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.Process;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;

import animation.Interpolators;
import app.packages.ContextPackageHelper;
import app.packages.InstantAppDetector;
import app.resource.ResourceUtils;
import app.shape.ShapeAppearanceDrawable;
import app.ui.material.MaterialCheckBox;
import com.google.android.material.R;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponent;
import com.google.firebase.crashlytics.internal.NativeSessionFileProvider;
import com.google.firebase.crashlytics.internal.model.StaticSessionData;
import com.google.firebase.inject.Deferred;
import com.google.firebase.platforminfo.UserAgentPublisher;
import crashlytics.nativecomponent.CrashlyticsNdkController;
import libraryversion.GlobalLibraryVersionRegistrar;
import libraryversion.LibraryVersionComponent;
import libraryversion.LibraryVersionRegistrar;
import libraryversion.NdkVersionProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Calls each library piece once and prints what comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryExample {

    @Test
    public void run() {
        // Sends Robolectric's log output to standard output beside the printed lines.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Theme attributes used by the material views and resolvers below come from this theme,
        // not from the bare application.
        Context themed = new ContextThemeWrapper(app, com.sytetor.ocrscreenshot.R.style.AppTheme);

        MaterialCheckBox box = new MaterialCheckBox(themed, null);
        box.setUseMaterialThemeColors(true);
        var tint = CompoundButtonCompat.getButtonTintList(box);
        // 0 is the fallback when no state in the list matches.
        System.out.printf("MaterialCheckBox tint: checked #%08X, unchecked #%08X%n",
                tint.getColorForState(new int[] {android.R.attr.state_enabled, android.R.attr.state_checked}, 0),
                tint.getColorForState(new int[] {android.R.attr.state_enabled}, 0));

        FrameLayout parent = new FrameLayout(themed);
        TextView text = new TextView(themed);
        text.setText("Some text that the view shows once it is expanded.");
        // Starting gone gives expand something to show.
        text.setVisibility(View.GONE);
        parent.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Exact width of 480 px; a height spec of 0 means unspecified, so the text can take its
        // full height.
        parent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ViewAnimUtils.expand(text, () -> System.out.println("expand ended"));
        // Read straight after the call, before any frame runs.
        System.out.println("expanding, height at start: " + text.getLayoutParams().height);
        // Advances the main looper's clock by 300 ms and runs the frames posted in that span, so
        // the next print shows the state after that time.
        looper.idleFor(Duration.ofMillis(300));
        System.out.println("expanded: visible " + (text.getVisibility() == View.VISIBLE)
                + ", height " + text.getLayoutParams().height + " (wrap_content)");
        ViewAnimUtils.collapse(text, () -> System.out.println("collapse ended"));
        System.out.println("collapsing, height at start: " + text.getLayoutParams().height);
        looper.idleFor(Duration.ofMillis(300));
        System.out.println("collapsed: gone " + (text.getVisibility() == View.GONE));

        ContextPackageHelper helper = new ContextPackageHelper(app);
        String pkg = app.getPackageName();
        // Compares the answer for the process's own uid with the answer for a second, fixed uid.
        System.out.println("package " + pkg + " owned by my uid: "
                + helper.isPackageOwnedByUid(Process.myUid(), pkg) + ", by uid 12345: "
                + helper.isPackageOwnedByUid(12345, pkg));
        System.out.println("instant app: " + InstantAppDetector.isInstantApp(app)
                + ", caller instant app: " + helper.isCallerInstantApp());

        // With 4 px corners on 10 by 10 bounds, the sampled centre pixel (5, 5) lies well inside
        // the shape.
        ShapeAppearanceDrawable shape = new ShapeAppearanceDrawable(
                ShapeAppearanceModel.builder().setAllCornerSizes(4f).build());
        shape.setTint(Color.RED);
        shape.setBounds(0, 0, 10, 10);
        for (int[] state : new int[][] {{android.R.attr.state_enabled, android.R.attr.state_pressed},
                {android.R.attr.state_enabled}}) {
            // Each state is set before drawing, so the two prints show whether the tint differs
            // between pressed and plain.
            shape.setState(state);
            Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            shape.draw(new Canvas(bitmap));
            System.out.printf("drawable %s: centre pixel #%08X%n",
                    state.length == 2 ? "pressed" : "plain", bitmap.getPixel(5, 5));
        }

        // Each array holds one attribute, so index 0 is the only one read.
        TypedArray a = themed.obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        System.out.printf("colorPrimary: #%08X%n",
                ResourceUtils.resolveColorStateList(themed, a, 0).getDefaultColor());
        a = themed.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
        System.out.println("listDivider: " + ResourceUtils.resolveDrawable(themed, a, 0).getClass().getSimpleName());
        a = themed.obtainStyledAttributes(new int[] {R.attr.actionBarSize});
        System.out.println("actionBarSize px: " + ResourceUtils.resolveDimensionPixelSize(themed, a, 0, -1));
        a = themed.obtainStyledAttributes(new int[] {android.R.attr.textAppearanceLarge});
        System.out.println("textAppearanceLarge size: "
                + ResourceUtils.resolveResourceValue(themed, a, 0).textSize
                + ", large font scale: " + ResourceUtils.isLargeFontScale(themed));

        // the deferred keeps its handlers until the component "arrives" below
        List<Deferred.DeferredHandler<CrashlyticsNativeComponent>> waiting = new ArrayList<>();
        // waiting::add serves as the Deferred, so it only collects handlers and no component is
        // available yet; the "before" line shows the controller's answers without one.
        CrashlyticsNdkController ndk = new CrashlyticsNdkController(waiting::add);
        ndk.prepareNativeSession("session-1", "example", 1700000000L, new StaticSessionData());
        System.out.println("before: crash data " + ndk.hasCrashDataForCurrentSession()
                + ", minidump " + ndk.getSessionFileProvider("session-1").getMinidumpFile());
        // A stub with crash data only for session-1 and a prepare step that prints its arguments.
        CrashlyticsNativeComponent component = new CrashlyticsNativeComponent() {
            public NativeSessionFileProvider getSessionFileProvider(String id) {
                return null;
            }

            public boolean hasCrashDataForCurrentSession() {
                return true;
            }

            public boolean hasCrashDataForSession(String id) {
                return id.equals("session-1");
            }

            public void prepareNativeSession(String id, String gen, long at, StaticSessionData d) {
                System.out.println("component prepares " + id + " from " + gen + " at " + at);
            }
        };
        // Hands the stub to every collected handler, as if it had just become available.
        waiting.forEach(handler -> handler.handle(() -> component));
        System.out.println("after: crash data " + ndk.hasCrashDataForCurrentSession()
                + ", for session-1 " + ndk.hasCrashDataForSession("session-1"));

        // Runnable::run runs the runtime's work on the calling thread, and the Context component
        // gives the context-based registrar the application to read its package name from.
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of(app, Context.class))
                .addComponent(LibraryVersionComponent.component())
                .addComponent(LibraryVersionRegistrar.libraryComponent("example-lib", "1.0"))
                .addComponent(LibraryVersionRegistrar.contextComponent("app", Context::getPackageName))
                .build();
        // Registered after the runtime is built and before the user agent is read.
        GlobalLibraryVersionRegistrar.getInstance().registerVersion("runtime-lib", "2.1");
        System.out.println("user agent: " + runtime.get(UserAgentPublisher.class).getUserAgent());
        System.out.println("Kotlin version: " + NdkVersionProvider.getKotlinVersion());

        // Per InterpolatorsTest these give 12.5, 50 and 100: 15 is halfway from 10 to 20, and 25
        // lies past the range and is clamped to 100.
        System.out.println("lerp(10, 20, 0.25) = " + Interpolators.lerp(10, 20, 0.25f)
                + ", lerpInRange(0, 100, 10, 20, 15) = " + Interpolators.lerpInRange(0, 100, 10, 20, 15)
                + ", at 25 = " + Interpolators.lerpInRange(0, 100, 10, 20, 25)
                + ", fastOutSlowIn(0.5) = " + Interpolators.fastOutSlowInInterpolator.getInterpolation(0.5f));
    }
}
