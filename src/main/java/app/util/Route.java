/*
 * Builds a network address and prefix length from raw address bytes by masking each byte to the
 * prefix.
 */
package app.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A route for VpnService.Builder.addRoute: the address is the network's, with the host bits beyond
 * the prefix cleared (the builder rejects any other), e.g. 64.168.1.0/1 becomes 0.0.0.0/1.
 */
public final class Route {
    public final InetAddress address;
    public final int prefixLength;

    public Route(byte[] addr, int prefixLength) throws UnknownHostException {
        byte[] bytes = addr.clone();
        for (int i = 0; i < bytes.length; i++) {
            // Bits of this byte inside the prefix, from 8 down to 0.
            int bits = Math.max(0, Math.min(8, prefixLength - i * 8));
            bytes[i] &= (byte) (0xFF00 >> bits);
        }
        this.address = InetAddress.getByAddress(bytes);
        this.prefixLength = prefixLength;
    }

    @Override
    public String toString() {
        return address.getHostAddress() + "/" + prefixLength;
    }
}
