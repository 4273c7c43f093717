/*
 * Formats milliseconds as m:ss; negative input shows 0:00 and minutes grow past 59, so 3725000
 * gives 62:05.
 */
package com.fenmetec;

import java.util.Locale;

/**
 * Shows a time in milliseconds as minutes and seconds, m:ss.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
