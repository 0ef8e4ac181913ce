/*
 * Registration failure titled "Registration Failed", carrying the caller's message as its text.
 */
package events;

public final class AlreadyRegisteredEvent extends FailedApiEvent
{
   public AlreadyRegisteredEvent(String msg)
   {
      super("Registration Failed", msg);
   }
	
   @Override
   public final String describe() 
   {
      return "USERID ALREADY REGISTERED";
   }
}
