/*
 * Checks that ProductCatalog.filterAvailable keeps only products usable on this device, leaves its
 * input map untouched and accepts null.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.TreeMap;

import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class ProductCatalogTest {
    /**
     * Builds a product from the fields the filter reads; every test product has level "lev-basic".
     */
    static Product product(final String sku, final String device, final String enabled, final String promo) throws Exception {
        return new Product(new JSONObject().put("sku", sku).put("device", device).put("enabled", enabled)
            .put("ispromo", promo).put("level", "lev-basic"));
    }

    @Test
    public void filterAvailableKeepsEnabledAndroidPlansThatAreNoPromotion() throws Exception {
        final TreeMap<String, Product> all = new TreeMap<>();
        for (Product p : new Product[] {
            product("a.android", "dev-android", "y", "n"),
            product("b.any", "DEV-ANY", "y", "n"),
            product("c.ios", "dev-ios", "y", "n"),
            product("d.disabled", "dev-any", "n", "n"),
            product("e.promo", "dev-any", "y", "y"),
            product("f.basic.newuser", "dev-any", "y", "n"),
        }) {
            all.put(p.sku, p);
        }
        final TreeMap<String, Product> available = ProductCatalog.filterAvailable(all);
        // Dropped: the iOS product, the disabled one, the promotion and the "newuser" sku even
        // though it is enabled on dev-any; b.any is kept, so the device match ignores case.
        assertEquals("[a.android, b.any]", available.keySet().toString());
        // The input map still holds all six products after filtering.
        assertEquals(6, all.size());
        // A null map gives an empty result rather than an exception.
        assertTrue(ProductCatalog.filterAvailable(null).isEmpty());
    }
}
