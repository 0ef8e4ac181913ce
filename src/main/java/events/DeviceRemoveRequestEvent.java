package events;

import app.events.BaseEvent;

public final class DeviceRemoveRequestEvent extends BaseEvent 
{
   public String deviceId;
   public String planId;
   public boolean clearFlag;
   public String token;

   public DeviceRemoveRequestEvent(String deviceId, String planId, String token) 
   {
      this.deviceId = deviceId;
      this.planId = planId;
      this.token = token;
      // clearFlag always starts false; it has to be set after construction.
      clearFlag = false;
   }

   @Override
   public final String describe()
   {
      // planId and token are left out of the text; only the device and the flag appear.
      StringBuilder builder = new StringBuilder("REQ DEV REM: ");
      builder.append(deviceId);
      builder.append(", clear=");
      builder.append(clearFlag);

      return builder.toString();
   }
}
