/*
 * Holds four untyped fields whose meaning depends on which constructor built the instance. Mode 1
 * or the default mode fills them with pools and maps, bindCardView stores card view parts, the
 * region methods use a store plus a cached pick, and the no-argument constructor builds pools plus
 * a Variable array for the solver. Methods cast the fields to the types they expect, so each works
 * only on an instance built for that use. visit needs order as a SimpleArrayMap of edge lists,
 * pickRule needs graph as a RegionStore, and ArrayLinkedVariables reads rules as a Variable array.
 * In the region use, pickRule caches its result in order until setRegion or fromJson clears it.
 */
package app.solver;

import android.util.ArraySet;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.obdator.app.R;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONObject;

import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;
import androidx.collection.SimpleArrayMap;
import app.json.JsonUtils;
import androidx.core.util.Pools;
import region.RegionItem;
import region.RegionStatus;
import region.RegionStore;

public final class GraphState {
  public Object graph, order, pending, rules;

  /**
   * Mode 1 fills the fields with ArrayMap and sparse arrays, mode 2 leaves all four null, and any
   * other mode builds the pool, SimpleArrayMap, list and set shapes.
   */
  public GraphState(int mode) {
    switch (mode) {
      case 1:
        this.graph = new ArrayMap<>();
        this.order = new SparseArray<>();
        this.pending = new LongSparseArray<>();
        this.rules = new ArrayMap<>();
        break;
      case 2:
        this.graph = null;
        this.pending = null;
        this.rules = null;
        this.order = null;
        break;
      default:
        this.graph = new Pools.SimplePool<>(10);
        this.order = new SimpleArrayMap<>();
        this.pending = new ArrayList<>();
        this.rules = new HashSet<>();
        break;
    }
  }

  public static GraphState bindCardView(View rootView) {
    CardView root = (CardView) rootView;
    int id;
    // id tracks the view looked up last, so the exception names the first required view that was
    // missing.
    id = R.id.spotDuration;
    TextView spotDuration = rootView.findViewById(R.id.spotDuration);
    if (spotDuration != null) {
      id = R.id.spotPrice;
      TextView spotPrice = rootView.findViewById(R.id.spotPrice);
      if (spotPrice != null) {
        // The card fills both graph and order.
        return new GraphState(root, root, spotDuration, spotPrice);
      }
    }
    String resName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(resName));
  }

  public GraphState(CardView root, CardView spot1, TextView spot2, TextView spot3) {
    this.graph = root;
    this.order = spot1;
    this.pending = spot2;
    this.rules = spot3;
  }

  /**
   * Depth-first visit that adds a node to the result after its dependencies; throws on a cycle.
   */
  public void visit(Object node, ArrayList result,
                    HashSet visited) {

    // Nodes already in the result are skipped. visited holds only the current path, so meeting a
    // node on it means a cycle. For example, with edges a to b and b to a, visiting a marks a,
    // visits b, meets a in visited and throws.
    if (result.contains(node)) {
      return;
    }

    if (visited.contains(node)) {
      throw new RuntimeException("This graph contains cyclic dependencies");
    }

    visited.add(node);

    ArrayList edges = (ArrayList) ((SimpleArrayMap) order).get(node);
    if (edges != null) {
      int count = edges.size();
      for (int i = 0; i < count; i++) {
        visit(edges.get(i), result, visited);
      }
    }
    // Taking the node off the path before appending lets a node reached by two branches be placed
    // once without a false cycle.
    visited.remove(node);
    result.add(node);
  }

  public RegionItem getLevel() {
    // With no cached pick, the level falls back to the default item.
    return order != null ? ((RegionStatus) order).region : RegionItem.DEFAULT;
  }

  // the next pick is drawn from the given region
  public void setRegion(RegionItem region) {
    // Writes a shared static, so the change reaches beyond this instance. Clearing order makes the
    // next pickRule draw again.
    RegionItem.current = region;
    order = null;
  }

  // picks a random entry from the first group of the requested level, falling back to the default level
  public RegionStatus pickRule(RegionItem alignSpot) {
    // Draws only when nothing is cached, so repeated calls return the same status.
    if (order == null) {
      Objects.requireNonNull((RegionStore) graph);
      EnumMap groups = RegionStore.regions;
      RegionStatus picked;
      // With no groups at all, null is cached.
      if (groups.size() == 0) {
        picked = null;
      } else {
        // Fallback order: the requested level, then the default level, then the first key in the
        // enum map.
        TreeMap map = (TreeMap) groups.get(alignSpot == null ? RegionItem.DEFAULT : alignSpot);
        if (map == null) {
          map = (TreeMap) groups.get(RegionItem.DEFAULT);
        }
        if (map == null) {
          map = (TreeMap) groups.get(((RegionItem[]) groups.keySet().toArray(new RegionItem[0]))[0]);
        }
        // Takes the group under the TreeMap's lowest key and a uniformly random member of it.
        ArraySet set = (ArraySet) map.get(map.firstKey());
        picked = (RegionStatus) set.valueAt(RegionStore.random.nextInt(set.size()));
      }
      order = picked;
    }
    return (RegionStatus) order;
  }

  public JSONObject toJson() {
    JSONObject jo = new JSONObject();
    // Any failure during the puts is swallowed, leaving a partly filled object.
    try {
      jo.put("ckey", (String) pending);
      jo.put("skey", (String) rules);
      jo.put("slist", ((RegionStore) graph).toJson());
    } catch (Exception ignored) {
    }
    return jo;
  }

  public void fromJson(JSONObject jo) {
    // The cached pick is cleared so the next pickRule draws from the new store.
    pending = null;
    rules = null;
    order = null;
    pending = JsonUtils.optStringOrNull(jo, "ckey");
    rules = JsonUtils.optStringOrNull(jo, "skey");
    graph = new RegionStore(jo.optJSONArray("slist"));
  }

  public GraphState() {
    this.graph = new Pools.SimplePool<>(256);
    this.order = new Pools.SimplePool<>(256);
    this.pending = new Pools.SimplePool<>(256);
    // rules is indexed by variable priority and holds 32 entries.
    this.rules = new Variable[32];
  }
}
