/*
 * Mirrors system network callbacks into the NetworkType that NetworkType.fromNetwork maps each
 * network to, and ignores networks it maps to null. Link-property changes refresh the type's DNS
 * servers and split its addresses by IP family, and loss clears its state. A ConnectedInfoEvent
 * goes to the default EventBus on the first capabilities change after availability and on every
 * loss.
 */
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
     * Every network this callback sees shares this flag, so availability or loss of any one
     * network re-arms the event for the next capabilities change of whichever network reports
     * first.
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
        String label = nwt.name() + "(" + lp.getInterfaceName() + ")";
        // DNS servers are replaced only when the new properties list some; an empty list keeps the
        // previous servers rather than clearing them.
        if (!lp.getDnsServers().isEmpty()) {
            nwt.dnsServers.clear();
            for (InetAddress dns : lp.getDnsServers()) {
                BaduVPNService.log.write(Log.VERBOSE, "PC: %s DNS %s", label, dns.getHostAddress());
                nwt.dnsServers.add(dns);
            }
        }
        // Routes are only logged, never stored, and link-local destinations such as fe80::/64 are
        // skipped.
        for (RouteInfo route : lp.getRoutes()) {
            InetAddress addr = route.getDestination().getAddress();
            int prefix = route.getDestination().getPrefixLength();
            if (addr.isLinkLocalAddress()) {
                continue;
            }
            BaduVPNService.log.write(Log.VERBOSE, "PC: %s ROUTE %s/%d", label, addr.getHostAddress(), prefix);
        }

        // Fresh lists are built and then swapped in, so the stored addresses reflect only this
        // update. Link-local addresses are dropped, and an address that is neither IPv4 nor IPv6
        // is logged but kept in neither list.
        ArrayList<LinkAddress> ipv4Links = new ArrayList<>();
        ArrayList<LinkAddress> ipv6Links = new ArrayList<>();
        for (LinkAddress linkAddress : lp.getLinkAddresses()) {
            InetAddress addr = linkAddress.getAddress();
            if (addr.isLinkLocalAddress()) {
                continue;
            }
            if (addr instanceof Inet4Address) {
                ipv4Links.add(linkAddress);
            } else if (addr instanceof Inet6Address) {
                ipv6Links.add(linkAddress);
            }
            BaduVPNService.log.write(Log.VERBOSE, "PC: %s ADDR %s", label, addr.getHostAddress());
        }
        nwt.linkAddresses = ipv4Links;
        nwt.ipv6LinkAddresses = ipv6Links;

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
        // Re-arming here means the first capabilities change after the network returns posts a
        // fresh event.
        firstCapabilities = true;
        EventBus.defaultInstance.post(new ConnectedInfoEvent(nwt));
    }
}
