/*
 * Event saying whether a network connection is available; the one-argument constructor assumes it
 * is.
 */
package app.events;

import app.vpn2.NetworkType;

public final class AvailableEvent extends BaseEvent {

    public boolean available;

    public AvailableEvent(NetworkType connection) {
        super(connection);
        this.available = true;
    }

    public AvailableEvent(NetworkType connection, boolean available) {
        super(connection);
        this.available = available;
    }

    @Override
    public String toString() {
        // Appends the flag after the base text, whose describe() part is empty here.
        return super.toString() + " PRE :: available = " + this.available;
    }
}
