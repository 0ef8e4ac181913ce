/*
 * OK dialog event for the promo nag, whose description is the OK dialog text followed by a PROMO
 * NAG tag.
 */
package events;

public final class PromoNagOkDialogEvent extends OkDialogEvent
{
   @Override
   public final String describe() 
   { 	
      StringBuilder builder = new StringBuilder();
      builder.append(super.describe());
      builder.append(" PROMO NAG ");
      return builder.toString();
   }
}
