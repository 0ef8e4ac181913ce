/*
 * Deferred purchase tied to an activity with no sku, so describe gives the activity name and then
 * PURCHASE DEFER.
 */
package events;

import android.app.Activity;

public final class PurchaseDeferEvent extends PurchaseEvent
{
   public PurchaseDeferEvent(Activity activity)
   {
      super(activity, null);
   }
	
   @Override
   public final String describe() 
   {
      StringBuilder builder = new StringBuilder();
      builder.append(super.describe());
      builder.append(" PURCHASE DEFER");
      return builder.toString();
   }
}
