/*
 * Robolectric tests for DialogActivity, the floating dialog that a screen opens with an event to
 * post for each button. openedFromConnect builds one ConnectActivity per test, lets a Runnable
 * request the dialog, pauses the connect screen on the first call, and builds the DialogActivity
 * from the intent that was started. next() runs pending work through Host.idle and names the
 * activity started after that, so a test sees what a posted event led to. The connect field is
 * shared with the Runnables, which read it only when they run, after the helper has set it.
 */
package com.obdator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.obdator.app.R;
import com.obdator.app.VPNApplicationImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import events.ExpiryDialogEvent;
import events.PromoNagNokDialogEvent;
import events.PromoNagOkDialogEvent;
import testing.AppTestRunner;
import testing.Host;

@RunWith(AppTestRunner.class)
public class DialogActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    final Host host = new Host();
    ConnectActivity connect;

    /** The connect screen, paused under the floating dialog it opened. */
    DialogActivity openedFromConnect(final Runnable show) {
        // The first call creates the connect screen and assigns the field before show runs,
        // because the Runnable reads connect at run time and would see null otherwise.
        if (connect == null) {
            final ActivityController<ConnectActivity> c = Robolectric.buildActivity(ConnectActivity.class).setup();
            connect = c.get();
            // Without this, the head of the started-activity queue would be that earlier start and
            // not the dialog's intent.
            shadowOf(app).clearNextStartedActivities(); // the location permission request
            show.run();
            // Only the first call pauses, since the controller is local to this branch; later
            // calls reuse the already paused screen.
            c.pause();
        } else {
            show.run();
        }
        // Builds the dialog from the started intent, so its extras carry the texts and events that
        // were passed to show.
        return Robolectric.buildActivity(DialogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    String next() {
        // Pending work must run first, or activities started in reaction to a posted event would
        // not be queued yet; throws NullPointerException if nothing was started.
        Host.idle();
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void twoButtonDialogPostsConfirmOrCancelToTheScreenUnderneath() {
        // A null subtitle is expected to leave the subtitle view INVISIBLE rather than empty and
        // visible.
        final Runnable show = () -> DialogActivity.show("Service Notice", null, "Pick a plan?", "PICK PLAN", "CONTINUE",
                connect, new PromoNagOkDialogEvent(), new PromoNagNokDialogEvent());
        DialogActivity dialog = openedFromConnect(show);
        assertEquals("Pick a plan?", ((TextView) dialog.findViewById(R.id.dualDialogMessage)).getText().toString());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.dualDialogSubTitle).getVisibility());
        assertEquals("PICK PLAN", ((TextView) dialog.findViewById(R.id.dualDialogConfirm)).getText().toString());
        // Back is ignored, so the dialog closes only through one of its buttons.
        dialog.onBackPressed();
        assertFalse(dialog.isFinishing());

        dialog.findViewById(R.id.dualDialogConfirm).performClick();
        assertTrue(dialog.isFinishing());
        // The paused connect screen is still registered on the bus, so the confirm event reaches
        // it and it opens the plan list.
        assertTrue(VPNApplicationImpl.eventBus.isRegistered(connect));
        assertEquals(SelectPlanActivity.class.getName(), next());

        // The second open reuses the same connect screen and skips the setup and pause steps.
        dialog = openedFromConnect(show);
        dialog.findViewById(R.id.dualDialogCancel).performClick();
        assertTrue(dialog.isFinishing());
        Host.idle();
        assertTrue(host.events.stream().anyMatch(e -> e instanceof PromoNagNokDialogEvent));
        // The cancel event is posted but starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void oneButtonDialogPostsItsEventAndCloses() {
        DialogActivity dialog = openedFromConnect(() -> DialogActivity.showExpiredPlanDialog(connect));
        assertEquals("Expired Usage Plan", ((TextView) dialog.findViewById(R.id.singleDialogSubTitle)).getText().toString());
        // As with the two-button dialog, back leaves it open.
        dialog.onBackPressed();
        assertFalse(dialog.isFinishing());
        dialog.findViewById(R.id.singleDialogOK).performClick();
        assertTrue(dialog.isFinishing());
        // the expiry event reaches the connect screen, which sends a logged-out user to login
        assertEquals(LoginActivity.class.getName(), next());

        // With no subtitle given, the one-button layout hides the subtitle and the button text
        // defaults to OK.
        dialog = openedFromConnect(() -> DialogActivity.showSimple("Network Alert ...", null, "No network.", connect));
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.singleDialogSubTitle).getVisibility());
        assertEquals("OK", ((TextView) dialog.findViewById(R.id.singleDialogOK)).getText().toString());
        dialog.findViewById(R.id.singleDialogOK).performClick();
        assertTrue(dialog.isFinishing());
        Host.idle();
        // The plain alert posts nothing that opens another screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aDialogAskedForWhileOneIsOnTopShowsInItsPlace() {
        // The application is the context here, so no screen sits under the dialog.
        DialogActivity.showSimple("Network Alert ...", null, "No network.", app);
        final ActivityController<DialogActivity> c = Robolectric.buildActivity(DialogActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        DialogActivity.showExpiredPlanDialog(app);
        // Delivering the second request to the dialog already on top through newIntent makes it
        // finish and start a fresh dialog, whose intent the next lookup returns.
        c.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(c.get().isFinishing());
        final DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Expired Usage Plan", ((TextView) dialog.findViewById(R.id.singleDialogSubTitle)).getText().toString());
        // The replacement carries the expiry dialog's confirm event, not the network alert's.
        assertTrue(dialog.confirmEvent instanceof ExpiryDialogEvent);
    }
}
