/*
 * Purchase event with no activity and no sku, so describe yields only the bare purchase prefix.
 */
package events;

public final class DefaultPurchaseEvent extends PurchaseEvent 
{
   public DefaultPurchaseEvent()
   {
      super();
   }
}
