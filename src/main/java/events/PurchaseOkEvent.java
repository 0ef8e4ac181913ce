/*
 * Successful purchase pairing the billing purchase with a JSON response; describe needs a non-null
 * response and reports three of its fields, with defaults for any that are absent.
 */
package events;

import app.billing.PurchaseConsumer;

import com.android.billingclient.api.Purchase;

import org.json.JSONObject;

public final class PurchaseOkEvent extends PurchaseEvent
{
   public Purchase purchase;
   public JSONObject response;

   public PurchaseOkEvent(Purchase purchase, JSONObject response) 
   {
      super(PurchaseConsumer.firstSku(purchase));
      this.purchase = purchase;
      this.response = response;
   }

   @Override
   public final String describe() 
   {
      StringBuilder builder = new StringBuilder();
      builder.append(super.describe());
      builder.append("PURCHASE OK, model=");
      // The model falls back to "unknown" and is lower-cased, e.g. "Annual" prints as "annual".
      builder.append(response.optString("model", "unknown").toLowerCase());
      builder.append(", rcode=");
      String rcode = response.optString("rcode", null);
      // The rcode is upper-cased when present; when it is absent, the null is appended as the text
      // "null".
      builder.append(rcode != null ? rcode.toUpperCase() : rcode);
   
      builder.append(", freepromo=");
      // The freepromo flag prints false when the response lacks it.
      builder.append(response.optBoolean("freepromo", false));
      return builder.toString();   
   }
}
