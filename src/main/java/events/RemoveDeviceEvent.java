/*
 * Login failure for a plan that has reached its device limit, with a fixed title and a two-line
 * message.
 */
package events;

public final class RemoveDeviceEvent extends FailedApiEvent
{
   public RemoveDeviceEvent() 
   {
      super("Login Failed", "Too many devices on plan.\nPlease detach a device.");
   }
   
   @Override
   public final String describe() 
   {
      return "REMOVE DEVICE";
   }
}
