/*
 * Implements a checkbox whose button tint can come from an explicit buttonTint attribute or from a
 * tint built from the Material theme colors. The constructor wraps the context in the Material
 * theme overlay, applies any XML buttonTint, and records the useMaterialThemeColors flag. That
 * flag only takes effect later, in onAttachedToWindow or through setUseMaterialThemeColors. The
 * theme tint list is built once and cached for the life of the view.
 */
package app.ui.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import app.resource.ResourceUtils;
import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialCheckBox extends AppCompatCheckBox {
    private static final int DEF_STYLE_RES;
    // enabled+checked, enabled+unchecked, disabled+checked, disabled+unchecked
    private static final int[][] COLOR_STATES;
    private ColorStateList themeTintList;
    /**
     * Read in onAttachedToWindow; changing it directly does not update the tint, while
     * setUseMaterialThemeColors does.
     */
    private boolean useMaterialThemeColors;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.checkboxStyle);
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built lazily because the theme colors are resolved from this view's themed context;
        // later theme changes are not picked up once the list is cached.
        if (this.themeTintList == null) {
            int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int colorControlNormal = MaterialColors.getColor(this, R.attr.colorControlNormal);
            int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);
            int[] colors = new int[COLOR_STATES.length];
            // Each entry lines up by index with COLOR_STATES: checked uses the full activated
            // color, unchecked uses the normal color at 54% over the surface, and both disabled
            // states use 38%.
            colors[0] = MaterialColors.layer(colorSurface, colorControlActivated, 1.0F);
            colors[1] = MaterialColors.layer(colorSurface, colorControlNormal, 0.54F);
            colors[2] = MaterialColors.layer(colorSurface, colorControlNormal, 0.38F);
            colors[3] = MaterialColors.layer(colorSurface, colorControlNormal, 0.38F);
            this.themeTintList = new ColorStateList(COLOR_STATES, colors);
        }

        return this.themeTintList;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // An explicit buttonTint from XML takes priority, because the theme tint is applied only
        // when no tint list is set yet.
        if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            this.setUseMaterialThemeColors(true);
        }

    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, this.getMaterialThemeColorsTintList());
        } else {
            // Passing false clears every button tint, including one that came from the XML
            // buttonTint attribute.
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }

    public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);
        Context themedContext = this.getContext();
        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(themedContext, attrs, R.styleable.MaterialCheckBox, defStyleAttr, DEF_STYLE_RES);
        if (attributes.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(this, ResourceUtils.resolveColorStateList(themedContext, attributes, R.styleable.MaterialCheckBox_buttonTint));
        }

        // Only stored here; the tint itself is applied once the view is attached.
        this.useMaterialThemeColors = attributes.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
        // The TypedArray must be recycled after its last read and must not be used afterwards.
        attributes.recycle();
    }

    static {
        DEF_STYLE_RES = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
        // A negated attribute means that state must be absent, and ColorStateList uses the first
        // row that matches, so the row order must match the colors array.
        COLOR_STATES = new int[][]{{android.R.attr.state_enabled, android.R.attr.state_checked}, {android.R.attr.state_enabled, -android.R.attr.state_checked}, {-android.R.attr.state_enabled, android.R.attr.state_checked}, {-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    }
}
