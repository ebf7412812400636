/*
 * Holds the record of one backup and stores it as UTF-8 text, one key=value line per field, led by
 * a header line that carries the format version. encode writes the lines through line and escape.
 * decode splits them and unescapes each value. It gathers repeated warning lines into a list and
 * the rest into a map, then checks the version and builds the record, turning each parse failure
 * it catches into a CorruptException.
 */
package co.callavan.xbackup.store;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One backup of the savegame: when it was taken, what prompted it, and the {@link Tree} it points
 * at. The {@code parent} link is history only; nothing here walks it.
 */
public record Snapshot(
        Hash id,
        /** When the work started. */
        Instant time,
        /** When it finished. {@code finished - time} is {@link #durationMillis}. */
        Instant finished,
        Hash tree,
        /** Earlier backup of the same game. Advisory. */
        Hash parent,
        /** What prompted it. */
        String reason,
        long files,
        long bytes,
        /** Bytes that were new: what this snapshot cost the store. */
        long added,
        long pauseMillis,
        long autosaveOffMillis,
        /** Who ran it, short. */
        String source,
        List<String> warnings) {

    static final int VERSION = 1;
    private static final String HEADER = "xbackup-snapshot";

    public Snapshot {
        // The list is copied into an immutable one, so later changes to the caller's list don't
        // show through.
        warnings = List.copyOf(warnings);
    }

    /** Content path in the store. No extension. */
    public static String fileName(Hash id) {
        // Only the hex form of the id names the file, under the snapshots folder.
        return "snapshots/" + id.hex();
    }

    /** Same snapshot under a new id. */
    public Snapshot withId(Hash id) {
        return new Snapshot(id, time, finished, tree, parent, reason, files, bytes, added,
                pauseMillis, autosaveOffMillis, source, warnings);
    }

    public long durationMillis() {
        // Negative when finished is earlier than time.
        return finished.toEpochMilli() - time.toEpochMilli();
    }

    byte[] encode() {
        StringBuilder out = new StringBuilder();
        line(out, HEADER, Integer.toString(VERSION));
        line(out, "time", time.toString());
        line(out, "finished", finished.toString());
        line(out, "tree", tree.hex());
        // No parent means no line at all; decode reads an absent parent key back as null.
        if (parent != null) line(out, "parent", parent.hex());
        line(out, "reason", reason);
        line(out, "files", Long.toString(files));
        line(out, "bytes", Long.toString(bytes));
        line(out, "added", Long.toString(added));
        line(out, "pause-ms", Long.toString(pauseMillis));
        line(out, "autosave-off-ms", Long.toString(autosaveOffMillis));
        line(out, "source", source);
        for (String w : warnings) line(out, "warning", w);
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void line(StringBuilder out, String key, String value) {
        out.append(key).append('=').append(escape(value)).append('\n');
    }

    // Values are free text; one of them containing a newline must not forge a second line.
    private static String escape(String value) {
        // Backslashes are doubled first. If this were done later, it would also double the
        // backslash that the newline step just wrote, so a newline would decode as a backslash and
        // an n.
        return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash with nothing after it is kept as is. Any other escaped character stands
            // for itself, which is how a doubled backslash becomes one.
            if (c == '\\' && i + 1 < value.length()) {
                i++;
                char n = value.charAt(i);
                out.append(switch (n) {
                    case 'n' -> '\n';
                    case 'r' -> '\r';
                    default -> n;
                });
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    static Snapshot decode(Hash id, byte[] raw) throws CorruptException {
        String where = "snapshot " + id.shortHex();
        Map<String, String> fields = new LinkedHashMap<>();
        List<String> warnings = new ArrayList<>();
        // Keys run to the first equals sign, so values may contain more of them. A later line with
        // the same key replaces the earlier one, and keys nothing reads are ignored.
        for (String line : new String(raw, StandardCharsets.UTF_8).split("\n")) {
            if (line.isEmpty()) continue;
            int eq = line.indexOf('=');
            if (eq <= 0) throw new CorruptException(where + " has a line that isn't key=value");
            String key = line.substring(0, eq);
            String value = unescape(line.substring(eq + 1));
            if (key.equals("warning")) {
                warnings.add(value);
            } else {
                fields.put(key, value);
            }
        }
        String version = fields.get(HEADER);
        if (version == null) throw new CorruptException(where + " isn't a snapshot");
        // The version is compared as text, so 01 is refused even though it means 1.
        if (!version.equals(Integer.toString(VERSION))) {
            throw new CorruptException(where + " is snapshot version " + version + "; this xBackup reads " + VERSION);
        }
        // Long.parseLong throws NumberFormatException, which is an IllegalArgumentException, so a
        // bad number lands in the catch too. reason and source default to empty text.
        try {
            return new Snapshot(
                    id,
                    Instant.parse(required(fields, "time", where)),
                    Instant.parse(required(fields, "finished", where)),
                    Hash.parse(required(fields, "tree", where)),
                    fields.containsKey("parent") ? Hash.parse(fields.get("parent")) : null,
                    fields.getOrDefault("reason", ""),
                    number(fields, "files"),
                    number(fields, "bytes"),
                    number(fields, "added"),
                    number(fields, "pause-ms"),
                    number(fields, "autosave-off-ms"),
                    fields.getOrDefault("source", ""),
                    warnings);
        } catch (DateTimeParseException | IllegalArgumentException e) {
            throw new CorruptException(where + ": " + e.getMessage(), e);
        }
    }

    private static String required(Map<String, String> fields, String key, String where)
            throws CorruptException {
        String value = fields.get(key);
        // A missing time, finished or tree makes the whole snapshot unreadable.
        if (value == null) throw new CorruptException(where + " has no " + key);
        return value;
    }

    private static long number(Map<String, String> fields, String key) {
        String value = fields.get(key);
        // A missing count reads as 0 rather than failing.
        return value == null ? 0 : Long.parseLong(value);
    }
}
