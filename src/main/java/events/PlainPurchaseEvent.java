/*
 * Purchase event with neither activity nor sku, describing itself with the bare purchase prefix.
 */
package events;

public final class PlainPurchaseEvent extends PurchaseEvent 
{
   public PlainPurchaseEvent()
   {
      super();
   }
}
