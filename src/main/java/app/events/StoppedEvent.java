/*
 * Event marking that the VPN stopped; it carries no connection.
 */
package app.events;

public final class StoppedEvent extends BaseEvent {

    @Override
    public String describe() {
        return "VPN STOPPED";
    }
}
