/*
 * Turns one catalog entry from JSON into immutable fields. Each flag accepts either a JSON boolean
 * or a "y"/"n" string, and spot, promo, test and special are also set by marker substrings in the
 * SKU. A nested display object gives the title and detail, and the rcodes array is copied without
 * its empty entries.
 */
package app.billing;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Product {
	public final boolean badUpay;
	public final boolean spot;
	public final boolean promo;
	public final boolean test;
	public final boolean special;
	public final boolean enabled;
	public final String device;
	public final String basis;
	public final Tier tier;
	public final String sku;
	public final Display display;
	public final int quantity;
	public final int maxDevices;
	public final int graceDays;
	public final int daily;
	public final int extPrice;
	public final int length;
	public final int period;
	public final int preview;
	public final int remain;
	public final ArrayList<String> rcodes;

	public
	Product(final JSONObject j) {
		rcodes = new ArrayList<String>();

		sku = j.optString("sku");

		// optBoolean returns a real boolean as is; for a string such as "y" it falls back to the
		// default, which is the case-insensitive "y" check, so both forms work.
		badUpay = j.optBoolean("badupay",
			j.optString("badupay", "n").equalsIgnoreCase("y"));
		// The bitwise OR evaluates both sides, so the SKU marker sets the flag even when the JSON
		// says "n"; for example "x.spot" gives spot true.
		spot = j.optBoolean("isspot",
			j.optString("isspot", "n").equalsIgnoreCase("y")) | sku.contains(".spot");
		promo = j.optBoolean("ispromo",
			j.optString("ispromo", "n").equalsIgnoreCase("y")) | sku.contains(".newuser");
		test = j.optBoolean("istest",
			j.optString("istest", "n").equalsIgnoreCase("y")) | sku.contains(".test.");
		special = j.optBoolean("special",
			j.optString("special", "n").equalsIgnoreCase("y")) | sku.contains(".special.");
		enabled = j.optBoolean("enabled",
			j.optString("enabled", "n").equalsIgnoreCase("y"));
		basis = j.optString("basis");
		device = j.optString("device");
		// A missing or unknown level parses to BASIC.
		tier = Tier.parse(j.optString("level"));
		display = new Display(j.optJSONObject("display"));
		// Defaults for missing keys: quantity -1, maxDevices 1, graceDays 3; the other ints
		// default to 0.
		quantity = j.optInt("quantity", -1);
		maxDevices = j.optInt("maxdev", 1);
		graceDays = j.optInt("grace", 3);
		daily = j.optInt("daily");
		extPrice = j.optInt("extprice");
		length = j.optInt("length");
		period = j.optInt("period");
		preview = j.optInt("preview");
		remain = j.optInt("remain");
		JSONArray arr = j.optJSONArray("rcodes");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				// Skips empty and missing entries, so rcodes holds only non-empty strings.
				if (arr.optString(i).isEmpty()) {
					continue;
				}
				rcodes.add(arr.optString(i));
			}
		}
	}


	public static
	final class Display {
		public final String title;
		public final String detail;
		public final boolean special;

		public
		Display(final JSONObject j) {
			// A missing display object gives empty title and detail rather than nulls, so
			// ProductCatalog.toJson can still write them.
			if (j == null) {
				title = "";
				detail = "";
				special = false;
				return;
			}
			detail = j.optString("detail");
			title = j.optString("title");
			special = j.optBoolean("special", false);
		}
	}

}  // end class Product
