/*
 * Subscribe failure with a fixed title and the caller's message; describe prints neither.
 */
package events;

public final class SubscribeFailedEvent extends FailedApiEvent
{
   public SubscribeFailedEvent(String message)
   {
      super("Subscribe Failure", message);
   }

   @Override
   public final String describe() 
   {
      return "FAILED SUBSCRIBE ACTION";
   }
}
