/*
 * Calls GooglePlayBillingModel's Play callbacks directly and checks what they post on the app's
 * event bus, as recorded by Host. onPurchasesUpdated turns a failing response code into one
 * PurchaseFailedEvent. That event carries the code, a fixed message for the code, the result's
 * debug message as reason, and the first purchase. An OK result posts a PurchaseOkEvent with the
 * purchase and the model's lastExtras. The second test checks that subscribe and purchase return
 * false for skus that have no cached details.
 */
package com.obdator.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.List;

import backend.BackendStandIn;
import events.LoginRequestEvent;
import events.PurchaseFailedEvent;
import events.PurchaseOkEvent;
import testing.AppTestRunner;
import testing.Host;

@RunWith(AppTestRunner.class)
public class GooglePlayBillingModelTest {
    final Host host = new Host();
    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
    }

    static BillingResult result(final int code) {
        // The debug text "debug" plus the code lets the test tell that a failure's reason comes
        // from this very result.
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("debug " + code).build();
    }

    /** The one failure the last call posted. */
    PurchaseFailedEvent failure() {
        // Fails if more than one failure was posted since the last clear, and returns null if none
        // was. It then clears the events so the next call's check starts empty.
        PurchaseFailedEvent found = null;
        for (Object e : host.events) {
            if (e instanceof PurchaseFailedEvent) {
                assertEquals(null, found);
                found = (PurchaseFailedEvent) e;
            }
        }
        host.events.clear();
        return found;
    }

    @Test
    public void purchaseUpdatesPostThePurchasesOrAFailureWithTheCodesMessage() throws Exception {
        final GooglePlayBillingModel play = GooglePlayBillingModel.instance;
        final List<Purchase> bought = Arrays.asList(new Purchase(new JSONObject()
            .put("productId", "net.obdator.basic.month.1.a").put("purchaseToken", "play-token-1").toString(), ""));
        final Object[][] failures = {
            {BillingResponseCode.USER_CANCELED, "Subscription purchase cancelled."},
            {BillingResponseCode.BILLING_UNAVAILABLE, "The Google Play billing service is not available. Please try again later! I am sure that they are working on it!"},
            {BillingResponseCode.ERROR, "Something is not right."},
            {BillingResponseCode.ITEM_ALREADY_OWNED, "The requested item is already purchased and not consumed."},
        };
        // Drops events posted before this test's calls.
        host.events.clear();
        for (Object[] f : failures) {
            play.onPurchasesUpdated(result((Integer) f[0]), bought);
            final PurchaseFailedEvent e = failure();
            assertEquals(f[0], e.code);
            assertEquals(f[1], e.message);
            assertEquals("debug " + f[0], e.reason);
            assertSame(bought.get(0), e.purchase);
        }
        // A cancellation with a null purchase list posts no failure at all.
        play.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        assertEquals(null, failure());

        // lastExtras stands for what a purchase was started with; the OK event must hand over that
        // same object.
        play.lastExtras = new JSONObject().put("model", "MODEL_A");
        play.onPurchasesUpdated(result(BillingResponseCode.OK), bought);
        final PurchaseOkEvent ok = host.await(PurchaseOkEvent.class);
        assertSame(bought.get(0), ok.purchase);
        assertSame(play.lastExtras, ok.response);

        // the app takes an owned item as a purchase to consume, and logs in again
        host.await(LoginRequestEvent.class);
    }

    @Test
    public void playFlowDoesNotStartForAnSkuWithoutDetails() throws Exception {
        final GooglePlayBillingModel play = GooglePlayBillingModel.instance;
        // Marking billing ready leaves the missing sku details as the only reason for the false
        // results.
        play.billingReady = true;
        assertFalse(play.subscribe(null, "net.obdator.basic.month.1.a", new JSONObject()));
        assertFalse(play.purchase(null, "net.obdator.basic.spot.month", new JSONObject()));
    }
}
