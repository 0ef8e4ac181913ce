/*
 * Event carrying the bound VPN binder; it has no network type.
 */
package app.events;

import app.vpn2.VpnBinder;

public final class BoundEvent extends BaseEvent {

    public VpnBinder host;

    public BoundEvent(VpnBinder host) {
        this.host = host;
    }

    @Override
    public String describe() {
        return "VPN BOUND";
    }
}
