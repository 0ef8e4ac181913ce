/*
 * OK dialog event that appends the same LOGOUT tag as LogoutDialogEvent, so the two describe
 * themselves alike.
 */
package events;

public final class LogoutPromptDialogEvent extends OkDialogEvent 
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
