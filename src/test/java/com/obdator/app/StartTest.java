/*
 * Boots the application under AppTestRunner and checks what VPNApplicationImpl sets up at start.
 * The process id is saved in VpnPref.PID and one event bus is shared with NetworkType. The state,
 * stats and service state model exist, Google billing is chosen and no credentials are held yet.
 * Then it launches MainActivity with the package's launch intent and expects the tutorial as the
 * next screen.
 */
package com.obdator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evvinia.vpn.service.BaduVPNService;
import com.obdator.activities.MainActivity;
import com.obdator.activities.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.prefs.VpnPref;
import app.vpn2.NetworkType;
import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class StartTest {
    @Test
    public void applicationStartsAndLauncherOpensTheFirstScreen() {
        final Application app = RuntimeEnvironment.getApplication();
        // assertSame on the class rules out a subclass as well as another application class.
        assertSame(VPNApplicationImpl.class, app.getClass());
        assertEquals(String.valueOf(android.os.Process.myPid()), VpnPref.PID.getValue(null));
        assertSame(VPNApplicationImpl.eventBus, NetworkType.eventBus);
        assertNotNull(VPNApplicationImpl.vpnState);
        assertNotNull(VPNApplicationImpl.networkStats);
        assertNotNull(BaduVPNService.stateModel);
        assertSame(VPNApplicationImpl.BillingStore.GOOGLE, VPNApplicationImpl.billing);
        assertFalse(VPNApplicationImpl.vpnState.hasValidCredentials());

        // The launch intent comes from the package manager, so the manifest's launcher entry is
        // part of what is tested.
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertEquals(TutorialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
