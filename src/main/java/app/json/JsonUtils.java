/*
 * Static JSON helper that tells an absent or JSON null value apart from a string.
 */
package app.json;

import org.json.JSONObject;

/** JSON helpers. */
public final class JsonUtils {
    private JsonUtils() {
    }

    /** The string under key, or null when the object is null or the key is absent or null. */
    public static String optStringOrNull(final JSONObject j, final String key) {
        // isNull is true both for a missing key and for JSON null.
        return j == null || j.isNull(key) ? null : j.optString(key, null);
    }
}
