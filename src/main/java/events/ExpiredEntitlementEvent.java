/*
 * Event with no data whose description is the fixed expired-entitlement text.
 */
package events;

import app.events.BaseEvent;

public final class ExpiredEntitlementEvent extends BaseEvent 
{
   @Override
   public final String describe() 
   {
      return "EXPIRED ENTITLEMENT";
   }
}
