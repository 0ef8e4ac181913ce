/*
 * OK dialog event with no members of its own, so it describes itself exactly as OkDialogEvent
 * does.
 */
package events;

public final class SimpleOkDialogEvent extends OkDialogEvent
{
}
