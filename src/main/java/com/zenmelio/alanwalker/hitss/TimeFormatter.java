/*
 * Truncates milliseconds to whole seconds and formats them with the US locale so the digits stay
 * ASCII.
 */
package com.zenmelio.alanwalker.hitss;

import java.util.Locale;

/**
 * Turns a time in milliseconds into "m:ss".
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        // Negative input shows as 0:00 and minutes are not capped, so 3725000 ms gives "62:05".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
