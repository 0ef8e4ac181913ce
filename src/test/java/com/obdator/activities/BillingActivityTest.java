/*
 * Opens the purchase confirmation screen with the extras a plan list would pass, types a referral
 * code and taps BUY. A completed purchase appears as a NewPurchaseEvent collected by Host,
 * carrying the screen, the sku and a details object. A refused code opens a dialog instead, keeps
 * the screen open and posts no purchase event. The test runs three buys in order on one Host and
 * BackendStandIn.
 */
package com.obdator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.obdator.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStandIn;
import events.NewPurchaseEvent;
import testing.AppTestRunner;
import testing.Host;

@RunWith(AppTestRunner.class)
public class BillingActivityTest {
    static final String MONTH = "net.obdator.basic.month.1.a";
    /**
     * YEAR is the product a monthly purchase turns into when the YEARDEAL code is applied.
     */
    static final String YEAR = "net.obdator.basic.month.12.a";

    final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();
    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
        host.register();
    }

    /** The confirmation screen as the plan list opens it, with the code typed in and BUY tapped. */
    BillingActivity buy(final String sku, final String code) {
        final Intent intent = new Intent(app, BillingActivity.class).putExtra("sku", sku).putExtra("model", "MODEL_A")
            .putExtra("title", "1 Month").putExtra("detail", "Monthly plan").putExtra("basis", "month");
        final BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
        ((EditText) billing.findViewById(R.id.referralCode)).setText(code);
        billing.findViewById(R.id.purchaseButton).performClick();
        // Runs pending work after the tap, so the purchase event or the refusal dialog is in place
        // before the caller checks.
        Host.idle();
        return billing;
    }

    /** The purchase the screen posted: its sku and referral code. */
    String bought(final BillingActivity billing) throws Exception {
        final NewPurchaseEvent e = host.await(NewPurchaseEvent.class);
        assertSame(billing, e.activity);
        assertEquals("MODEL_A", e.details.getString("model"));
        assertTrue(billing.isFinishing());
        // An absent code would append the word null. The empty-code case expects MONTH followed by
        // one space, so there the details carry an empty rcode.
        return e.sku + " " + e.details.optString("rcode", null);
    }

    void refused(final BillingActivity billing) {
        final Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Invalid Redemption Code", dialog.getStringExtra("subtitle"));
        assertFalse(billing.isFinishing());
        // A refusal posts no NewPurchaseEvent, so none may be among the events Host holds.
        for (Object e : host.events) assertFalse(e instanceof NewPurchaseEvent);
    }

    @Test
    public void referralCodeIsCheckedBeforeThePurchase() throws Exception {
        BillingActivity billing = buy(MONTH, "");
        assertEquals(MONTH + " ", bought(billing));
        refused(buy(MONTH, "NOSUCHCODE"));
        billing = buy(MONTH, "YEARDEAL");
        // YEARDEAL is accepted: the monthly buy goes out as the yearly product, and the code is
        // passed on in the details.
        assertEquals(YEAR + " YEARDEAL", bought(billing));
    }
}
