/*
 * Acknowledgement outcome of a purchase. It takes the sku through PurchaseConsumer.firstSku and
 * keeps the integer result and the purchase, and describe appends the result number.
 */
package events;

import app.billing.PurchaseConsumer;

import com.obdator.model.VPNPurchase;

public final class PurchaseAckEvent extends PurchaseEvent 
{
   public int result;
   public VPNPurchase purchase;

   public PurchaseAckEvent(int result, VPNPurchase purchase)
   {
      super(PurchaseConsumer.firstSku(purchase));

      this.result = result;
      this.purchase = purchase;
   }
	
   @Override
   public final String describe() 
   {
      return super.describe() + "PURCHASE ACK: result=" + result;
   }
}
