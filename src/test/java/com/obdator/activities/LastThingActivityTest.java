/*
 * Tests the consent step of LastThingActivity: tapping CONTINUE asks the system for VPN permission
 * and the stored PREPARED flag follows the answer. ShadowVpnService.setPrepareResult decides
 * whether prepare returns a consent intent or null. answer() taps the button, checks that the
 * consent intent was started, and hands the user's reply back through the activity-result path.
 */
package com.obdator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import app.prefs.VpnPref;
import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class LastThingActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the action of this intent is compared, so no other fields need to match.
     */
    final Intent consentScreen = new Intent("android.net.vpn.action.CONFIRM");

    /** Taps CONTINUE; the host shows its consent screen and the user answers it. */
    LastThingActivity answer(final LastThingActivity screen, final int answer) {
        screen.continueButton.performClick();
        final Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(consentScreen.getAction(), asked.getAction());
        // Delivers the reply as the result for the request just started, with no data intent.
        shadowOf(screen).receiveResult(asked, answer, null);
        return screen;
    }

    @Test
    public void givenConsentIsStoredAndOpensConnect() {
        ShadowVpnService.setPrepareResult(consentScreen);
        // A granted consent stores PREPARED, opens the connect screen and closes this one.
        final LastThingActivity screen = answer(Robolectric.buildActivity(LastThingActivity.class).setup().get(), Activity.RESULT_OK);
        assertTrue(VpnPref.PREPARED.getBoolean());
        assertEquals(ConnectActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusedConsentStaysUntilAskedAgain() {
        ShadowVpnService.setPrepareResult(consentScreen);
        final LastThingActivity screen = answer(Robolectric.buildActivity(LastThingActivity.class).setup().get(), Activity.RESULT_CANCELED);
        // A refusal stores nothing, starts nothing and leaves the screen open so the user can tap
        // again.
        assertFalse(VpnPref.PREPARED.getBoolean());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(screen.isFinishing());

        // consent held by the system by now: prepare needs no screen
        ShadowVpnService.setPrepareResult(null);
        screen.continueButton.performClick();
        assertTrue(VpnPref.PREPARED.getBoolean());
        assertEquals(ConnectActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
