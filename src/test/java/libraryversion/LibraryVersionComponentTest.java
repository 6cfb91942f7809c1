/*
 * Checks that LibraryVersionComponent builds a user agent of space-separated name/version pairs.
 * The pairs come from its fixed set plus whatever a GlobalLibraryVersionRegistrar holds. It also
 * checks that a ComponentRuntime assembles the same publisher from registered library and context
 * components.
 */
package libraryversion;

import static org.junit.Assert.*;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryVersionComponentTest {

    @Test
    public void userAgentAddsRegisteredVersionsOnlyWhenThereAreSome() {
        GlobalLibraryVersionRegistrar registry = new GlobalLibraryVersionRegistrar();
        UserAgentPublisher publisher = new LibraryVersionComponent(
                Set.of(new LibraryVersion("a", "1")), registry);
        assertEquals("a/1", publisher.getUserAgent());
        registry.registerVersion("c", "3");
        // Registering the same pair twice still yields one "c/3".
        registry.registerVersion("c", "3");
        assertEquals("a/1 c/3", publisher.getUserAgent());
    }

    @Test
    public void runtimeBuildsTheUserAgentFromVersionComponents() {
        Context app = RuntimeEnvironment.getApplication();
        // Runnable::run executes tasks inline. The Context component supplies the application from
        // which contextComponent's extractor reads the package name.
        String userAgent = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of(app, Context.class))
                .addComponent(LibraryVersionComponent.component())
                .addComponent(LibraryVersionRegistrar.libraryComponent("lib", "1.0"))
                .addComponent(LibraryVersionRegistrar.contextComponent("app", Context::getPackageName))
                .build().get(UserAgentPublisher.class).getUserAgent();
        // Only containment is checked, not order; the user agent itself is the failure message.
        assertTrue(userAgent, userAgent.contains("lib/1.0") && userAgent.contains("app/" + app.getPackageName()));
        assertTrue(NdkVersionProvider.getKotlinVersion().matches("\\d+\\.\\d+\\.\\d+"));
    }
}
