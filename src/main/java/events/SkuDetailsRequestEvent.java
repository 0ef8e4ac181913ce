/*
 * API event requesting sku details, with no data and a fixed description.
 */
package events;

public final class SkuDetailsRequestEvent extends ApiEvent 
{
   @Override
   public final String describe() 
   {
      return "API EVENT: REQ GP SKU DETAILS";
   }
}
