/*
 * Static helpers that read values out of Android themes and recombine ARGB colour ints. The theme
 * lookups need a Context. The colour helpers only split an int into its top alpha byte and its low
 * 24 RGB bits, so applyAlpha(0x80000000, 0xff112233) gives 0x80112233.
 */
package com.evvono.quran.Pashto.translation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes, such as the toolbar theme, and the colours they give.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points at, or 0.
     */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a chain of references is followed to its end; a missing
        // attribute yields 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary text colour under the given theme, such as a toolbar theme; white when it has
     * none.
     */
    public static int getThemedValue(Context context, int themeResId) {
        TypedArray typedArray = new ContextThemeWrapper(context, themeResId).obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = typedArray.getColor(0, Color.WHITE);
        // The TypedArray goes back to the shared pool here, so the colour is read out first.
        typedArray.recycle();
        return color;
    }

    /**
     * The colour made opaque.
     */
    public static int getBaseColor(int color) {
        return color | 0xff000000;
    }

    /**
     * The colour with the alpha of alphaColor.
     */
    public static int applyAlpha(int alphaColor, int color) {
        return (alphaColor & 0xff000000) | (color & 0x00ffffff);
    }
}
