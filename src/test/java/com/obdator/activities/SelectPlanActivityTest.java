/*
 * Tests SelectPlanActivity, opened from the connect screen's unreachable-service dialog or
 * directly, and the step from a chosen plan to BillingActivity. Cards and spot views are found by
 * their text, and their state is read from the drawable resource each background was created from.
 * The choice lives in selectedPlan: a tap on a card or spot sets it, a second tap on the same view
 * clears it, and only one view is marked selected at a time. Setup grants the fine location
 * permission and the class fixes the screen size through a qualifier.
 */
package com.obdator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obdator.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.TreeSet;

import app.billing.Product;
import backend.BackendStandIn;
import events.PurchaseDeferEvent;
import testing.AppTestRunner;
import testing.Host;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SelectPlanActivityTest {
    final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();
    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
        Host.bindableService();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Returns the resource id the background drawable was created from, so selection state
     * compares against R.drawable constants.
     */
    static int background(final View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    static String text(final View root, final int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list card whose title is the given one. */
    static View card(final RecyclerView list, final String title) {
        // Searches only children attached to the RecyclerView now; throws AssertionError when no
        // card has that title.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.planDuration).equals(title)) return list.getChildAt(i);
        }
        throw new AssertionError("no card " + title);
    }

    /**
     * Fails unless the next started activity is of the given type.
     */
    Intent next(final Class<?> type) {
        final Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    SelectPlanActivity openPlans(final Intent intent) {
        final SelectPlanActivity plans = Robolectric.buildActivity(SelectPlanActivity.class, intent).setup().get();
        // Running pending work fills the plan list before the test reads it.
        Host.idle();
        return plans;
    }

    @Test
    public void expiredPlanDialogOpensThePlanListWhoseCardsToggleAndBackHidesProgress() throws Exception {
        // The catalog is edited in place before any client request reads it.
        backend.catalog.getJSONObject(0).put("device", "dev-ios");  // the weekly plan is not offered on Android
        host.register();
        final ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        Host.idle();
        connect.showServiceUnreachable();
        final DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, next(DialogActivity.class)).setup().get();
        // OK on the unreachable dialog opens the plan list and turns on the connect screen's
        // progress bar.
        dialog.findViewById(R.id.singleDialogOK).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, connect.connectProgressBar.getVisibility());

        final SelectPlanActivity plans = openPlans(next(SelectPlanActivity.class));
        assertEquals("Select your Plan", text(plans.getWindow().getDecorView(), R.id.planListTitle));
        final RecyclerView list = plans.findViewById(R.id.planList);
        final TreeSet<String> titles = new TreeSet<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(text(list.getChildAt(i), R.id.planDuration));
        // TreeSet sorts, so child order does not matter: "1 Month" comes before "12 Months"
        // because a space sorts before '2'.
        assertEquals("[1 Month, 12 Months]", titles.toString());
        final View month = plans.findViewById(R.id.spot2), year = plans.findViewById(R.id.spot1);
        assertEquals("1 Month Pass", text(month, R.id.spotDuration));
        // Built with the same format call, so the decimal separator follows the default locale.
        assertEquals("$ " + String.format("%.2f", 8.99), text(month, R.id.spotPrice));
        assertEquals("1 Year Pass", text(year, R.id.spotDuration));

        final View monthly = card(list, "1 Month");
        monthly.performClick();
        assertEquals("net.obdator.basic.month.1.a", plans.selectedPlan.sku);
        assertEquals(R.drawable.plan_selected, background(monthly));
        month.performClick();
        assertEquals("net.obdator.basic.spot.month", plans.selectedPlan.sku);
        assertEquals(R.drawable.spot_selected, background(month));
        // Choosing a spot unmarks the card with plan_inactive rather than the plain plan drawable.
        assertEquals(R.drawable.plan_inactive, background(monthly));
        year.performClick();
        assertEquals("net.obdator.basic.spot.year", plans.selectedPlan.sku);
        assertEquals(R.drawable.spot_selected, background(year));
        // Choosing another spot returns the previous one to the plain spot drawable.
        assertEquals(R.drawable.spot, background(month));
        year.performClick();
        // A second tap on the selected spot clears the choice.
        assertNull(plans.selectedPlan);
        assertEquals(R.drawable.spot, background(year));
        monthly.performClick();
        monthly.performClick();
        // Two taps on a card select then clear it, and the card returns to the plain plan
        // drawable.
        assertNull(plans.selectedPlan);
        assertEquals(R.drawable.plan, background(monthly));

        plans.onBackPressed();
        // Back posts PurchaseDeferEvent carrying this activity, which hides the connect screen's
        // progress bar, and finishes.
        assertSame(plans, host.await(PurchaseDeferEvent.class).activity);
        assertEquals(View.GONE, connect.connectProgressBar.getVisibility());
        assertTrue(plans.isFinishing());
    }

    @Test
    public void continueWantsAChoiceThenOpensBillingWithThePlan() throws Exception {
        host.register();
        final SelectPlanActivity plans = openPlans(new Intent(app, SelectPlanActivity.class));
        final View cont = plans.findViewById(R.id.planContinue);
        cont.performClick();
        // Continue with nothing chosen only opens a dialog titled Ooops...
        assertEquals("Ooops...", next(DialogActivity.class).getStringExtra("title"));

        // The weekly card is listed here because this test leaves the catalog unchanged.
        card((RecyclerView) plans.findViewById(R.id.planList), "1 Week").performClick();
        cont.performClick();
        final Intent intent = next(BillingActivity.class);
        final Product week = plans.selectedPlan;
        assertEquals("net.obdator.basic.month.1w.a", intent.getStringExtra("sku"));
        final BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
        assertEquals(week.sku, billing.sku);
        // BillingActivity reads the sku from the intent and shows a description built for the
        // weekly plan.
        assertEquals("week", billing.basis);
        final String shown = text(billing.getWindow().getDecorView(), R.id.skuDescription);
        assertTrue(shown, shown.contains("Plan length: 1 Week. Weekly plan"));
        assertTrue(shown, shown.contains("Up to 2 devices."));
        // This plan's description has no free-days line.
        assertFalse(shown, shown.contains("First 5-days free."));
    }
}
