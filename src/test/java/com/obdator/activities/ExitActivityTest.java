/*
 * Checks that ExitActivity, once created, resets the stored PREPARED and RUNNING flags to false
 * and finishes straight away.
 */
package com.obdator.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import app.prefs.VpnPref;
import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class ExitActivityTest {
    @Test
    public void exitClearsPreparedAndRunningAndCloses() {
        // Both flags start true so the test can see the activity clear them.
        VpnPref.PREPARED.setBoolean(true);
        VpnPref.RUNNING.setBoolean(true);
        final Activity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
        assertTrue(exit.isFinishing());
        assertFalse(VpnPref.PREPARED.getBoolean());
        assertFalse(VpnPref.RUNNING.getBoolean());
    }
}
