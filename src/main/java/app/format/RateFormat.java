/*
 * Picks a unit index for a rate by dividing it by 1000 again and again, then prints the scaled
 * number with that unit.
 */
package app.format;

import java.util.Locale;

/**
 * Splits a rate in bits per second into the number and the unit the gauges print, e.g. 12345678
 * gives "12.3" and " Mbps".
 */
public final class RateFormat {
    public static final String[] UNITS = { " bps", " Kbps", " Mbps", " Gbps" };

    public static String formatValue(double rate) {
        final int unit = unitIndex(rate);
        return String.format(Locale.US, unit == 0 ? "%.0f" : "%.1f", rate / Math.pow(1000, unit));
    }

    public static String formatUnit(double rate) {
        return UNITS[unitIndex(rate)];
    }

    public static int unitIndex(double rate) {
        int unit = 0;
        // Stops at Gbps: 5e12 gives index 3 and prints 5000.0; a rate under 1000, negatives
        // included, stays in bps with no decimals.
        while (unit < UNITS.length - 1 && rate >= 1000) {
            rate /= 1000;
            unit++;
        }
        return unit;
    }
}
