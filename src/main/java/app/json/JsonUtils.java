package app.json;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON helpers. */
public final class JsonUtils {
    private JsonUtils() {
    }

    /** Throws JSONException when the object has no value under key. */
    public static void requireField(final JSONObject j, final String key) throws JSONException {
        if (!j.has(key)) throw new JSONException("Missing field: " + key);
    }

    /** The string under key, or null when the object is null or the key is absent or null. */
    public static String optStringOrNull(final JSONObject j, final String key) {
        return j == null || j.isNull(key) ? null : j.optString(key, null);
    }
}
