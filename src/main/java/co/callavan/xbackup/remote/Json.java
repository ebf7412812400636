package co.callavan.xbackup.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;

import java.io.IOException;
import java.util.Map;

/** The JSON the drives speak: objects in, objects out. */
public final class Json {

    /** Whole numbers read as Long, so sizes and ids come back without a ".0". */
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping()
            .create();

    private Json() {
    }

    /** Parses a JSON object. */
    public static Map<?, ?> object(String text) throws IOException {
        Object parsed;
        try {
            parsed = GSON.fromJson(text, Object.class);
        } catch (JsonParseException e) {
            throw new IOException("the reply isn't JSON: " + e.getMessage(), e);
        }
        if (!(parsed instanceof Map<?, ?> map)) {
            throw new IOException("the reply isn't a JSON object");
        }
        return map;
    }

    /** The value at {@code key} as text, or null when there is none. */
    public static String string(Map<?, ?> object, String key) {
        Object value = object.get(key);
        return value == null ? null : value.toString();
    }

    /** The value at {@code key} as a whole number, or {@code otherwise} when it isn't one. */
    public static long number(Map<?, ?> object, String key, long otherwise) {
        Object value = object.get(key);
        if (value instanceof Number number) {
            return number.longValue();
        }
        try {
            return value == null ? otherwise : Long.parseLong(value.toString().strip());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /**
     * {@code value} as JSON text, with every character past ASCII escaped, so it can also go in an
     * HTTP header (Dropbox-API-Arg).
     */
    public static String write(Object value) {
        String json = GSON.toJson(value);
        StringBuilder out = new StringBuilder(json.length());
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c < 0x7f) {
                out.append(c);
            } else {
                out.append(String.format("\\u%04x", (int) c));
            }
        }
        return out.toString();
    }
}
