/*
 * Event for a lost connection; active copies the connection's state, so a null connection throws.
 * It shares the "PCE" tag with ConnectedEvent.
 */
package app.events;

import app.vpn2.NetworkType;

public final class DisconnectedEvent extends BaseEvent {

    public boolean active;

    public DisconnectedEvent(NetworkType connection) {
        super(connection);
        this.active = connection.connected;
    }

    @Override
    public String describe() {
        return "PCE";
    }

    @Override
    public String toString() {
        return super.toString() + " [A." + (this.active ? "1" : "0") + "] DISCONNECTED";
    }
}
