/*
 * Fixed set of regions; each constant carries a code and a process-wide availability flag that
 * RegionStore resets and sets.
 */
package region;

/**
 * The regions exit nodes are grouped in. DEFAULT holds the nodes of no known region and is never
 * offered for picking.
 */
public enum RegionItem {
    DEFAULT("default"),
    USA("usa"),
    EU("eu"),
    ASEAN("asean");

    /** The region the user picked; null picks DEFAULT. */
    public static RegionItem current = null;

    /**
     * Lowercase code; RegionStatus matches the JSON "region" against the constant's name
     * upper-cased, not against this code.
     */
    private final String code;
    /** True while the loaded server list has a node in this region. */
    public boolean available = false;

    RegionItem(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
