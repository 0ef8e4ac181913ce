/*
 * Covers two account actions on the connect screen for a paid, logged-in user: logging out through
 * a confirmation dialog, and uploading the debug log when a connect starts. setUp binds the VPN
 * service, grants fine location and turns autoconnect off, so a connect waits for a tap. It then
 * logs in and drains the screens opened so far. Each test checks both the app state and what
 * BackendStandIn recorded for Host.USER.
 */
package com.obdator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.obdator.app.R;
import com.obdator.app.VPNApplicationImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.vpn2.VpnSetting;
import backend.BackendStandIn;
import events.LogoutResultEvent;
import testing.AppTestRunner;
import testing.Host;

/** The connect screen's account parts: the logout link and the debug-log upload before a connect. */
@RunWith(AppTestRunner.class)
public class ConnectAccountTest {
    final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();
    BackendStandIn backend;
    ConnectActivity connect;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
        Host.bindableService();
        // Granted up front, so opening the screen does not stop to request location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        VpnSetting.AUTOCONNECT.setBoolean(false);
        host.paidLogin(backend);
        connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        Host.idle();
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    String nextScreen() {
        final Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void logoutLinkEndsTheSessionOnTheBackEndAndOpensTheLogin() throws Exception {
        // The login opened one backend session, which the logout has to remove.
        assertEquals(1, backend.accounts.get(Host.USER).sessions.size());
        assertEquals(View.VISIBLE, connect.logoutFromService.getVisibility());

        connect.logoutFromService.performClick();
        final Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals("Logout From SampleNet", dialog.getStringExtra("subtitle"));
        // The dialog is built from the started intent and confirmed, which sends the logout
        // request that the next line waits for.
        Robolectric.buildActivity(DialogActivity.class, dialog).setup().get().findViewById(R.id.dualDialogConfirm).performClick();
        host.await(LogoutResultEvent.class);

        assertTrue(backend.accounts.get(Host.USER).sessions.isEmpty());
        assertFalse(VPNApplicationImpl.vpnState.getLogin().loggedIn);
        // Once logged out, the link hides and the next screen opened is the login screen.
        assertEquals(View.GONE, connect.logoutFromService.getVisibility());
        assertEquals(LoginActivity.class.getName(), nextScreen());
    }

    @Test
    public void connectFirstUploadsTheDebugLogAndEmptiesIt() throws Exception {
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Five taps on falconIcon come before the log write, and the write is then checked to have
        // reached vpnState.log.
        for (int i = 0; i < 5; i++) settings.falconIcon.performClick();
        VPNApplicationImpl.log.write(Log.INFO, "marker %s", "before connect");
        assertTrue(VPNApplicationImpl.vpnState.log.toString().contains("marker before connect"));

        // No idle or await follows, so the upload and the emptying of the log both happen within
        // this tap.
        connect.connectButton.performClick();

        assertTrue(backend.accounts.get(Host.USER).uploadedLog.stream().anyMatch(l -> l.contains("marker before connect")));
        assertFalse(VPNApplicationImpl.vpnState.log.toString().contains("marker before connect"));
    }
}
