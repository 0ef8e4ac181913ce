/*
 * Event reporting that no VPN host is available; describe() echoes the alert flag.
 */
package app.events;

public final class NoHostEvent extends BaseEvent {

    public boolean alert ;

    public NoHostEvent(boolean alert) {
        this.alert = alert;
    }

    @Override
    public String describe() {
        return new StringBuilder("NO VPN HOST AVL, alert=").append(alert).toString();
    }
}
