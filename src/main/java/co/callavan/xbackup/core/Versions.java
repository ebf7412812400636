package co.callavan.xbackup.core;

/**
 * Version ordering: the dot-separated parts before the first '-' compare first, as numbers where
 * both are numbers and as text otherwise; a version without a pre-release suffix sorts above one
 * with; two suffixes compare the same way.
 */
final class Versions {

    private Versions() {
    }

    /** Whether the version carries a pre-release suffix (a '-' after the numbers). */
    static boolean isPrerelease(String version) {
        return version.indexOf('-') >= 0;
    }

    /** Negative, zero or positive: the version sorts before, the same as, or above the other. */
    static int compare(String a, String b) {
        // The limit of 2 splits only at the first '-'. For example "1.2.0-beta-2" gives the core
        // "1.2.0" and the suffix "beta-2".
        String[] coreA = a.split("-", 2);
        String[] coreB = b.split("-", 2);
        int core = compareDotted(coreA[0], coreB[0]);
        if (core != 0) {
            return core;
        }
        if (coreA.length != coreB.length) {
            // With equal cores, the side without a suffix sorts higher, so "1.2.0" is above
            // "1.2.0-beta".
            return coreA.length == 1 ? 1 : -1;
        }
        return coreA.length == 1 ? 0 : compareDotted(coreA[1], coreB[1]);
    }

    private static int compareDotted(String a, String b) {
        // Missing parts count as "0", so "1.2" compares equal to "1.2.0".
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            String left = i < partsA.length ? partsA[i] : "0";
            String right = i < partsB.length ? partsB[i] : "0";
            // Numeric parts compare by value, so "10" is above "9". If either side isn't a number,
            // both compare as text, so "rc" is above "beta".
            int result = isNumber(left) && isNumber(right)
                    ? Long.compare(Long.parseLong(left), Long.parseLong(right))
                    : left.compareTo(right);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /** All digits, capped short of overflow so the parse can't throw. */
    private static boolean isNumber(String part) {
        // At most 17 digits, well inside a long's 19, so parseLong never throws. A longer digit
        // run compares as text.
        return !part.isEmpty() && part.length() < 18 && part.chars().allMatch(Character::isDigit);
    }
}
