package app.vpn;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.util.Log;

import com.evvinia.vpn.service.BaduVPNService;

import app.events.ConnectedInfoEvent;

import app.vpn2.NetworkType;

import bus.EventBus;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {

    /**
     * One flag is shared by all network types. It is reset by onAvailable and onLost, so only the
     * first capabilities change after either one posts an event.
     */
    public boolean firstCapabilities = true;

    @Override
    public final void onAvailable(Network network) {
        NetworkType nwt = NetworkType.fromNetwork(network);
        if (nwt == null) {
            return;
        }
        firstCapabilities = true;
        nwt.onAvailable(network);
    }

    // Logs the bandwidth and posts an event on the first capabilities change after the network became available.
    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        NetworkType nwt = NetworkType.fromNetwork(network);
        if (nwt == null) {
            return;
        }
        final int down = caps.getLinkDownstreamBandwidthKbps();
        final int up = caps.getLinkUpstreamBandwidthKbps();
        BaduVPNService.log.write(Log.VERBOSE, "CC: %s up:%d/kbps --- down:%d/kbps",
                nwt.name(), up, down);
        // Later bandwidth changes are only logged and post nothing.
        if (firstCapabilities) {
            EventBus.defaultInstance.post(new ConnectedInfoEvent(nwt));
            firstCapabilities = false;
        }
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties lp) {
        NetworkType nwt = NetworkType.fromNetwork(network);
        if (nwt == null) {
            return;
        }
        String fmt = nwt.name() + "(" + lp.getInterfaceName() + ")";
        // DNS servers are replaced only when the new list is non-empty. An empty list keeps the
        // servers from the last update.
        if (!lp.getDnsServers().isEmpty()) {
            nwt.dnsServers.clear();
            for (InetAddress a : lp.getDnsServers()) {
                BaduVPNService.log.write(Log.VERBOSE, "PC: %s DNS %s", fmt, a.getHostAddress());
                nwt.dnsServers.add(a);
            }
        }
        for (RouteInfo a : lp.getRoutes()) {
            InetAddress addr = a.getDestination().getAddress();
            int prefix = a.getDestination().getPrefixLength();
            // Link-local routes are left out of the log.
            if (addr.isLinkLocalAddress()) {
                continue;
            }
            BaduVPNService.log.write(Log.VERBOSE, "PC: %s ROUTE %s/%d", fmt, addr.getHostAddress(), prefix);
        }

        // Fresh lists are built on every change and then swapped in. Addresses that left the link
        // therefore disappear, rather than piling up.
        ArrayList<LinkAddress> static4 = new ArrayList<>();
        ArrayList<LinkAddress> static6 = new ArrayList<>();
        for (LinkAddress a : lp.getLinkAddresses()) {
            lp.getInterfaceName();
            InetAddress addr = a.getAddress();
            // Link-local addresses are neither stored nor logged.
            if (addr.isLinkLocalAddress()) {
                continue;
            }
            if (addr instanceof Inet4Address) {
                static4.add(a);
            } else if (addr instanceof Inet6Address) {
                static6.add(a);
            }
            BaduVPNService.log.write(Log.VERBOSE, "PC: %s ADDR %s", fmt, addr.getHostAddress());
        }
        nwt.linkAddresses = static4;
        nwt.ipv6LinkAddresses = static6;

    }

    @Override
    public final void onLosing(Network network, int maxMsToLive)
    {
        // no-op
    }

    @Override
    public final void onLost(Network network) {
        NetworkType nwt = NetworkType.fromNetwork(network);
        if (nwt == null) {
            return;
        }
        nwt.connected = false;
        nwt.network = null;
        nwt.linkProperties = null;
        nwt.linkAddresses.clear();
        nwt.ipv6LinkAddresses.clear();
        BaduVPNService.log.write(Log.INFO, new StringBuilder(">> LOST:").append(nwt.toString()).toString());
        firstCapabilities = true;
        // Posted after the fields are cleared, so subscribers see the network as disconnected with
        // no addresses.
        EventBus.defaultInstance.post(new ConnectedInfoEvent(nwt));
    }
}
