/*
 * Login failure whose description includes the message but not the title, e.g. message "Bad
 * password" is printed right after the prefix.
 */
package events;

public final class LoginFailedEvent extends FailedApiEvent 
{
   public LoginFailedEvent(String title, String message)
   {
      super(title, message);
   }
   
   @Override
	public final String describe() 
   {
      StringBuilder builder = new StringBuilder("API EVENT: FAILED LOGIN: ");
      builder.append(message);
      return builder.toString();
   }
}
