/*
 * API result of a registration; success starts true, and describe shows Success or Fail after the
 * register tag.
 */
package events;

public final class RegisterResultEvent extends ApiEvent
{
   public boolean success; 

   public RegisterResultEvent()
   {
      success = true;
   }
	
   @Override
   public final String describe() 
   {
      StringBuilder builder = new StringBuilder("API EVENT: REGISTER ");
      builder.append(success ? "Success" : "Fail");
      return builder.toString();
   }
}
