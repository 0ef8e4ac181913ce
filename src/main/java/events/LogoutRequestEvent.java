package events;

import app.events.BaseEvent;

public final class LogoutRequestEvent extends BaseEvent
{
   public String accountId;
   public String password;
   public String level;
   public long hostId;
   public boolean clearDevices;

   /**
    * Constructor LogoutRequestEvent 
    */
   public LogoutRequestEvent()
   {
      // clearDevices is true in both constructors. This form leaves the strings null and
      // hostId at 0.
      this.clearDevices = true;
   }
   
   public LogoutRequestEvent(String accountId, String password, String level, long hostId)
   {
      this.accountId = accountId;
      this.password = password;
      this.level = level;
      this.hostId = hostId;
      clearDevices = true;
   }

   @Override
   public final String describe() 
   {
      // Only the account and level are printed; the password and host id are left out.
      StringBuilder builder = new StringBuilder("REQ LOGOUT: ");
      builder.append(accountId);
      builder.append(" lev=");
      builder.append(level);
      return builder.toString();
   }	
}
