/*
 * Named service settings stored as strings in one private SharedPreferences file, each keyed by
 * its constant's name and given a default. init must run before any read or write because it sets
 * the shared preferences and editor. Each value is read from storage once and then served from
 * cachedValue, and writes update the cache and commit immediately.
 */
package app.vpn2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public enum VpnSetting {

    MTU("1500"),
    HOST(null),
    PORT("443"),
    DEVID(null),
    DEVUUID(null),
    USERINFO(null),
    RUNNING("false"),
    IPV4("169.254.169.254"),
    IPV6("fd00:fd:fd00:fd:fd00:fd:fd00:fd"),
    MODE("ALLOW"),
    EXCEPTIONS(null),
    NAME("ObdaTor"),
    LOGEVENTS("true"),
    BOND_RATIO("0"),
    REGION("0"),
    DNS1("8.8.8.8"),
    DNS2("4.4.2.2"),
    VERSION("1"),
    AUTOCONNECT("true") ;


    public static SharedPreferences preferences = null;
    public static SharedPreferences.Editor editor = null;

    public String key;
    public String defaultValue;
    public String cachedValue;


    VpnSetting(String defaultValue) {
        this.key = this.name();
        this.cachedValue = null;
        this.defaultValue = defaultValue;
    }

    @SuppressLint("CommitPrefEdits")
    public synchronized static void init(Context context) {
        if( preferences == null ) {
            preferences = context.getSharedPreferences("BADU_VPN_SVC", Context.MODE_PRIVATE);
            editor = preferences.edit();
        }
    }

    public final String readString(String defaultValue) {
        // Only the first read reaches storage, so a later call's defaultValue is ignored. A
        // missing key with a null default caches null, so such a setting is read again on every
        // call until it is set.
        if (this.cachedValue == null) {
            this.cachedValue = preferences.getString(this.key, defaultValue);
        }
        return this.cachedValue;
    }

    public final VpnSetting writeString(String value) {
        this.cachedValue = value;
        editor.putString(this.key, this.cachedValue);
        // commit writes synchronously on the calling thread before returning.
        editor.commit();
        return this;
    }

    public final String get() {
        return this.readString(this.defaultValue);
    }

    public final boolean getBoolean() {
        return Boolean.parseBoolean(this.readString(this.defaultValue));
    }

    public final int getInt() {
        // Integer.parseInt throws NumberFormatException for a null or non-numeric stored value.
        return Integer.parseInt(this.readString(this.defaultValue));
    }

    public final VpnSetting setInt(int value) {
        return this.writeString("" + value);
    }

    public final VpnSetting setBoolean(boolean value) {
        return this.writeString("" + value);
    }

    @Override
    public final String toString() {
        return this.get();
    }


}
