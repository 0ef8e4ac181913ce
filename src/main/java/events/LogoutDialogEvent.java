/*
 * OK dialog event whose description is the OK dialog text followed by a LOGOUT tag.
 */
package events;

public final class LogoutDialogEvent extends OkDialogEvent
{
   @Override
   public final String describe() 
   {
      StringBuilder builder = new StringBuilder();
      builder.append(super.describe());
      builder.append(" LOGOUT ");
      return builder.toString();
   }
}
