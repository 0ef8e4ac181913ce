/*
 * Marks a completed billing purchase but keeps only the sku taken through
 * PurchaseConsumer.firstSku, not the purchase itself; describe adds PURCHASE COMPLETED.
 */
package events;

import app.billing.PurchaseConsumer;

import com.android.billingclient.api.Purchase;

public final class PurchaseCompletedEvent extends PurchaseEvent 
{
   public PurchaseCompletedEvent(Purchase purchase)
   {
      super(PurchaseConsumer.firstSku(purchase));
   }
   
   @Override
	public final String describe() 
   {
      StringBuilder builder = new StringBuilder();
      builder.append(super.describe());
      builder.append("PURCHASE COMPLETED");
      return builder.toString();
   }
}
