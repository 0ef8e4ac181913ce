/*
 * Event reporting whether the VPN started; withOption is false unless the two-argument constructor
 * sets it.
 */
package app.events;

public final class StartedEvent extends BaseEvent {

    public boolean started;
    public boolean withOption;

    public StartedEvent(boolean s) {
        started = s;
        withOption = false;
    }

    public StartedEvent(boolean s, boolean withOption) {
        started = s;
        this.withOption = withOption;
    }

    @Override
    public String describe() {
        return "VPN STARTED";
    }
}
