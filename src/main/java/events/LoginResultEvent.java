package events;

/** 
 * LoginResultEvent carries the result of an Api login attempt.
 */
public final class LoginResultEvent extends ApiEvent
{
   public boolean success;

   public LoginResultEvent() 
   {
      // success starts true, so a failed result needs it set false after construction.
      success = true;
   }

   @Override
   public final String describe()
   {
      StringBuilder builder = new StringBuilder("API EVENT: LOGIN ");
      builder.append(success ? "Success" : "Fail");
      return builder.toString();
   }
}
