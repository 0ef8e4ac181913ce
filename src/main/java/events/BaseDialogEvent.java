/*
 * Root of the dialog events; its describe text is a prefix that subclasses may extend or replace.
 */
package events;

import app.events.BaseEvent;

public class BaseDialogEvent extends BaseEvent 
{
   @Override
   public String describe() 
   {
      return "DIALOG EVENT: ";
   }
}
