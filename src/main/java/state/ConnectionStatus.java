/*
 * Mutable snapshot of one network for the screens; VPNStateModel keeps one instance per network in
 * a LiveData, changes its fields and sets it again.
 */
package state;

import app.vpn2.NetworkType;

/**
 * One network as the screens show it. The VPN state model fills the link and service flags, the
 * stats holder the traffic: rates in bits per second, gauge values in kilobits per second, and the
 * packets of the engine's last report.
 */
public final class ConnectionStatus {
    /**
     * Fixed per instance; resetNetwork replaces the whole object rather than changing the type.
     */
    public final NetworkType networkType;

    public boolean enabled;
    public boolean connected;
    public boolean active;
    public boolean online;
    public boolean weakSignal;
    public boolean reachable;
    /**
     * Set by AvailableEvent and cleared for every network when the tunnel stops.
     */
    public boolean serviceAvailable;

    public long rxPackets;
    public long txPackets;
    public long downloadRate;
    public long uploadRate;
    public long downloadGaugeValue;
    public long uploadGaugeValue;

    public ConnectionStatus(NetworkType networkType) {
        this.networkType = networkType;
    }
}
