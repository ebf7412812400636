package co.callavan.xbackup.backup;

// Checks an exclusion pattern the same way the selection matcher reads it at backup time.
public final class Excludes {

    private Excludes() {
    }

    /** Throws IllegalArgumentException when the pattern isn't valid. */
    public static void check(String pattern) {
        String p = pattern.strip().replace('\\', '/');
        if (p.isEmpty()) throw new IllegalArgumentException("an empty pattern");
        // Only validates. glob throws IllegalArgumentException on a bad pattern and its result is
        // discarded.
        Selection.glob(p);
    }
}
