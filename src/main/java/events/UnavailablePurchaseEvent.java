/*
 * Purchase event with no activity or sku, so describe gives the bare purchase prefix followed
 * directly by UNAVAILABLE.
 */
package events;

public final class UnavailablePurchaseEvent extends PurchaseEvent 
{
   public UnavailablePurchaseEvent()
   {
      super();
   }
	
   @Override
   public final String describe() 
   {
      StringBuilder builder = new StringBuilder();
      builder.append(super.describe());
      builder.append("UNAVAILABLE");
      return builder.toString();
   }
}
