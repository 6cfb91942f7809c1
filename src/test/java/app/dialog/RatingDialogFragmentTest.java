/*
 * Drives TitleActivity to its rating dialog, then checks each way of answering it: the text under
 * the thumbs, the store page in the store app or a browser, the email chooser, plain closing, and
 * rotation. Every answer must close the dialog and start ScreenshotService. The setup makes that
 * start observable by draining the service starts that came before it.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sytetor.ocrscreenshot.R;
import com.sytetor.ocrscreenshot.ScreenshotService;
import com.sytetor.ocrscreenshot.TitleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import app.ui.anim.PermissionUtil;

@RunWith(RobolectricTestRunner.class)
public class RatingDialogFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TitleActivity activity;
    private Dialog dialog;

    /** Reaches the rating dialog the user's way: the tenth Start once screen capture is granted. */
    @Before
    public void tenthStart() {
        // Loads consent from the "GDPR_Manager" file with policy "dec_2021"; storing an empty
        // choice writes the policy key, so consent counts as stored and shouldShowDialog is false.
        new PermissionUtil(app.getSharedPreferences("GDPR_Manager", 0), app, () -> { }, "dec_2021");
        PermissionUtil.storeConsent(Collections.emptyMap());
        // A static flag, so it is reset here rather than carried over from an earlier test.
        ScreenshotService.running = false;
        ScreenshotService.storeProjectionResult(Activity.RESULT_OK, new Intent());
        activity = Robolectric.buildActivity(TitleActivity.class).setup().get();
        for (int i = 0; i < 10; i++) {
            activity.findViewById(R.id.start_btn).performClick();
        }
        idle();
        // The cast and getDialog rely on the tenth click having added the fragment under the
        // "rating_dialog" tag.
        dialog = ((RatingDialogFragment) activity.getFragmentManager().findFragmentByTag("rating_dialog")).getDialog();
        // Afterwards the queue is empty, so assertClosedAndServiceStarted reads only the start
        // that follows the answer.
        while (shadowOf(app).getNextStartedService() != null) {
            // the nine earlier starts
        }
    }

    private void idle() {
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles after each click so fragment transactions and posted work finish before the next step.
     */
    private void click(int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private void assertClosedAndServiceStarted() {
        assertFalse(dialog.isShowing());
        assertEquals(ScreenshotService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void thumbsShowMatchingTextAndYesAfterThumbsUpOpensStorePage() {
        TextView text = dialog.findViewById(R.id.action_tv);
        click(R.id.thumbs_down_btn);
        assertEquals(app.getString(R.string.rating_negative_title), text.getText().toString());
        click(R.id.thumbs_up_btn);
        assertEquals(app.getString(R.string.rating_positive_title), text.getText().toString());
        // The thumbs are checkboxes acting as a pair: choosing up clears down.
        assertFalse(((CheckBox) dialog.findViewById(R.id.thumbs_down_btn)).isChecked());

        click(R.id.yes_btn);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // A set package targets the store app directly; the data is the page to open.
        assertTrue(store.getPackage() != null && store.getData() != null);
        assertClosedAndServiceStarted();
    }

    @Test
    public void yesAfterThumbsUpWithoutTheStoreAppOpensThePageInABrowser() {
        // With activity checking on, starting an intent that nothing resolves throws; only the
        // browser below is registered, so the page has to come through its https filter.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        click(R.id.thumbs_up_btn);
        click(R.id.yes_btn);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertNull(page.getPackage());
        assertEquals("play.google.com", page.getData().getHost());
        assertClosedAndServiceStarted();
    }

    @Test
    public void rotatingWithTheDialogOpenNeitherCrashesNorStartsTheService() {
        // Recreating rebuilds the activity with the dialog open; the queue drained in setup must
        // stay empty.
        activity.recreate();
        idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void yesWithoutThumbsUpOpensEmailChooser() {
        click(R.id.thumbs_down_btn);
        click(R.id.yes_btn);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the email intent in this extra.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@contact.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertClosedAndServiceStarted();
    }

    @Test
    public void noClosesWithoutOpeningAnything() {
        click(R.id.thumbs_up_btn);
        click(R.id.no_btn);
        // No page and no email app is opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertClosedAndServiceStarted();
    }
}
