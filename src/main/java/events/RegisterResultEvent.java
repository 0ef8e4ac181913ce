package events;

import static app.solver.TextPair.pair;

public final class RegisterResultEvent extends ApiEvent
{
   public boolean success; 

   public RegisterResultEvent()
   {
      // success starts true, so a failure must set it false afterwards.
      success = true;
   }
	
   @Override
   public final String describe() 
   {
      StringBuilder builder = pair("API EVENT: ", "REGISTER ");
      builder.append(success ? "Success" : "Fail");
      return builder.toString();
   }
}
