/*
 * Drives TutorialActivity under Robolectric in two tests. One steps through the pager with the
 * Next button and checks each page's heading and image drawables. The other uses Skip and checks
 * which screen the tutorial starts next. Both read the started screen through left(), which also
 * checks the new-task and clear-task flags. The first leave goes to the consent screen,
 * LastThingActivity. A second Skip on the same screen, or a fresh screen with VpnPref.PREPARED
 * set, goes to ConnectActivity instead.
 */
package com.obdator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;

import com.obdator.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.prefs.VpnPref;
import app.ui.TutorialFragment;
import testing.AppTestRunner;
import testing.Host;

@RunWith(AppTestRunner.class)
public class TutorialActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs the activity through create, start and resume, so the pager and its first
     * fragment exist when this returns.
     */
    TutorialActivity open() {
        return Robolectric.buildActivity(TutorialActivity.class).setup().get();
    }

    /** The screen the tutorial left to, which clears the task. */
    String left() {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees a
        // later start; with nothing queued it returns null and the getFlags call below throws.
        final Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        return next.getComponent().getClassName();
    }

    @Test
    public void nextShowsTheSixPagesThenLeavesForConsent() {
        // Expected heading and image drawable for each page, in pager order; row i is checked
        // against the fragment tagged "f" plus i.
        final int[][] pages = {
                {R.drawable.edu_intro_heading, R.drawable.speed_falcon},
                {R.drawable.edu_5g_heading, R.drawable.plaid_5g_falcon},
                {R.drawable.edu_roaming_heading, R.drawable.link_roaming},
                {R.drawable.edu_security_heading, R.drawable.ultimate_security},
                {R.drawable.edu_speedy_heading, R.drawable.flying_falcon},
                {R.drawable.edu_power_heading, R.drawable.happy_battery}};
        final TutorialActivity tutorial = open();
        for (int i = 0; i < pages.length; i++) {
            // Idling the main looper lets the pager finish the previous click's page change before
            // its position is read.
            Host.idle();
            assertEquals(i, tutorial.pager.getCurrentItem());
            final TutorialFragment page = (TutorialFragment) tutorial.getSupportFragmentManager().findFragmentByTag("f" + i);
            assertEquals(i, page.position);
            assertEquals(pages[i][0], shadowOf(((ImageView) page.requireView().findViewById(R.id.tutorialHeading)).getDrawable()).getCreatedFromResId());
            assertEquals(pages[i][1], shadowOf(((ImageView) page.requireView().findViewById(R.id.tutorialImage)).getDrawable()).getCreatedFromResId());
            // No screen may start before the last page's Next: the tutorial stays open through the
            // first five clicks.
            assertNull(shadowOf(app).peekNextStartedActivity());
            tutorial.findViewById(R.id.tutorialNext).performClick();
        }
        assertEquals(LastThingActivity.class.getName(), left());
    }

    @Test
    public void skipLeavesAtOnceAndAsksForConsentOnlyOnce() {
        final TutorialActivity tutorial = open();
        tutorial.findViewById(R.id.tutorialSkip).performClick();
        // Skip leaves without moving the pager off the first page.
        assertEquals(0, tutorial.pager.getCurrentItem());
        assertEquals(LastThingActivity.class.getName(), left());
        tutorial.findViewById(R.id.tutorialSkip).performClick();
        assertEquals(ConnectActivity.class.getName(), left());

        // With the VPN marked prepared, a fresh tutorial skips the consent screen even on its
        // first leave.
        VpnPref.PREPARED.setBoolean(true);
        open().findViewById(R.id.tutorialSkip).performClick();
        assertEquals(ConnectActivity.class.getName(), left());
    }
}
