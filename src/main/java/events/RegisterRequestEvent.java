package events;

import app.events.BaseEvent;

public final class RegisterRequestEvent extends BaseEvent 
{
   public String password;
   public String userId;
   public String displayName;

   /**
    * Argument order is displayName, userId, password, which differs from the field order.
    */
   public RegisterRequestEvent(String displayName, String userId, String password)
   {
      this.password = password;
      this.userId = userId;
      this.displayName = displayName;
   }

   @Override
   public final String describe()
   {
      // Only userId is printed; displayName and password are left out.
      StringBuilder builder = new StringBuilder("REQ REGISTER: ");
      builder.append(userId);
      return builder.toString();
   }
}
