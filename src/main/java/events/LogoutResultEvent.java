/*
 * API result of a logout recording whether the entitlement had expired; describe shows
 * "Entitlement Expired" when the flag is set and "Normal Logout" otherwise.
 */
package events;

public final class LogoutResultEvent extends ApiEvent 
{
   public boolean entitlementExpired;
   
   public LogoutResultEvent(boolean entitlementExpired)
   {
      this.entitlementExpired = entitlementExpired;
   }
	
   @Override
   public final String describe() 
   {
      StringBuilder builder = new StringBuilder("API EVENT: LOGOUT :: ");
      builder.append(entitlementExpired ? "Entitlement Expired" : "Normal Logout");
      return builder.toString();
   }
}
