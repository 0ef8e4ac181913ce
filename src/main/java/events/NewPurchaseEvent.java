/*
 * Purchase event for a new purchase started from an activity, keeping the JSON details with the
 * sku; NEW PURCHASE follows the base text, which always ends in a space.
 */
package events;

import android.app.Activity;

import org.json.JSONObject;

public final class NewPurchaseEvent extends PurchaseEvent
{
   public JSONObject details;
   public NewPurchaseEvent(Activity activity, String sku, JSONObject details) 
   {
      super(activity, sku);
      this.details = details;
   }
	
   @Override
   public final String describe() 
   {
      StringBuilder builder = new StringBuilder();
      builder.append(super.describe());

      builder.append("NEW PURCHASE");
      return builder.toString();
   }
}
