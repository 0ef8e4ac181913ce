/*
 * Event marking that the VPN service was unbound.
 */
package app.events;

public final class UnboundEvent extends BaseEvent {

    public UnboundEvent() {
        super();
    }

    @Override
    public String describe() {
        return "VPN UN-BOUND";
    }
}
