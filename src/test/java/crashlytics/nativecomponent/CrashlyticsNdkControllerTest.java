/*
 * Checks CrashlyticsNdkController against a Deferred whose whenAvailable calls are captured in a
 * list. Until the native component is delivered, it answers with empty results and keeps an early
 * prepareNativeSession. On delivery it replays that call to the component, and afterwards it
 * forwards every call.
 */
package crashlytics.nativecomponent;

import static org.junit.Assert.*;

import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponent;
import com.google.firebase.crashlytics.internal.NativeSessionFileProvider;
import com.google.firebase.crashlytics.internal.model.StaticSessionData;
import com.google.firebase.inject.Deferred;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsNdkControllerTest {

    @Test
    public void answersNothingBeforeTheComponentAndForwardsAfter() {
        List<Deferred.DeferredHandler<CrashlyticsNativeComponent>> waiting = new ArrayList<>();
        // waiting::add acts as Deferred.whenAvailable, so handlers wait in the list until the test
        // calls them.
        CrashlyticsNdkController controller = new CrashlyticsNdkController(waiting::add);
        // Before delivery the controller still hands back a provider, but its minidump file is
        // null.
        assertNull(controller.getSessionFileProvider("s1").getMinidumpFile());
        assertFalse(controller.hasCrashDataForCurrentSession() || controller.hasCrashDataForSession("s1"));
        controller.prepareNativeSession("s1", "gen", 42L, null);

        List<String> prepared = new ArrayList<>();
        CrashlyticsNativeComponent component = new CrashlyticsNativeComponent() {
            public NativeSessionFileProvider getSessionFileProvider(String id) {
                return null;
            }

            public boolean hasCrashDataForCurrentSession() {
                return true;
            }

            public boolean hasCrashDataForSession(String id) {
                return id.equals("s1");
            }

            public void prepareNativeSession(String id, String gen, long at, StaticSessionData d) {
                prepared.add(id + " " + gen + " " + at);
            }
        };
        waiting.forEach(handler -> handler.handle(() -> component));
        // A single entry carrying the original arguments shows that the early prepare was replayed
        // once on delivery.
        assertEquals(List.of("s1 gen 42"), prepared);
        assertTrue(controller.hasCrashDataForCurrentSession() && controller.hasCrashDataForSession("s1"));
        assertFalse(controller.hasCrashDataForSession("s2"));
        // After delivery the component's own null provider is returned as is.
        assertNull(controller.getSessionFileProvider("s1"));
    }
}
