/*
 * Base of API failure events, holding a title and a message for display; its own describe text
 * leaves both fields out.
 */
package events;

public class FailedApiEvent extends ApiEvent 
{
   public String message;
   public String title;

   public FailedApiEvent(String title, String message) 
   {
      this.title = title;
      this.message = message;
   }
   
   @Override
   public String describe()
   {
      return "API EVENT: FAILED";
   }
}
