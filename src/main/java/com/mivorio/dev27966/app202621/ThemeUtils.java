/*
 * Static helpers that resolve colors and themes from theme attributes. Each typed-array read
 * recycles its array in finally, so the array is released even when reading fails.
 */
package com.mivorio.dev27966.app202621;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colors and themes read from theme attributes. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    static int getColor(Context context, int attrRes) {
        // Reads from the context's current theme and gives transparent when the attribute holds no
        // color.
        TypedArray values = context.obtainStyledAttributes(new int[] { attrRes });
        try {
            return values.getColor(0, Color.TRANSPARENT);
        } finally {
            values.recycle();
        }
    }

    /** The theme an attribute names, or 0. */
    static int getThemeResId(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        // resolveAttribute follows references, so resourceId is the style the attribute finally
        // points to.
        return context.getTheme().resolveAttribute(attrRes, value, true) ? value.resourceId : 0;
    }

    static Resources.Theme getTheme(Context context, int themeResId) {
        // A fresh theme, so applying the style leaves the context's own theme untouched.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    static int getTextColor(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            // Black when the theme defines no primary text color.
            return values.getColor(0, Color.BLACK);
        } finally {
            values.recycle();
        }
    }

    /** The color at the theme's disabled alpha. */
    static int getDisabledColor(Resources.Theme theme, int color) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        try {
            // Uses 0.5 when the attribute is undefined. For example, alpha 255 at 0.5 gives 128
            // (127.5 rounded), with RGB unchanged.
            float alpha = values.getFloat(0, 0.5f);
            return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
        } finally {
            values.recycle();
        }
    }
}
