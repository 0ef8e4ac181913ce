/*
 * Failure for an expired subscription whose only text is its title; the message is null.
 */
package events;

public final class SubscriptionExpiredEvent extends FailedApiEvent 
{
   /**
    * Constructor SubscriptionExpiredEvent 
    */
   public SubscriptionExpiredEvent()
   {
      super("Your Subscription Has Expired.", null);
   }
   
   @Override
   public final String describe() 
   {
      return "SUBSCRIPTION EXPIRED";
   }
}
