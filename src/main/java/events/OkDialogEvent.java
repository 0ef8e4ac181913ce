/*
 * Dialog event for an OK dialog with an optional label shown in its description.
 */
package events;

public class OkDialogEvent extends DialogEvent 
{
   public String label;

   public OkDialogEvent()
   {
      label = null;
   }

   @Override
   public String describe() 
   {
      StringBuilder builder = new StringBuilder("DIALOG EVENT:  OK(");
      // A null label gives empty parentheses, e.g. "OK(): ", while the label "Yes" gives "OK(Yes):
      // ".
      builder.append(label != null ? label: "");
      builder.append("): ");
      return builder.toString();
   }
}
