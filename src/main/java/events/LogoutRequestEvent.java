package events;

import app.events.BaseEvent;

public final class LogoutRequestEvent extends BaseEvent
{
   public String accountId;
   public String sessionToken;
   public String level;
   public long timestamp2;
   public boolean clearDevices;

   /**
    * Constructor LogoutRequestEvent 
    */
   public LogoutRequestEvent()
   {
      // clearDevices is true in both constructors. This form leaves the strings null and
      // timestamp2 at 0.
      this.clearDevices = true;
   }
   
   public LogoutRequestEvent(String accountId, String sessionToken, String level, long timestamp2)
   {
      this.accountId = accountId;
      this.sessionToken = sessionToken;
      this.level = level;
      this.timestamp2 = timestamp2;
      clearDevices = true;
   }

   @Override
   public final String describe() 
   {
      // Only the account and level are printed; the session token and timestamp2 are left out.
      StringBuilder builder = new StringBuilder("REQ LOGOUT: ");
      builder.append(accountId);
      builder.append(" lev=");
      builder.append(level);
      return builder.toString();
   }	
}
