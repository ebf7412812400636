package co.callavan.xbackup.core.text;

/** A value written as a double-quoted YAML scalar that reads back exactly as it was. */
public final class Quoted {

    private Quoted() {}

    /**
     * Double-quotes {@code value}, escaping backslashes, quotes, newlines, carriage returns and
     * tabs; any other control character becomes {@code \xHH}. Example: {@code a"b} gives
     * {@code "a\"b"}.
     */
    public static String of(final String value) {
        final var quoted = new StringBuilder(value.length() + 2).append('"');
        for (int i = 0; i < value.length(); i++) {
            final char ch = value.charAt(i);
            switch (ch) {
                case '\\' -> quoted.append("\\\\");
                case '"' -> quoted.append("\\\"");
                case '\n' -> quoted.append("\\n");
                case '\r' -> quoted.append("\\r");
                case '\t' -> quoted.append("\\t");
                default -> {
                    // DEL and non-ASCII characters are written as they are.
                    if (ch < 0x20) quoted.append(String.format("\\x%02x", (int) ch));
                    else quoted.append(ch);
                }
            }
        }
        return quoted.append('"').toString();
    }
}
