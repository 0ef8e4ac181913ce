package app.events;

import app.vpn2.NetworkType;

/**
 * Event for a connection change: connected is the caller's flag and active is copied from the
 * connection, which must not be null.
 */
public final class ConnectedEvent extends BaseEvent {

    public boolean connected;
    public boolean active;

    public ConnectedEvent(NetworkType connection, boolean connected) {
        super(connection);
        this.connected = connected;
        this.active = connection.connected;
    }

    @Override
    public String describe() {
        return "PCE";
    }

    @Override
    public String toString() {
        // A shows the connection's own state and E the reported flag.
        return super.toString() + " [A." + (active ? "1" : "0") + "] " + " [E." + (connected ? "1" : "0") + "] CONNECTED";
    }
}
