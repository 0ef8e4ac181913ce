/*
 * API result recording whether a device removal succeeded; describe shows Success or Fail after
 * the removal tag.
 */
package events;

public final class DeviceRemovedEvent extends ApiEvent
{
   public boolean success;

   public DeviceRemovedEvent(boolean success)
   {
      this.success = success;
   }

   @Override
   public final String describe()
   {
      StringBuilder builder = new StringBuilder("API EVENT: DEV REMOVED ");
      builder.append(success ? "Success" : "Fail");
      return builder.toString();
   }
}
