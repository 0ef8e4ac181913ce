/*
 * Describes one purchased subscription: SKU, purchase token, order id, tier, status, renewal and
 * consumed flags, price, expiry and an rcode string. Instances come from a store purchase
 * (fromPurchase), from saved JSON (fromJson) or as a blank default. toJson writes the keys that
 * fromJson reads, so tier and status survive a round trip through their "lev-" and "st-" wire
 * forms. Validity needs only a SKU and a token, while expiry is compared with the current epoch
 * second.
 */
package app.billing;

import com.obdator.model.VPNPurchase;

import org.json.JSONException;
import org.json.JSONObject;

public final class Entitlement {
	public String sku;
	public String purchaseToken;
	public String orderId;
	public Tier tier;
	public SubscriptionStatus status;
	public boolean autoRenew;
	public boolean consumed;
	public long extPrice;
	public long expiry;
	public String rcode;

	public static Entitlement fromPurchase(final VPNPurchase purchase) {
		final Entitlement entitlement = new Entitlement();

		// A purchase with no SKUs gives a null sku, which makes the entitlement invalid.
		entitlement.sku = PurchaseConsumer.firstSku(purchase);
		entitlement.purchaseToken = purchase.getPurchaseToken();
		entitlement.orderId = purchase.getOrderId();
		entitlement.autoRenew = purchase.isAutoRenewing();
		entitlement.consumed = false;
		entitlement.tier = Tier.BASIC;
		entitlement.status = purchase.state;
		entitlement.extPrice = purchase.extPrice;
		entitlement.expiry = purchase.expiryMillis;
		entitlement.rcode = purchase.displayInfo;

		return entitlement;
	}

	public
	Entitlement() {
		sku = null;
		purchaseToken = null;
		orderId = null;
		tier = Tier.BASIC;
		status = SubscriptionStatus.ACTIVE;
		autoRenew = false;
		consumed = false;
		expiry = 0;
		extPrice = 0L;
		rcode = null;
	}

	public
	Entitlement(final Entitlement e) {
		sku = e.sku;
		purchaseToken = e.purchaseToken;
		tier = e.tier;
		expiry = e.expiry;
		orderId = e.orderId;
		autoRenew = e.autoRenew;
		extPrice = e.extPrice;
		consumed = e.consumed;
		rcode = e.rcode;
		status = e.status;
	}

	public static
	Entitlement fromJson(final JSONObject j) {
		final Entitlement ient = new Entitlement();
		if (j == null) {
			return ient;
		}

		ient.sku = j.optString("sku", null);
		// Reads "r" when present, otherwise falls back to "rcode", the key toJson writes.
		ient.rcode = j.optString(j.has("r") ? "r" : "rcode", null);
		ient.purchaseToken = j.optString("token", null);
		ient.orderId = j.optString("orderid", null);
		ient.tier = Tier.parse(j.optString("level", Tier.BASIC.toString()));
		ient.status = SubscriptionStatus.parse(j.optString("status", SubscriptionStatus.ACTIVE.toWireString()));
		// Defaults for missing keys: autorenew true, expiry Long.MAX_VALUE so the time never runs
		// out, and consumed true when the key is absent (false only when it is present but not a
		// boolean).
		ient.autoRenew = j.optBoolean("autorenew", true);
		ient.extPrice = j.optLong("extprice", 0L);
		ient.consumed = j.optBoolean("consumed", !j.has("consumed"));
		ient.expiry = j.optLong("expiry", Long.MAX_VALUE);

		return ient;
	}


	public boolean
	isExpired() {
		// Example: expiry 1,000 and now 1,200 gives max(0, -200) = 0, so expired; an entitlement
		// without SKU or token counts as expired whatever the time.
		return !isValid() || Math.max(0, expiry - LoginSession.nowEpochSeconds()) == 0;
	}

	public boolean
	isValid() {
		return sku != null && purchaseToken != null;
	}


	public JSONObject
	toJson() {
		JSONObject j = new JSONObject();
		try {
			j.put("sku", sku)
			.put("token", purchaseToken)
			.put("orderid", orderId)
			.put("level", "lev-"+ tier.name().toLowerCase())
			.put("expiry", expiry)
			.put("autorenew", autoRenew)
			.put("consumed", consumed)
			.put("rcode", rcode)
			.put("status", status.toWireString())
			.put("extprice", extPrice);
		} catch (JSONException e) {
		}
		return j;
	}


	public Entitlement
	refreshConsumed() {
		// consumed becomes true exactly when both SKU and token are set.
		consumed = this.isValid();
		return this;
	}

}  // end class Entitlement
