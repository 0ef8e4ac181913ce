/*
 * Event with no data whose description is the fixed view-reset text.
 */
package events;

import app.events.BaseEvent;

public final class ViewResetEvent extends BaseEvent
{
   @Override
   public final String describe() 
   {
      return "VIEW RESET";
   }
}
