/*
 * Gets the app's name in two steps: getLabelId reads the label's resource id from the application
 * info, and getLabel resolves that id to text.
 */
package com.fenmetec;

import android.content.Context;

/**
 * The app's name, for the screens' texts.
 */
final class AppLabel {
    private AppLabel() {
    }

    /** The string resource of the app's name. */
    static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
