/*
 * Event carrying an integer error code for a connection; toString appends it after the base text.
 */
package app.events;

import app.vpn2.NetworkType;

public final class ErrorEvent extends BaseEvent {

    public int errorCode;

    public ErrorEvent(NetworkType connection, int errorCode) {
        super(connection);
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return super.toString() + " PCRE" + " :: " + "error = " + this.errorCode;
    }
}
