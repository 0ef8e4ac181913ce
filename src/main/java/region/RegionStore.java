/*
 * Builds the node index from the server list array: every object becomes a RegionStatus, grouped
 * by region and then by prio, and each region's available flag is set from what is present.
 */
package region;

import android.util.ArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Random;
import java.util.TreeMap;

/**
 * The server list ("slist") of the login response. Each store replaces the static index of its
 * nodes: region, then prio, then the nodes of that prio.
 */
public final class RegionStore {
    /**
     * Shared and replaced by every new store; a TreeMap keeps prios ascending, so the first key is
     * the preferred one.
     */
    public static EnumMap<RegionItem, TreeMap<Integer, ArraySet<RegionStatus>>> regions = new EnumMap<>(RegionItem.class);
    public static Random random = new Random();

    public final JSONArray list;

    public RegionStore(JSONArray list) {
        // A null list becomes empty, leaving every region unavailable.
        this.list = list != null ? list : new JSONArray();
        // Clearing both the index and the flags first means regions missing from the new list do
        // not keep old nodes.
        regions.clear();
        for (RegionItem region : RegionItem.values()) {
            region.available = false;
        }
        for (int i = 0; i < this.list.length(); i++) {
            JSONObject jo = this.list.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (jo == null) continue;
            RegionStatus node = new RegionStatus(jo);
            TreeMap<Integer, ArraySet<RegionStatus>> prios = regions.get(node.region);
            if (prios == null) regions.put(node.region, prios = new TreeMap<>());
            ArraySet<RegionStatus> nodes = prios.get(node.prio);
            if (nodes == null) prios.put(node.prio, nodes = new ArraySet<>());
            // RegionStatus does not override equals, so two identical entries are both kept.
            nodes.add(node);
            // Example: entries in usa (prio 1 and 2) and one in "xx" give DEFAULT {0}, USA {1, 2};
            // USA becomes available, DEFAULT never does.
            node.region.available = node.region != RegionItem.DEFAULT;
        }
    }

    public JSONArray toJson() {
        return list;
    }
}
