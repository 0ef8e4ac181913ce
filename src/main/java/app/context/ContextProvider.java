/*
 * Base for state that a subclass turns into and out of one JSONObject, kept as text in a VpnPref.
 * reset and refresh load it through readJson, and save stores what writeJson returns. All three
 * lock the provider, so a load and a save never interleave.
 */
package app.context;

import android.app.Application;
import android.content.Context;

import app.prefs.VpnPref;

import org.json.JSONException;
import org.json.JSONObject;

/** State kept as one JSON object in a preference, bound to the application context. */
public abstract class ContextProvider {
    public final Application context;
    public final VpnPref key;

    public ContextProvider(final Application context, final VpnPref key) {
        this.context = context;
        this.key = key;
    }

    public abstract void readJson(JSONObject j);

    public abstract JSONObject writeJson(JSONObject j);

    public Context getContext() {
        return context;
    }

    /** Loads the state from the stored JSON; unreadable JSON loads as empty. */
    public synchronized void reset() {
        JSONObject j;
        try {
            j = new JSONObject(key.getValue(key.defaultValue));
        } catch (JSONException e) {
            // Text that does not parse still reaches readJson as an empty object, so subclasses
            // must cope with missing keys.
            j = new JSONObject();
        }
        readJson(j);
    }

    /** Drops the cached preference text and loads the state from the store again. */
    public synchronized void refresh() {
        key.value = null;
        reset();
    }

    /** Stores the state as JSON. */
    public synchronized void save() {
        key.setValue(writeJson(new JSONObject()).toString());
    }
}
