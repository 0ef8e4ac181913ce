/*
 * Failure with a fixed title and message telling the user that a valid service plan is needed.
 */
package events;

public final class SubscriptionRequiredEvent extends FailedApiEvent
{
   public SubscriptionRequiredEvent()
   {
      super("Missing Authorization.", "Your account needs a valid service plan before you can use the VPN service."); 
   }
   
   @Override
   public final String describe() 
   {
      return "NEED NEW SUBSCRIPTION";
   }
}
