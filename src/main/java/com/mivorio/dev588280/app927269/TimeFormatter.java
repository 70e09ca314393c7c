package com.mivorio.dev588280.app927269;

/**
 * Playback times as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        final int seconds = millis / 1000;
        final int hours = seconds / 3600;
        final int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60) : String.format("%d:%02d", minutes, seconds % 60);
    }
}
