package events;

import app.events.BaseEvent;

public final class DeviceRemoveRequestEvent extends BaseEvent 
{
   public String deviceId;
   public String accountId;
   public boolean clearCredentials;
   public String password;

   public DeviceRemoveRequestEvent(String deviceId, String accountId, String password) 
   {
      this.deviceId = deviceId;
      this.accountId = accountId;
      this.password = password;
      // clearCredentials always starts false; it has to be set after construction.
      clearCredentials = false;
   }

   @Override
   public final String describe()
   {
      // accountId and password are left out of the text; only the device and the flag appear.
      StringBuilder builder = new StringBuilder("REQ DEV REM: ");
      builder.append(deviceId);
      builder.append(", clear=");
      builder.append(clearCredentials);

      return builder.toString();
   }
}
