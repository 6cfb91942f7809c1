/*
 * Checks the ResourceUtils resolvers against a context themed with Theme_MaterialComponents_Light.
 * One test builds a TypedArray holding a theme attribute reference, a color resource reference, an
 * inline color and an attribute that is never set, then resolves each index. The other test steps
 * the sandbox font scale across the large and extra-large thresholds.
 */
package app.resource;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceUtilsTest {
    /**
     * Wrapping the application in the material theme gives the ?attr reference and the material
     * color resource a theme to resolve against.
     */
    private final Context context = new ContextThemeWrapper(
            RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light);

    @Test
    public void resolvesReferencesInlineValuesAndThemeAttributes() {
        // obtainAttributes, unlike obtainStyledAttributes, leaves ?attr references unresolved
        TypedArray a = context.getResources().obtainAttributes(Robolectric.buildAttributeSet()
                        .addAttribute(android.R.attr.textSize, "?attr/actionBarSize")
                        .addAttribute(android.R.attr.textColor, "@color/mtrl_btn_text_color_selector")
                        .addAttribute(android.R.attr.textColorHint, "#ff0000").build(),
                new int[] {android.R.attr.textSize, android.R.attr.textColor,
                        android.R.attr.textColorHint, android.R.attr.textAppearance});
        // The expected height is read straight from the theme, so the assertion holds for whatever
        // actionBarSize the theme defines.
        TypedValue barSize = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.actionBarSize, barSize, true);
        // The 0.5 tolerance lets a whole-pixel result, rounded from the float dimension, still
        // match.
        assertEquals(barSize.getDimension(context.getResources().getDisplayMetrics()),
                ResourceUtils.resolveDimensionPixelSize(context, a, 0, -1), 0.5f);
        // A selector resource gives a stateful list, which shows index 1 was followed to the
        // referenced resource.
        assertTrue(ResourceUtils.resolveColorStateList(context, a, 1).isStateful());
        // The inline #ff0000 becomes a one-color list whose default is opaque red, 0xffff0000.
        assertEquals(0xffff0000, ResourceUtils.resolveColorStateList(context, a, 2).getDefaultColor());
        // textAppearance is requested but never added to the attribute set, so index 3 holds no
        // value and the resolver gives null.
        assertNull(ResourceUtils.resolveResourceValue(context, a, 3));
    }

    @Test
    public void fontScaleThresholdsAreInclusive() {
        RuntimeEnvironment.setFontScale(1.29f);
        assertFalse(ResourceUtils.isLargeFontScale(context));
        // Together with the 1.29 check, this fixes the large threshold at exactly 1.3, inclusive.
        RuntimeEnvironment.setFontScale(1.3f);
        assertTrue(ResourceUtils.isLargeFontScale(context));
        // 1.3 is still below the extra-large threshold, which 2.0 reaches.
        assertFalse(ResourceUtils.isExtraLargeFontScale(context));
        RuntimeEnvironment.setFontScale(2f);
        assertTrue(ResourceUtils.isExtraLargeFontScale(context));
    }
}
