/*
 * Parses one server list entry into a node with its region, endpoint, preference and flag icon,
 * falling back to defaults for missing fields.
 */
package region;

import com.obdator.app.R;

import org.json.JSONObject;

/**
 * One exit node of the server list: {"name": "USA-1", "region": "usa", "prio": 1, "host": "...",
 * "port": 443}. Lower prio values are preferred.
 */
public final class RegionStatus {
    public final RegionItem region;
    public final String name;
    public final String host;
    public final int port;
    public final int prio;
    public final Flag flag;

    public RegionStatus(JSONObject jo) {
        RegionItem region;
        try {
            // A missing region gives "" and an unknown one makes valueOf throw; both end in the
            // catch and give DEFAULT.
            region = RegionItem.valueOf(jo.optString("region").toUpperCase());
        } catch (RuntimeException ex) {
            region = RegionItem.DEFAULT;
        }
        this.region = region;
        this.name = jo.optString("name");
        this.host = jo.optString("host");
        // Port 443 when the entry has none.
        this.port = jo.optInt("port", 443);
        // A missing prio reads as 0, the most preferred value.
        this.prio = jo.optInt("prio");
        // Only the three named regions have a flag; DEFAULT gets 0.
        this.flag = new Flag(region == RegionItem.USA ? R.drawable.flag_usa
                : region == RegionItem.EU ? R.drawable.flag_eu
                : region == RegionItem.ASEAN ? R.drawable.flag_asean : 0);
    }

    /** The flag drawn for the node's region (0 for DEFAULT). */
    public static final class Flag {
        public final int resId;

        Flag(int resId) {
            this.resId = resId;
        }
    }
}
