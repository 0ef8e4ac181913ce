/*
 * The caller's text becomes the title here, while a fixed unreachable-servers sentence becomes the
 * message.
 */
package events;

public final class ApiUnreachableEvent extends FailedApiEvent 
{
   public ApiUnreachableEvent(String message)
   {
      super(message, "The Bluefin API servers cannot be reached.");
   }

   @Override
   public final String describe() 
   {
      return "API EVENT: FAILEDUNREACHABLE";
   }
}
