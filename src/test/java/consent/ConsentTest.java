/*
 * Robolectric tests of the analytics consent flow. A start of TitleActivity with no stored choice
 * shows a dialog fragment tagged "gdprDialog"; saving its one checkbox stores "app_analytics" in
 * the "GDPR_Manager" preferences and switches collection. Whether analytics flows is measured end
 * to end: an event is sent through AnalyticsLogger and looked for in ShadowLog, because the
 * FirebaseAnalytics shown logs events only while collection is on. Within a test, start,
 * consentDialog and choose run in that order, and each drains the main looper before assertions.
 */
package consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sytetor.ocrscreenshot.PrivacyCenterActivity;
import com.sytetor.ocrscreenshot.R;
import com.sytetor.ocrscreenshot.TitleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import app.core.AnalyticsLogger;
import app.ui.anim.PermissionUtil;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    /**
     * analyticsSends counts any log message containing this text as a sent event.
     */
    private static final String EVENT = "consent_test_event";

    private Context app;

    /**
     * Also called in the middle of secondStartShowsNoDialogAndAppliesTheStoredChoice to clear the
     * flags the first start set. Analytics flowing after the second start then proves that start
     * reapplied the stored choice.
     */
    @Before
    public void collectionOff() {
        // The stand-ins keep their collection flags across tests; only the consent turns them on.
        app = RuntimeEnvironment.getApplication();
        FirebaseAnalytics.getInstance(app).setAnalyticsCollectionEnabled(false);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
    }

    /**
     * setup() drives the activity through create, start and resume. Idling afterwards runs work
     * posted during those callbacks, such as showing the consent dialog.
     */
    private static <T extends Activity> T start(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Commits the transaction the activity queued before looking up the tag. Null means no consent
     * fragment was added, which the tests use to assert that no dialog appeared.
     */
    private static Dialog consentDialog(Activity activity) {
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        DialogFragment fragment =
                (DialogFragment) activity.getFragmentManager().findFragmentByTag("gdprDialog");
        return fragment == null ? null : fragment.getDialog();
    }

    /**
     * Idling after the click lets the dismissal and whatever save posted finish before the caller
     * checks preferences or collection.
     */
    private static void choose(Dialog dialog, boolean granted) {
        ((CheckBox) dialog.findViewById(R.id.consent_item_box)).setChecked(granted);
        dialog.findViewById(R.id.consent_save).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Whether AnalyticsLogger sends an event through the stand-ins. */
    private static boolean analyticsSends(Context context) {
        ShadowLog.clear();
        AnalyticsLogger.logEvent(context, "consent_test", EVENT);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(EVENT)) {
                return true;
            }
        }
        return false;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("GDPR_Manager", Context.MODE_PRIVATE);
    }

    private static int bannerVisibility(Activity activity) {
        return activity.findViewById(R.id.privacy_policy_banner).getVisibility();
    }

    @Test
    public void firstStartShowsDialogAndAcceptingEnablesAnalytics() {
        TitleActivity activity = start(TitleActivity.class);
        Dialog dialog = consentDialog(activity);
        assertTrue(dialog.isShowing());
        CheckBox box = dialog.findViewById(R.id.consent_item_box);
        assertEquals(activity.getResources().getStringArray(R.array.app_analytics)[1],
                box.getText().toString());
        assertTrue(box.isChecked());
        // The box starts ticked, yet nothing is sent before save, so the default tick alone does
        // not enable collection.
        assertFalse(analyticsSends(activity));

        dialog.findViewById(R.id.consent_policy).performClick();
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://www.app-vendor.example/privacy/apps", policy.getDataString());

        choose(dialog, true);
        assertFalse(dialog.isShowing());
        // Each preference read uses the opposite of the expected value as its default, so a
        // missing entry fails instead of passing by chance.
        assertTrue(prefs().getBoolean("app_analytics", false));
        assertTrue(PermissionUtil.isConsentStored());
        assertTrue(analyticsSends(activity));
    }

    @Test
    public void decliningStoresTheChoiceAndKeepsAnalyticsOff() {
        TitleActivity activity = start(TitleActivity.class);
        choose(consentDialog(activity), false);
        assertFalse(prefs().getBoolean("app_analytics", true));
        assertTrue(PermissionUtil.isConsentStored());
        assertFalse(analyticsSends(activity));
    }

    @Test
    public void secondStartShowsNoDialogAndAppliesTheStoredChoice() {
        choose(consentDialog(start(TitleActivity.class)), true);
        collectionOff();

        TitleActivity second = start(TitleActivity.class);
        assertNull(consentDialog(second));
        assertTrue(analyticsSends(second));
        // A choice stored under the current policy is expected to leave the policy banner hidden.
        assertNotEquals(View.VISIBLE, bannerVisibility(second));
    }

    @Test
    public void bannerShowsForAChoiceUnderAnOlderPolicyUntilClosed() {
        // The test treats "jun_2018" as older than the policy TitleActivity uses. The
        // PermissionUtil is built with it, and a no-op callback, before the static storeConsent
        // records an accepted choice.
        new PermissionUtil(prefs(), app, () -> { }, "jun_2018");
        PermissionUtil.storeConsent(Collections.singletonMap("app_analytics", true));

        TitleActivity activity = start(TitleActivity.class);
        assertNull(consentDialog(activity));
        assertTrue(analyticsSends(activity));
        assertEquals(View.VISIBLE, bannerVisibility(activity));
        activity.findViewById(R.id.privacy_policy_banner_close_button).performClick();
        assertEquals(View.GONE, bannerVisibility(activity));

        // A fresh start after closing keeps the banner hidden, so closing outlives the activity
        // instance.
        assertNotEquals(View.VISIBLE, bannerVisibility(start(TitleActivity.class)));
    }

    @Test
    public void privacyCenterChangeRebindsRowsAndGatesAnalytics() {
        choose(consentDialog(start(TitleActivity.class)), true);
        PrivacyCenterActivity center = start(PrivacyCenterActivity.class);
        TextView state = center.findViewById(R.id.textViewState);
        assertEquals(center.getString(R.string.accepted), state.getText().toString());
        assertTrue(((TextView) center.findViewById(R.id.textViewData)).getText().toString()
                .startsWith("Crashlytics "));

        center.findViewById(R.id.buttonChangeConsent).performClick();
        Dialog dialog = consentDialog(center);
        assertTrue(((CheckBox) dialog.findViewById(R.id.consent_item_box)).isChecked());
        choose(dialog, false);
        // Looked up again after each change because the rows are rebound, so the view found
        // earlier may no longer be the one on screen.
        state = center.findViewById(R.id.textViewState);
        assertEquals(center.getString(R.string.declined), state.getText().toString());
        assertFalse(prefs().getBoolean("app_analytics", true));
        assertFalse(analyticsSends(center));

        center.findViewById(R.id.buttonChangeConsent).performClick();
        dialog = consentDialog(center);
        assertFalse(((CheckBox) dialog.findViewById(R.id.consent_item_box)).isChecked());
        choose(dialog, true);
        state = center.findViewById(R.id.textViewState);
        assertEquals(center.getString(R.string.accepted), state.getText().toString());
        assertTrue(analyticsSends(center));
    }
}
