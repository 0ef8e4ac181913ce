/*
 * Resolves the well-known name ipv4only.arpa., publishes every returned address in
 * BaduVPNService.nat64Addresses and logs each one. The lookup blocks the calling thread. On
 * UnknownHostException the shared field keeps its earlier value and only a warning is logged.
 */
package app.vpn2;

import android.util.Log;

import com.evvinia.vpn.service.BaduVPNService;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class Nat64Discovery implements Runnable {

    @Override
    public final void run() {
        InetAddress[] addresses;
        try {
            try {
                addresses = InetAddress.getAllByName("ipv4only.arpa.");
                BaduVPNService.nat64Addresses = addresses;
                for (InetAddress inetAddress : addresses) {
                    BaduVPNService.log.write(Log.WARN, "--- VPNService: %s>>>>NAT64>> %s", "initialize()", NetworkType.formatAddress(inetAddress));
                }
            } catch (UnknownHostException e) {
                BaduVPNService.log.writeThrowable(Log.WARN, 0L, e, "--- VPNService: %s INET64 discovery failed", "initialize()");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
