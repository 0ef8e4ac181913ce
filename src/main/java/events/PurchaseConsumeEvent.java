/*
 * Consume outcome of a billing purchase, keeping the sku from PurchaseConsumer.firstSku and the
 * integer result but not the purchase; describe appends the result.
 */
package events;

import app.billing.PurchaseConsumer;

import com.android.billingclient.api.Purchase;

public final class PurchaseConsumeEvent extends PurchaseEvent
{
   public int result;
	
   public PurchaseConsumeEvent(int result, Purchase purchase)
   {
      super(PurchaseConsumer.firstSku(purchase));
      this.result = result;
   }
	
   @Override
   public final String describe() 
   {
      return super.describe() + "PURCHASE CONSUME: result=" + result;
   }
}
