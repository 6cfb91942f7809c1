/*
 * Tests how MaterialCheckBox applies its button tint. The attach helper builds a box with
 * useMaterialThemeColors set to true, and an XML buttonTint if one is given. It sets the box as
 * the activity's content and idles the looper so attach-time work runs. The test checks the theme
 * tint applied on attach, its removal when the theme colors are turned off, and that an XML tint
 * is kept.
 */
package app.ui.material;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MaterialCheckBoxTest {
    /**
     * One activity serves each test, and every attach replaces its content view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private MaterialCheckBox attach(String buttonTint) {
        var attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.useMaterialThemeColors, "true");
        if (buttonTint != null) attrs.addAttribute(R.attr.buttonTint, buttonTint);
        MaterialCheckBox box = new MaterialCheckBox(
                new ContextThemeWrapper(activity, R.style.Theme_MaterialComponents_Light), attrs.build());
        activity.setContentView(box);
        ShadowLooper.idleMainLooper();
        return box;
    }

    @Test
    public void themeTintIsAppliedOnAttachUnlessXmlGaveOne() {
        MaterialCheckBox box = attach(null);
        ColorStateList tint = CompoundButtonCompat.getButtonTintList(box);
        TypedValue activated = new TypedValue();
        box.getContext().getTheme().resolveAttribute(R.attr.colorControlActivated, activated, true);
        // The expected checked color is colorControlActivated with its alpha byte forced to ff, so
        // the tint's enabled-and-checked color must be fully opaque.
        assertEquals(activated.data | 0xff000000, tint.getColorForState(
                new int[] {android.R.attr.state_enabled, android.R.attr.state_checked}, 0));
        box.setUseMaterialThemeColors(false);
        // Turning the theme colors off removes the tint entirely, rather than leaving the theme
        // list in place.
        assertNull(CompoundButtonCompat.getButtonTintList(box));

        box = attach("#ff00ff00");
        // The opaque green given in XML stays the default color instead of being replaced by the
        // theme list.
        assertEquals(0xff00ff00, CompoundButtonCompat.getButtonTintList(box).getDefaultColor());
    }
}
