package app.ui.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.m0_2;
import androidx.core.widget.c_2;

import app.resource.ResourceUtils;
import b2.b_2;
import b2.j_2;
import b2.k_2;
import h2.a_2;

/**
 * Checkbox that can tint its button from theme colours. The choice comes from the XML flag or from
 * setUseMaterialThemeColors.
 */
public class MaterialCheckBox extends m0_2 {
    private static final int DEF_STYLE_RES;
    // enabled+checked, enabled+unchecked, disabled+checked, disabled+unchecked
    private static final int[][] COLOR_STATES;
    private ColorStateList themeTintList;
    private boolean useMaterialThemeColors;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, b_2.v);
    }

    /**
     * The tint list is built once and cached. colors[i] applies to COLOR_STATES[i], so both arrays
     * must keep the same order.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.themeTintList == null) {
            int colorControlActivated = a_2.c(this, b_2.f);
            int colorControlNormal = a_2.c(this, b_2.h);
            int colorSurface = a_2.c(this, b_2.k);
            int[] colors = new int[COLOR_STATES.length];
            colors[0] = a_2.f(colorSurface, colorControlActivated, 1.0F);
            colors[1] = a_2.f(colorSurface, colorControlNormal, 0.54F);
            // Both disabled states use the same 0.38 value, whether checked or not.
            colors[2] = a_2.f(colorSurface, colorControlNormal, 0.38F);
            colors[3] = a_2.f(colorSurface, colorControlNormal, 0.38F);
            this.themeTintList = new ColorStateList(COLOR_STATES, colors);
        }

        return this.themeTintList;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor only stores the XML flag. The theme tint is actually applied here, once
        // the view is attached.
        if (this.useMaterialThemeColors && c_2.b(this) == null) {
            this.setUseMaterialThemeColors(true);
        }

    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            c_2.c(this, this.getMaterialThemeColorsTintList());
        } else {
            c_2.c(this, null);
        }
    }

    public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        // DEF_STYLE_RES is used both to wrap the context and to read the attributes below.
        super(t2.a_2.c(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);
        Context context2 = this.getContext();
        TypedArray attributes = com.google.android.material.internal.k_2.h(context2, attrs, k_2.O2, defStyleAttr, DEF_STYLE_RES);
        int checkedIconTintRes = k_2.P2;
        if (attributes.hasValue(checkedIconTintRes)) {
            c_2.c(this, ResourceUtils.resolveColorStateList(context2, attributes, checkedIconTintRes));
        }

        this.useMaterialThemeColors = attributes.getBoolean(k_2.Q2, false);
        // Every attribute must be read before recycle(). The TypedArray must not be used after
        // this line.
        attributes.recycle();
    }

    static {
        DEF_STYLE_RES = j_2.n;
        // A negated attribute means the state must be absent. The first matching row wins, so the
        // row order matters.
        COLOR_STATES = new int[][]{{android.R.attr.state_enabled, android.R.attr.state_checked}, {android.R.attr.state_enabled, -android.R.attr.state_checked}, {-android.R.attr.state_enabled, android.R.attr.state_checked}, {-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    }
}
