/*
 * Converts short time strings such as "2w3d" to a Duration and back. parse reads runs of digits
 * and dots, each followed by one unit letter, and adds them up as seconds in a double. It refuses
 * totals over 100 years and rounds to milliseconds. format shows at most two adjacent units, from
 * weeks down to seconds.
 */
package co.callavan.xbackup.core.text;

import java.time.Duration;
import java.util.Locale;

/** Time handling for commands: "30m", "6h", "2w", or combinations like "2w3d". */
public final class Durations {

    private Durations() {}

    /** Parses {@code 30m}, {@code 6h}, {@code 2w3d} and similar; units are w, d, h, m and s. */
    public static Duration parse(final String input) {
        final var text = input.strip().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) {
            throw new IllegalArgumentException("Give a time, such as 30m, 6h or 2w3d.");
        }

        var total = 0.0;
        var index = 0;
        while (index < text.length()) {
            final var numberStart = index;
            while (index < text.length() && (Character.isDigit(text.charAt(index)) || text.charAt(index) == '.')) {
                index++;
            }
            // The number run must be non-empty and followed by a unit letter: "30" runs to the
            // end, and "m" has no number, so both are refused.
            if (index == numberStart || index == text.length()) {
                throw new IllegalArgumentException(
                        "\"" + input + "\" isn't a time. Use a number then a unit: 30m, 6h, 2w3d.");
            }
            final double amount;
            try {
                // A run of digits and dots such as "1.2.3" fails here and gets the same message.
                amount = Double.parseDouble(text.substring(numberStart, index));
            } catch (final NumberFormatException e) {
                throw new IllegalArgumentException(
                        "\"" + input + "\" isn't a time. Use a number then a unit: 30m, 6h, 2w3d.");
            }
            // For example, "2w3d" gives 2 × 604,800 + 3 × 86,400 = 1,468,800 seconds.
            total += amount * switch (text.charAt(index)) {
                case 'w' -> 604_800;
                case 'd' -> 86_400;
                case 'h' -> 3_600;
                case 'm' -> 60;
                case 's' -> 1;
                default -> throw new IllegalArgumentException(
                        "\"" + text.charAt(index) + "\" isn't a unit of time. Use w, d, h, m or s.");
            };
            // Steps past the unit letter, so the next number starts there.
            index++;
        }

        // Anything over 100 years (in seconds) is refused.
        if (total > 100 * 365 * 86_400.0) {
            throw new IllegalArgumentException("\"" + input + "\" is more than 100 years.");
        }
        // Rounds to whole milliseconds, so "1.5s" becomes 1500 ms.
        return Duration.ofMillis(Math.round(total * 1000));
    }

    /** Renders a duration as the largest two units, e.g. {@code 2d 4h}. */
    public static String format(final Duration duration) {
        // Negative durations count as zero, and any fraction of a second is dropped.
        long remaining = Math.max(0, duration.toSeconds());
        final var units = new long[] {604_800, 86_400, 3_600, 60, 1};
        final var names = new char[] {'w', 'd', 'h', 'm', 's'};
        final var result = new StringBuilder();
        var unitsShown = 0;
        for (var i = 0; i < units.length && unitsShown < 2; i++) {
            final long count = remaining / units[i];
            if (count > 0) {
                if (!result.isEmpty()) {
                    result.append(' ');
                }
                result.append(count).append(names[i]);
                remaining -= count * units[i];
                unitsShown++;
            } else if (unitsShown > 0) {
                // For example, 86,460 seconds gives "1d": the zero hours stop the loop before the
                // minute is reached.
                break; // keep the breakdown contiguous
            }
        }
        // Zero, or anything under one second, is shown as "0s".
        return result.isEmpty() ? "0s" : result.toString();
    }
}
