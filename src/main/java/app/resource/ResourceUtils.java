/*
 * Reads colors, drawables, dimensions and text appearances from styled-attribute arrays, with each
 * helper falling back to the array's own getter when no usable resource id is present. Two more
 * helpers report whether the configured font scale passes fixed thresholds.
 */
package app.resource;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;

import com.google.android.material.resources.TextAppearance;

/**
 * Static helpers that read styled attributes, preferring AppCompatResources over the TypedArray's
 * own loaders where a resource id is present.
 */
public class ResourceUtils {

    /**
     * Reading through the resource id lets AppCompatResources inflate compat color-state lists; a
     * raw color value has id 0 and so goes straight to the array's getter.
     */
    public static ColorStateList resolveColorStateList(Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resId = typedArray.getResourceId(index, 0);
            if (resId != 0) {
                ColorStateList colorStateList = AppCompatResources.getColorStateList(context, resId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        return typedArray.getColorStateList(index);
    }

    /**
     * Same lookup as the TypedArray version, for arrays wrapped by AppCompat's TintTypedArray.
     */
    public static ColorStateList resolveColorStateListCompat(Context context, TintTypedArray tintTypedArray, int index) {
        if (tintTypedArray.hasValue(index)) {
            int resId = tintTypedArray.getResourceId(index, 0);
            if (resId != 0) {
                ColorStateList colorStateList = AppCompatResources.getColorStateList(context, resId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        return tintTypedArray.getColorStateList(index);
    }

    public static int resolveDimensionPixelSize(Context context, TypedArray typedArray, int index, int defValue) {
        TypedValue val = new TypedValue();
        // A theme attribute reference (type TYPE_ATTRIBUTE, such as ?attr/x) stores the attribute
        // id in data; it is resolved against the context theme, and defValue is used if the theme
        // lacks it.
        if (typedArray.getValue(index, val) && val.type == TypedValue.TYPE_ATTRIBUTE) {
            TypedArray resolverArray = context.getTheme().obtainStyledAttributes(new int[] { val.data });
            int pixelSize = resolverArray.getDimensionPixelSize(0, defValue);
            // The temporary array must be recycled before returning, since TypedArrays are pooled.
            resolverArray.recycle();
            return pixelSize;
        } else {
            return typedArray.getDimensionPixelSize(index, defValue);
        }
    }

    public static Drawable resolveDrawable(Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resId = typedArray.getResourceId(index, 0);
            if (resId != 0) {
                Drawable drawable = AppCompatResources.getDrawable(context, resId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return typedArray.getDrawable(index);
    }

    // Returns the given index if the array holds a value there, otherwise the fallback index.
    static int resolveAttrOrDefault(TypedArray typedArray, int attribute, int defValue) {
        if (typedArray.hasValue(attribute)) {
            return attribute;
        }
        return defValue;
    }

    /**
     * Returns null rather than a default when the attribute is missing or is not a resource
     * reference, so callers must check.
     */
    public static TextAppearance resolveResourceValue(Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resId = typedArray.getResourceId(index, 0);
            if (resId != 0) {
                return new TextAppearance(context, resId);
            }
        }
        return null;
    }

    public static boolean isLargeFontScale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Example: fontScale 1.3 makes this true and the extra-large check false; 2.0 makes both
        // true, since each compares with >=.
        return configuration.fontScale >= 1.30f;
    }

    public static boolean isExtraLargeFontScale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.fontScale >= 2.0f;
    }
}
