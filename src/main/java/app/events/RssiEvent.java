/*
 * Event carrying a signal strength value for a connection, appended after the base text.
 */
package app.events;

import app.vpn2.NetworkType;

public final class RssiEvent extends BaseEvent {

    public int rssi;

    public RssiEvent(NetworkType connection, int rssi) {
        super(connection);
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return super.toString() + " RSSI" + ": " + this.rssi;
    }
}
