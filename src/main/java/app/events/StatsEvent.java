/*
 * Event holding byte and packet counters for a connection, sent and received. The counters are
 * final, so each snapshot is fixed once created.
 */
package app.events;

import app.vpn2.NetworkType;

public final class StatsEvent extends BaseEvent {

    public final long txBytes;
    public final long rxBytes;
    public final long txPackets;
    public final long rxPackets;

    public StatsEvent(NetworkType connection, long tx, long rx, long txPackets, long rxPackets) {
        super(connection);
        this.txBytes = tx;
        this.rxBytes = rx;
        this.txPackets = txPackets;
        this.rxPackets = rxPackets;
    }

    @Override
    public String describe() {
        return "STATS";
    }

    @Override
    public String toString() {
        // For example tx 100, txPackets 2, rx 300, rxPackets 4 gives "(TX:100/2 RX:300/4)".
        return super.toString() + " (TX:" + txBytes + "/" + txPackets + " RX:" + rxBytes +"/" +rxPackets + ")";
    }

}
