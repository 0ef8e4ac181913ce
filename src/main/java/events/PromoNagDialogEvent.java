package events;

/** The promotion notice's dialog buttons. */
public class PromoNagDialogEvent extends DialogEvent
{
}
