/*
 * Turns raw millisecond, second and byte counts into display strings. The seconds variant just
 * scales into format, and the byte variants fill caller-supplied format strings with the
 * platform's short file sizes.
 */
package com.evvono.quran.Pashto.translation;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times as m:ss (h:mm:ss from an hour on) and download sizes for display.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss; 0 and negative values give 0:00.
     */
    public static String format(int millis) {
        // Integer division drops partial seconds: 3723999 ms gives 3723 s, which is 1 hour,
        // 3723/60%60 = 2 minutes and 3 seconds, printed as 1:02:03.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatSeconds(int seconds) {
        return format(seconds * 1000);
    }

    /**
     * Fills a format with two %s, the bytes so far and the total, as short sizes.
     */
    public static String formatProgress(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, total));
    }

    /**
     * Fills a format with one %s, the bytes so far as a short size.
     */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Bytes in KiB, so that sizes fit a ProgressBar's int range.
     */
    public static int toProgressUnits(long bytes) {
        // Truncates, so 1500 bytes count as 1.
        return (int) (bytes / 1024);
    }
}
