/*
 * Event snapshotting whether a connection is active and printing its SSID and IP addresses. The
 * connection must not be null, since both constructors read it. toString reads the SSID and
 * addresses from the connection when it is printed, not at construction, so it shows their values
 * at that moment.
 */
package app.events;

import app.vpn2.NetworkType;

public final class ConnectedInfoEvent extends BaseEvent {

    public boolean active;

    public ConnectedInfoEvent(NetworkType connection) {
        super(connection);
        this.active = connection.connected;
    }

    public ConnectedInfoEvent(NetworkType connection, boolean inactive) {
        super(connection);
        // the connection state is read but the event is always reported as inactive
        boolean connected = connection.connected;
        this.active = false;
    }

    @Override
    public String describe() {
        return "PAE";
    }

    @Override
    public String toString() {
        NetworkType conn = this.connection;
        // Missing values print "__NONE__" or "__NOIP__" instead of null.
        return super.toString() + " [A." + (active ? "1" : "0") + "] " + ":: " +
                "SSID: " + (conn.ssid == null ? "__NONE__" : conn.ssid) + "  " +
                "IP4: " + (conn.getIpv4String() == null ? "__NOIP__" : conn.getIpv4String()) + "  " +
                "IP6: " + (conn.getIpv6String() == null ? "__NOIP__" : conn.getIpv6String());
    }
}
