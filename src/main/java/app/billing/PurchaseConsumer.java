/*
 * Callback interface for handling a store purchase, plus a helper that returns the purchase's
 * first SKU, or null when the purchase is null or has no SKUs.
 */
package app.billing;

import com.android.billingclient.api.Purchase;
import com.obdator.model.VPNPurchase;

import java.util.ArrayList;

public interface PurchaseConsumer {

	public void consume (VPNPurchase purchase);

	public static
	String firstSku(final Purchase purchase) {
		final ArrayList<String> skus = purchase == null ? null : purchase.getSkus();
		return skus != null && !skus.isEmpty() ? skus.get(0) : null;
	}

}  // end interface PurchaseConsumer
