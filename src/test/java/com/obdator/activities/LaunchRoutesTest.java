package com.obdator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.prefs.VpnPref;
import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class LaunchRoutesTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Launches and returns the screen the launcher opened; the launcher itself finishes. */
    String launch() {
        final Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void afterTheTutorialTheLauncherAsksForConsentUntilGivenThenOpensConnect() {
        VpnPref.SHOWTUTORIAL.setBoolean(false);
        assertEquals(LastThingActivity.class.getName(), launch());
        VpnPref.PREPARED.setBoolean(true);
        assertEquals(ConnectActivity.class.getName(), launch());
    }
}
