/*
 * Base purchase event carrying an optional activity and sku; the three constructors set neither,
 * both, or only the sku. describe starts from "PURCHASE: " and adds each non-null part followed by
 * a space, so a tag that a subclass appends stays separated.
 */
package events;

import android.app.Activity;

import app.events.BaseEvent;

/** 
 * Base class of purchase events.
 */
public class PurchaseEvent extends BaseEvent 
{
   public Activity activity;
   public String sku;

   public PurchaseEvent()
   {
   }
   
   public PurchaseEvent(Activity activity, String sku) 
   {
      this.activity = activity;
      this.sku = sku;
   }

   public PurchaseEvent(String sku)
   {
      this.activity = null;
      this.sku = sku;
   }
   
   @Override
   public String describe()
   {
      String rep = "PURCHASE: ";

      if (activity != null) 
      {
         // e.g. an activity whose local class name is MainActivity, together with sku "pro", gives
         // "PURCHASE: Activity: MainActivity sku: pro ".
         StringBuilder builder = new StringBuilder(rep).append("Activity: ");
         builder.append(activity.getLocalClassName());
         builder.append(" ");
         rep = builder.toString();
      }

      if (sku != null)
      {
         StringBuilder builder = new StringBuilder(rep).append("sku: ");
         builder.append(sku);
         builder.append(" ");
         return builder.toString();
      }

      return rep;
   }
}
