/*
 * A single static helper that turns byte counts into display text.
 */
package tv.revolt.android.util;

import java.text.DecimalFormat;

public class UGCCommon {

    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

    /**
     * Formats a byte count in 1024 steps with at most one decimal, e.g. 60817408 gives "58 MB".
     */
    public static String readableFileSize(long bytes) {
        if (bytes <= 0) {
            return "0 B";
        }
        // The unit is the floor of log base 1024, capped at TB. For example, 1536 gives unit 1,
        // and 1536 / 1024 = 1.5 prints as "1.5 KB".
        int unit = Math.min((int) (Math.log10(bytes) / Math.log10(1024)), UNITS.length - 1);
        return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, unit)) + " " + UNITS[unit];
    }
}
