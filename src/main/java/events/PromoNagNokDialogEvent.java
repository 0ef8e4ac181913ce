/*
 * Promo nag dialog event for a negative answer, with a fixed description that does not call the
 * parent's describe.
 */
package events;

public final class PromoNagNokDialogEvent extends PromoNagDialogEvent
{
   @Override
   public final String describe() 
   {
      return "DIALOG EVENT:  NOK:  PROMO NAG ";
   }
}
