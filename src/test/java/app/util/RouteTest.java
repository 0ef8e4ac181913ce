/*
 * Checks the routes the VPN service's tunnel builder adds when Wi-Fi sits on a /20 subnet with its
 * DNS server inside it. The network state lives in static NetworkType.WIFI fields, so the test
 * fills them before buildTunnel reads them. It then reads the builder's private route list through
 * reflection and compares destinations at fixed positions.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;

import com.evvinia.vpn.service.o.BaduVPNServiceO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import app.vpn2.NetworkType;
import testing.AppTestRunner;
import testing.Host;

@RunWith(AppTestRunner.class)
public class RouteTest {
    @Test
    public void tunnelRoutesAroundTheLocalSubnetHaveNoHostBits() throws Exception {
        final BaduVPNServiceO service = Host.bindableService();
        // A null prepare result reports VPN consent as already given, so establish at the end can
        // succeed.
        ShadowVpnService.setPrepareResult(null);
        // Wi-Fi on 10.20.37.5/20 with its DNS server on the same subnet.
        NetworkType.WIFI.connected = true;
        NetworkType.WIFI.linkAddresses.add(new LinkAddress("10.20.37.5/20"));
        NetworkType.WIFI.dnsServers.add(InetAddress.getByName("10.20.32.1"));

        final VpnService.Builder builder = service.buildTunnel();
        final List<String> routes = new ArrayList<>();
        // mRoutes is the builder's private field, and reflection reads the added routes back
        // without a public getter.
        for (RouteInfo r : ReflectionHelpers.<List<RouteInfo>>getField(builder, "mRoutes")) {
            routes.add(r.getDestination().toString());
        }
        // One route per prefix bit, the network with that bit flipped (everything but 10.20.32.0/20),
        // then the IPv6 default route.
        assertEquals(21, routes.size());
        assertEquals("128.0.0.0/1", routes.get(0));
        assertEquals("0.0.0.0/5", routes.get(4));
        assertEquals("10.20.0.0/19", routes.get(18));
        assertEquals("10.20.48.0/20", routes.get(19));
        // A non-null descriptor shows that establish accepts the built configuration.
        assertNotNull(builder.establish());
    }
}
