/*
 * Each constant is one string setting stored under its own name, with a default. init() must run
 * first: it opens the shared preferences file and one editor that every constant uses. Reads are
 * cached per constant after the first lookup, and writes update the cache and commit at once.
 * Since enum constants are single instances, the cache is shared app-wide.
 */
package app.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.obdator.app.VPNApplicationImpl;

public enum VpnPref {

    VERSION("2.0"),
    LOGEVENTS("false"),
    SIDELOADWARNING("false"),
    PID("0"),
    STATE("{}"),
    VIEW("{}"),
    USER("{}"),
    STATSTTL("0"),
    STATSTTLDAY("0"),
    PREPARED("false"),
    BOUND("false"),
    REGISTERED("false"),
    ENTITLED("false"),
    RUNNING("false"),
    SHOWTUTORIAL("true"),
    USEWEAKWIFI("true"),
    APISERVERS("http://localhost:8480"),
    ;

    /**
     * Null until init(); any get or set before then throws a NullPointerException.
     */
    public static SharedPreferences prefs = null;
    public static SharedPreferences.Editor editor = null;

    @SuppressLint("CommitPrefEdits")
    public static synchronized void init(Context context) {
        // Later calls are ignored, so the first context's preferences are kept.
        if (prefs == null) {
            prefs = context.getSharedPreferences("BADU_VPN_APP",  Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
    }

    public String key = name();
    public String value = null;
    public String defaultValue = null;

    VpnPref(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getValue(String defaultValue) {
        // The default only matters on the first read; after that the cached value returns even if
        // a different default is passed. If nothing is stored and the default is null, nothing is
        // cached and the next call reads again.
        if (value == null) value = prefs.getString(key, defaultValue);
        return value;
    }

    public VpnPref setValue(String value) {
        this.value = value;
        editor.putString(key, value);
        try {
            // commit() writes synchronously; a failure is only logged, and the cache already holds
            // the new value.
            editor.commit();
        } catch (Exception e) {
            VPNApplicationImpl.log.error(e, "VPNPref exception setting [%s] to [%s]", key, value);
        }
        return this;
    }

    public boolean getBooleanOrFalse() {
        // Ignores defaultValue, but a value already cached still wins.
        return Boolean.parseBoolean(getValue( "false"));
    }

    public boolean getBoolean() {
        return Boolean.parseBoolean(getValue(defaultValue));
    }

    public int getInt() {
        // Throws NumberFormatException if the stored text is not an integer, such as "{}".
        return Integer.parseInt(getValue(defaultValue));
    }

    public VpnPref setInt(int value) {
        setValue("" + value);
        return this;
    }

    public VpnPref setBoolean(boolean value) {
        setValue("" + value);
        return this;
    }

    @Override
    public String toString() {
        return getValue(defaultValue);
    }
}
