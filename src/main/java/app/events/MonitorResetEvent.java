/*
 * Event marking a monitor reset; its text is just the base format with "MONITOR RESET".
 */
package app.events;

import app.vpn2.NetworkType;

public final class MonitorResetEvent extends BaseEvent {

    public MonitorResetEvent(NetworkType connection) {
        super(connection);
    }

    @Override public String describe() {
        return "MONITOR RESET";
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
