/*
 * Builds and queries a tier-indexed catalog of Product entries. All four maps are static, so every
 * catalog instance fills and reads the same shared maps. The constructor only adds or replaces
 * entries by key and never clears them. Every product except a disabled non-test one goes into
 * products; promo and spot entries are also indexed in their own maps, and test entries in
 * testProducts. SKU lookups go through products, and toJson writes that map back in the format
 * Product reads.
 */
package app.billing;

import com.obdator.app.VPNApplicationImpl;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductCatalog {
	public static final EnumMap<Tier, TreeMap<String, Product>> products = new EnumMap<>(Tier.class);
	public static final EnumMap<Tier, TreeMap<String, Product>> promoProducts = new EnumMap<>(Tier.class);
	public static final EnumMap<Tier, TreeMap<String, Product>> testProducts = new EnumMap<>(Tier.class);
	public static final EnumMap<Tier, TreeMap<Integer, Product>> spotProducts = new EnumMap<>(Tier.class);

	public static final Random random = new Random();

	/**
	 * Each constant holds the same five period strings in a different order.
	 */
	public enum PeriodOrder {
		MODEL_A(new String[] { "12.a", "1.a", "1w.a", "3.a", "6.a", }),
		MODEL_B(new String[] { "12.a", "1w.a", "1.a", "3.a", "6.a", }),
		MODEL_C(new String[] { "1.a", "12.a", "1w.a", "3.a", "6.a", }),
		MODEL_D(new String[] { "1.a", "1w.a", "12.a", "3.a", "6.a", }),
		MODEL_E(new String[] { "1w.a", "12.a", "1.a", "3.a", "6.a", }),
		MODEL_F(new String[] { "1w.a", "1.a", "12.a", "3.a", "6.a", })
		;
		public final String[] periods;
		PeriodOrder(final String[] periods) {
			this.periods = periods;
		}
	}

	public
	ProductCatalog(final JSONArray subs) {
		if (subs == null) {
			return;
		}
		// A JSONException from an element that is not an object skips only that element.
		for (int i = 0; i < subs.length(); i++) {
			try {
				final Product p = new Product(subs.getJSONObject(i));
				// Test products are kept whether or not they are enabled.
				if (p.test) {
					testProducts
						.computeIfAbsent(p.tier, TreeMapFactory.stringKeyed)
						.put(p.sku, p);
				} else {
					// A disabled non-test product is left out of every map, including products.
					if (!p.enabled) {
						continue;
					}
					if (p.promo) {
						promoProducts
							.computeIfAbsent(p.tier, TreeMapFactory.stringKeyed)
							.put(p.sku, p);
					} else if (p.spot) {
						// Spot products are keyed by period, so a later spot product with the same
						// period in the same tier replaces the earlier one.
						spotProducts
							.computeIfAbsent(p.tier, TreeMapFactory.intKeyed)
							.put(p.period, p);
					}
				}
				// Keyed by SKU, so a repeated SKU in the same tier overwrites the earlier entry.
				products
					.computeIfAbsent(p.tier, TreeMapFactory.stringKeyed)
					.put(p.sku, p);
			} catch (JSONException e) {
			}
		}
		VPNApplicationImpl.log.write(3, "------");
	}


	public static TreeMap filterAvailable(final TreeMap prods) {
		if (prods == null) {
			return new TreeMap();
		}
		// Removals go to a copy while the original is iterated, so they never disturb the
		// iterator.
		final TreeMap avails = new TreeMap(prods);
		final Iterator itr = prods.keySet().iterator();
		while ((itr).hasNext()) {
			final Object item = itr.next();
			Product p = (Product) prods.get(item);
			String device = p.device;
			// Keeps a product only if its device contains lowercase "android" (case-sensitive) or
			// equals "dev-any" ignoring case; for example "dev-android" stays and "dev-ios" is
			// removed.
			if (!device.contains("android") && !device.equalsIgnoreCase("dev-any")) {
				avails.remove(item);
			}
			if (!p.enabled) {
				avails.remove(item);
			}
			if (p.promo) {
				avails.remove(item);
			}
		}
		return avails;
	}


	/** Finds a {@link Product} instance by matching a purchased subscription SKU name
	 * in all pricing tiers. If there are no matched products in any tier, returns a {@code null}.
	 */
	public final
	Product findBySku(final String s) {
		if (s == null) {
			return null;
		}
		// Tiers are searched in declaration order (BASIC, GAMER, EXECUTIVE), so a SKU listed in
		// two tiers returns the lower tier's product.
		for (Tier tier : Tier.values()) {
			Product p = findInTier(tier, s);
			if (p != null) {
				return p;
			}
		}
		return null;
	}


	public final
	Product findInTier(final Tier level, final String sku) {
		// Searches only the given tier.
		final TreeMap<String, Product> treeMap = products.get(level);
		if (treeMap == null || treeMap.isEmpty()) {
			return null;
		}
		return treeMap.get(sku);
	}


	public final
	JSONArray toJson() {
		final JSONArray jarr = new JSONArray();
		// Only products is written; the promo, spot and test maps are rebuilt from the flags when
		// the array is read back through the constructor.
		final Iterator<TreeMap<String, Product>> itr = products.values().iterator();
		while (itr.hasNext()) {
			for (Product p : itr.next().values()) {
				final JSONObject j = new JSONObject();
				try {
					// Flags are written as "y"/"n" strings, which Product reads through its string
					// fallback.
					j.put("badupay", p.badUpay ? "y" : "n");
					j.put("isspot", p.spot ? "y" : "n");
					j.put("ispromo", p.promo ? "y" : "n");
					j.put("special", p.special ? "y" : "n");
					j.put("istest", p.test ? "y" : "n");
					j.put("enabled", p.enabled ? "y" : "n");
					j.put("basis", p.basis);
					j.put("device", p.device);
					j.put("sku", p.sku);
					// Written without the "lev-" prefix; Tier.parse accepts both forms.
					j.put("level", p.tier.name().toLowerCase());
					final JSONObject jdisplay = new JSONObject();
					jdisplay.put("detail", p.display.detail);
					jdisplay.put("title", p.display.title);
					jdisplay.put("special", p.display.special);
					j.put("display", jdisplay);
					j.put("quantity", p.quantity);
					j.put("maxdev", p.maxDevices);
					j.put("grace", p.graceDays);
					j.put("daily", p.daily);
					j.put("extprice", p.extPrice);
					j.put("length", p.length);
					j.put("period", p.period);
					j.put("preview", p.preview);
					j.put("remain", p.remain);
					final JSONArray jcodes = new JSONArray();
					for (String rcode : p.rcodes) {
						jcodes.put(rcode);
					}
					j.put("rcodes", jcodes);
				} catch (JSONException e) {
				}
				jarr.put(j);
			}
		}
		return jarr;
	}

}  // end class ProductCatalog
