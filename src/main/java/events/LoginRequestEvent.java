/*
 * Request to log in with a user id and password; the no-argument form leaves both null, and
 * describe masks the password.
 */
package events;

import app.events.BaseEvent;

public final class LoginRequestEvent extends BaseEvent
{
   public String userId;
   public String password;

   public LoginRequestEvent()
   {
      password = null;
      userId = null;
   }

   public LoginRequestEvent(String userId, String password)
   {
      this.password = password;
      this.userId = userId;
   }

   @Override
   public final String describe() 
   {
      StringBuilder builder = new StringBuilder("REQ LOGIN: ");
      builder.append(userId);
      builder.append(", pwd=");
      // A set password prints only as four asterisks, and a null one prints as "null", so the text
      // shows whether one was given without revealing it.
      builder.append(password != null ? "****" : null);
      builder.append(", force=");
      // The force flag is always printed as false; the event has no field for it.
      builder.append(false);
      return builder.toString();
   }
}
