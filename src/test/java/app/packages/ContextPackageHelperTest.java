/*
 * Checks that package ownership follows the uid, and that the instant-app answer stays fixed per
 * application context even after the package's flags change.
 */
package app.packages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextPackageHelperTest {

    @Test
    public void ownershipFollowsTheUidAndInstantAppIsCachedPerApplicationContext() {
        Application app = RuntimeEnvironment.getApplication();
        ContextPackageHelper helper = new ContextPackageHelper(app);
        assertTrue(helper.isPackageOwnedByUid(Process.myUid(), app.getPackageName()));
        // Any other uid, here one more than ours, is not the owner.
        assertFalse(helper.isPackageOwnedByUid(Process.myUid() + 1, app.getPackageName()));

        assertFalse(helper.isCallerInstantApp());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.privateFlags |= ApplicationInfo.PRIVATE_FLAG_INSTANT;
        // Still false after the flag is set: the first answer for this application context is
        // kept.
        assertFalse(InstantAppDetector.isInstantApp(app));
        Context other = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                // Returning itself makes the wrapper a different application context, so the flag
                // is read fresh and reported as instant.
                return this;
            }
        };
        assertTrue(new ContextPackageHelper(other).isCallerInstantApp());
    }
}
