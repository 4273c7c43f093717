/*
 * Reads single theme attributes through obtainStyledAttributes on a one-element array, always
 * recycling the TypedArray in a finally block. The colour readers share getColor, and
 * getThemedContext layers a style over a context so that later reads see that style's values.
 */
package com.fenmetec;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours and styles of the screens' themes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * attr is at index 0 of the requested array. If it names a colour state list, getColor returns
     * that list's default colour; fallback comes back only when the theme doesn't set attr.
     */
    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }

    /** The resource, such as a style, that a theme attribute names; 0 for none. */
    static int getAttributeResourceId(Context context, int attr) {
        // Returns the referenced resource id, not a resolved value, so a caller can pass it to
        // getThemedContext.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The colour that a theme attribute gives; 0 for none. */
    static int getAttributeColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** The context with a style, such as the toolbar's theme, laid over its theme. */
    static Context getThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    static int getPrimaryTextColor(Context context) {
        // Gives 0, a fully transparent colour, when the theme has no primary text colour.
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The secondary text colour, or fallback when the theme has none. */
    static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }
}
