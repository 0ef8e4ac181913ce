/*
 * Failed purchase holding a code, a reason and a message, built either from an sku alone or from a
 * billing purchase that is also kept; describe appends only the reason.
 */
package events;

import com.android.billingclient.api.Purchase;

public final class PurchaseFailedEvent extends PurchaseEvent 
{
   public String reason;
   public int code;
   public String message;
   public Purchase purchase = null;

   public PurchaseFailedEvent(String sku, int code, String reason, String message)
   {
      super(sku);

      this.reason = reason;
      this.message = message;
      this.code = code;
   }
   
   public PurchaseFailedEvent(Purchase purchase, int code, String reason, String message)
   {
      // The sku is the first entry of getSkus, so the purchase must list at least one sku or
      // get(0) throws.
      super(purchase.getSkus().get(0));

      this.reason = reason;
      this.message = message;
      this.purchase = purchase;
      this.code = code;
   }
	
   @Override
   public final String describe() 
   {
      return super.describe() + "FAILED: " + reason;
   }
}
