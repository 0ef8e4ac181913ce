/*
 * Event signalling that the VPN must be prepared before starting.
 */
package app.events;

public final class PrepareRequiredEvent  extends BaseEvent {

    @Override
    public String describe() {
        return "CALL TO PREPARE IS REQUIRED";
    }
}
