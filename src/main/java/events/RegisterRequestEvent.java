package events;

import app.events.BaseEvent;

public final class RegisterRequestEvent extends BaseEvent 
{
   public String password;
   public String userId;
   public String email;

   /**
    * Argument order is email, userId, password, which differs from the field order.
    */
   public RegisterRequestEvent(String email, String userId, String password)
   {
      this.password = password;
      this.userId = userId;
      this.email = email;
   }

   @Override
   public final String describe()
   {
      // Only userId is printed; email and password are left out.
      StringBuilder builder = new StringBuilder("REQ REGISTER: ");
      builder.append(userId);
      return builder.toString();
   }
}
