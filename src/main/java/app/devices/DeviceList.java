/*
 * Parses the back-end's device array into a map of DeviceInfo sorted by uuid, and keeps the array
 * itself for toJson.
 */
package app.devices;

import app.billing.DeviceInfo;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** The devices attached to the account, by uuid, as sent under "devices" by the back-end. */
public final class DeviceList {
    public final TreeMap<String, DeviceInfo> entries = new TreeMap<>();
    public final JSONArray json;

    public DeviceList(final JSONObject response) {
        this(response == null ? null : response.optJSONArray("devices"));
    }

    public DeviceList(final JSONArray devices) {
        json = devices == null ? new JSONArray() : devices;
        for (int i = 0; i < json.length(); i++) {
            final JSONObject j = json.optJSONObject(i);
            // Elements that are not objects are skipped; a repeated uuid keeps the later entry,
            // while json still holds both.
            if (j != null) entries.put(j.optString("uuid"), new DeviceInfo(j));
        }
    }

    public JSONArray toJson() {
        // Returns the held array itself, not a copy.
        return json;
    }
}
