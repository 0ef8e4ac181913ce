/*
 * Sends a boot-completed broadcast and checks that the manifest routes it to BootReceiver. It then
 * checks that the broadcast starts no service, binds nothing, opens no screen, and leaves the
 * PREPARED and RUNNING preferences as they were set.
 */
package com.evvinia.vpn.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import app.prefs.VpnPref;
import testing.AppTestRunner;
import testing.Host;

@RunWith(AppTestRunner.class)
public class BootReceiverTest {
    @Test
    public void bootCompletedStartsNothingAndLeavesTheFlags() {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(shadowOf(app).getReceiversForIntent(boot).get(0) instanceof BootReceiver);
        VpnPref.PREPARED.setBoolean(true);
        VpnPref.RUNNING.setBoolean(true);
        // Drops services started during application setup, so the empty check below sees only what
        // the broadcast caused.
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(boot);
        Host.idle();
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The flags are read back as text, so both, set to true before the broadcast, must still
        // read "true".
        assertEquals("true", VpnPref.PREPARED.getValue(null));
        assertEquals("true", VpnPref.RUNNING.getValue(null));
    }
}
