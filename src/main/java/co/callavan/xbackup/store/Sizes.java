/*
 * Converts byte counts to short readable text and reads such text back, both with 1024-based units
 * from B to TB. format and parse work independently. parse accepts more spellings than format
 * writes, including bare unit letters and the IB forms, and it turns off, none or blank text into
 * 0.
 */
package co.callavan.xbackup.store;

import java.util.Locale;

/**
 * Byte amounts written the way people write them: {@code 8GB}, {@code 512 MB}, {@code 1.5T}.
 * Units are powers of 1024.
 */
public final class Sizes {

    private Sizes() {}

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static String format(long bytes) {
        // Values under 1024, including every negative count, print as whole bytes with no scaling.
        if (bytes < 1024) return bytes + " B";
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Fewer decimals are shown as the number grows: 1536 bytes becomes 1.50 KB, 15360 becomes
        // 15.0 KB, and 153600 becomes 150 KB.
        String text = value >= 100 ? "%.0f %s" : value >= 10 ? "%.1f %s" : "%.2f %s";
        return String.format(Locale.ROOT, text, value, UNITS[unit]);
    }

    /**
     * Read {@code 8GB}, {@code 512MB}, {@code 1.5T}, or {@code 0}/{@code off} (meaning none).
     * Whole numbers alone mean bytes.
     */
    public static long parse(String text) {
        // Spaces anywhere are dropped, so 1.5 gib becomes 1.5GIB. That splits into the number 1.5
        // and the unit GIB, which is rewritten to GB and gives 1610612736.
        String s = text.strip().toUpperCase(Locale.ROOT).replace(" ", "");
        if (s.isEmpty() || s.equals("OFF") || s.equals("NONE")) return 0;
        int digits = 0;
        // A leading minus sign is not a digit, so negative sizes fail here. Repeated dots pass
        // this scan but fail in parseDouble.
        while (digits < s.length()
                && (Character.isDigit(s.charAt(digits)) || s.charAt(digits) == '.')) {
            digits++;
        }
        if (digits == 0) {
            throw new IllegalArgumentException(
                    "\"" + text + "\" isn't a size. Write a number and a unit: 500MB, 20GB.");
        }
        double amount;
        try {
            amount = Double.parseDouble(s.substring(0, digits));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("\"" + text + "\" isn't a size. Write a number and a unit: 500MB, 20GB.");
        }
        String unit = s.substring(digits);
        if (unit.endsWith("IB")) unit = unit.substring(0, unit.length() - 2) + "B";
        long multiplier = switch (unit) {
            case "", "B" -> 1;
            case "K", "KB" -> 1024;
            case "M", "MB" -> 1024 * 1024;
            case "G", "GB" -> 1024L * 1024 * 1024;
            case "T", "TB" -> 1024L * 1024 * 1024 * 1024;
            default -> throw new IllegalArgumentException(
                    "\"" + text + "\" has an unknown unit. Use KB, MB, GB or TB.");
        };
        double bytes = amount * multiplier;
        // Sizes above half of Long.MAX_VALUE are refused before rounding.
        if (bytes > Long.MAX_VALUE / 2.0) {
            throw new IllegalArgumentException("\"" + text + "\" is too big.");
        }
        return Math.round(bytes);
    }
}
