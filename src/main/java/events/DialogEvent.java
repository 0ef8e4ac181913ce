/*
 * Dialog event with no members of its own; it inherits the base dialog description and is the
 * parent of OkDialogEvent.
 */
package events;

public class DialogEvent extends BaseDialogEvent
{
}
