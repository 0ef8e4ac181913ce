/*
 * Checks how BaduVPNService.stateModel stops the VPN and clears VpnPref.RUNNING. Without a bound
 * service, stopTunnel(true) finishes at once. Next comes a bound service, autoconnect off and a
 * paid login, with the RUNNING mark left on. ConnectActivity then tries to reconnect, which ends
 * in PrepareRequiredEvent with no tunnel. The button still reads DISCONNECT, and pressing it must
 * end in StoppedEvent with the mark cleared and the screen back at rest.
 */
package state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import com.evvinia.vpn.service.BaduVPNService;
import com.evvinia.vpn.service.o.BaduVPNServiceO;
import com.obdator.activities.ConnectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.events.PrepareRequiredEvent;
import app.events.StoppedEvent;
import app.prefs.VpnPref;
import app.vpn2.VpnSetting;
import backend.BackendStandIn;
import testing.AppTestRunner;
import testing.Host;

@RunWith(AppTestRunner.class)
public class VPNStateModelTest {
    @Test
    public void stopWithoutATunnelEndsTheRunningMark() throws Exception {
        final Host host = new Host();
        // No service bound: the stop is done at once.
        VpnPref.RUNNING.setBoolean(true);
        // A true result means the stop has already completed, and the RUNNING mark is checked
        // right after.
        assertTrue(BaduVPNService.stateModel.stopTunnel(true));
        assertFalse(VpnPref.RUNNING.getBoolean());

        final BackendStandIn backend = Host.backend();
        final BaduVPNServiceO service = Host.bindableService();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Autoconnect is off, so the reconnect comes from the RUNNING mark alone.
        VpnSetting.AUTOCONNECT.setBoolean(false);
        host.paidLogin(backend);
        // The VPN ran when the process ended, and its consent is gone: the reconnect builds no tunnel.
        VpnPref.RUNNING.setBoolean(true);
        final ConnectActivity a = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        host.await(PrepareRequiredEvent.class);
        // A null tunnelFd shows the service never built a tunnel.
        assertNull(service.tunnelFd);
        assertEquals("DISCONNECT", a.connectButton.getText().toString());

        // Pressing DISCONNECT must stop the pending reconnect, awaited through StoppedEvent.
        a.connectButton.performClick();
        host.await(StoppedEvent.class);
        assertFalse(VpnPref.RUNNING.getBoolean());
        assertEquals("CONNECT", a.connectButton.getText().toString());
        assertEquals("Disconnected...", a.statusHeading.getText().toString());
        assertEquals(View.GONE, a.connectProgressBar.getVisibility());
        assertTrue(a.connectButton.isEnabled());
    }
}
