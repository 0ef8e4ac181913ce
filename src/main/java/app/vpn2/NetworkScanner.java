/*
 * Takes a snapshot of the device's usable addresses when constructed. Each interface that is
 * neither virtual nor point-to-point is walked, and each of its addresses that is not loopback,
 * wildcard or link-local becomes a NetworkEntry. Entries are indexed twice, by a family-prefixed
 * interface name and by normalized address text, and each is logged through the shared static
 * logger. A SocketException is logged and leaves the maps with whatever was added before it.
 */
package app.vpn2;

import android.util.Log;

import com.evvinia.vpn.service.BaduVPNService;

import logging.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;

public final class NetworkScanner {

    public static Logger logger;

    public HashMap byName = new HashMap<>();
    public HashMap byAddress = new HashMap<>();


    public NetworkScanner() {
        // The static logger is reassigned on every construction, so all instances share the latest
        // BaduVPNService.log.
        logger = BaduVPNService.log;
        this.byName.clear();
        this.byAddress.clear();

        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
              if (nif.isVirtual() == false && nif.isPointToPoint() == false) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {

                  if (address.isLoopbackAddress() == false && address.isAnyLocalAddress() == false && address.isLinkLocalAddress() == false) {
                    String addrstr = NetworkType.formatAddress(address);
                    NetworkEntry entry = new NetworkEntry();

                    // Any colon marks IPv6. IPv6 text loses its scope suffix and is uppercased, so
                    // the byAddress key does not depend on the scope or on letter case.
                    entry.ipv4 = (addrstr.indexOf(':') < 0);
                    if (!entry.ipv4) {
                        // Drop the IPv6 scope suffix
                        int scope = addrstr.indexOf('%');
                        if (scope >= 0) {
                            addrstr = addrstr.substring(0, scope);
                        }
                        addrstr = addrstr.toUpperCase();
                    }
                    entry.address = addrstr;

                    nif.getIndex();
                    nif.getHardwareAddress();
                    entry.mtu = nif.getMTU();

                    String ifName = nif.getName();

                    // Keeps only the text after the first hyphen. With no hyphen, indexOf gives -1
                    // and the whole name is kept, so x-y becomes v4.y or v6.y and x becomes v4.x
                    // or v6.x.
                    ifName = ifName.substring(ifName.indexOf('-') + 1);
                    entry.name = (entry.ipv4 ? "v4." : "v6.") + ifName;

                    if( nif.getParent() != null )
                        entry.parentName = nif.getParent().getName();

                    // Both keys can repeat. A second address of the same family on one interface
                    // replaces the first entry in byName.
                    this.byName.put(entry.name, entry);
                    this.byAddress.put(entry.address, entry);

                    logger.write(Log.VERBOSE, "--- Networks: %s, %s %s", "scan()", "PUT:", entry.toString());
                  }
                }
              }
            }
        } catch (SocketException e) {
            logger.error(e, "--- Networks: %s, %s", "scan()", "get interface list failed.");
        }
    }


    public final class NetworkEntry {

        public String name = null;
        public String parentName = null;
        public String address = null;
        public boolean ipv4 = true;
        public int mtu = 9000;

        @Override
        public final String toString() {
            return new StringBuilder("[")
                            .append(this.parentName)
                            .append(".")
                            .append(this.name)
                            .append(";")
                            .append(this.mtu)
                            .append(":")
                    .append(this.address)
                    .append("]")
                    .toString();
        }
    }
}
