/*
 * Exercises the app's purchase path, starting from the billing screen or from posted
 * PurchaseOkEvents and running through the back-end and back. Failures must reset the entitlement
 * and show a "Billing Unavailable" dialog over ConnectActivity. A purchase the back-end accepts
 * must be stored and followed by a new login. setUp starts the back-end through Host.backend(),
 * makes the VPN service bindable and grants location before each test opens the connect screen.
 * The helpers read started screens from the application shadow and skip past any screens until the
 * dialog with the wanted subtitle.
 */
package com.obdator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.obdator.activities.BillingActivity;
import com.obdator.activities.ConnectActivity;
import com.obdator.activities.DialogActivity;
import com.obdator.model.GooglePlayBillingModel;
import com.obdator.model.MockGooglePlayBillingModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.billing.Entitlement;
import app.billing.UserModel;
import app.prefs.VpnPref;
import backend.BackendStandIn;
import events.DeviceRemovedEvent;
import events.LoginResultEvent;
import events.LogoutRequestEvent;
import events.PurchaseCompletedEvent;
import events.PurchaseFailedEvent;
import events.PurchaseOkEvent;
import events.SubscribeFailedEvent;
import testing.AppTestRunner;
import testing.Host;

@RunWith(AppTestRunner.class)
public class PurchaseHandlersTest {
    static final String MONTH = "net.obdator.basic.month.1.a";
    /**
     * The message expected in the dialog when a purchase cannot reach the Play Store.
     */
    static final String PLAY_UNREACHABLE =
        "Make sure you have connectivity, and make sure you are logged in to the Google Play Store.";

    final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();
    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
        Host.bindableService();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    ConnectActivity connect() {
        final ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // Idling runs what the screen queued while starting, before a test reads its views.
        Host.idle();
        return connect;
    }

    /** A Play purchase of the sku, as the store hands it over. */
    static Purchase purchase(final String sku, final String token) throws Exception {
        // A purchase state of 1 with acknowledged false describes a purchase Play has completed
        // but the app has not yet acknowledged.
        final JSONObject json = new JSONObject().put("orderId", "GPA.0001").put("purchaseToken", token)
            .put("purchaseState", 1).put("acknowledged", false);
        // A null sku leaves productId out of the JSON, which is how the no-sku case below is
        // built.
        if (sku != null) json.put("productId", sku);
        return new Purchase(json.toString(), "signature");
    }

    /** The next dialog opened with the subtitle, past the screens opened before it. */
    Intent dialogShown(final String subtitle) {
        Intent next;
        // The empty body is intended, because the loop condition does the work. It drains started
        // intents until one carries the subtitle; if the queue empties first, next is null and the
        // class check throws.
        while ((next = shadowOf(app).getNextStartedActivity()) != null
            && !subtitle.equals(next.getStringExtra("subtitle"))) {
        }
        assertEquals(DialogActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The connect screen's notice for a failed purchase, with its progress hidden. */
    void billingUnavailableShown(final ConnectActivity connect, final String message) {
        assertEquals(message, dialogShown("Billing Unavailable").getStringExtra("message"));
        // Hidden progress shows the screen left its busy state after the failure.
        assertEquals(View.GONE, connect.connectProgressBar.getVisibility());
    }

    @Test
    public void buyingWithoutPlayStoreFailsAndResetsTheEntitlementAndAnUnknownSkuDropsTheDevice() throws Exception {
        // Adds the referral code OLDDEAL to the second catalog entry, mapped to the 24-month sku
        // that is entered later through the referralCode field.
        backend.catalog.getJSONObject(1).getJSONArray("rcodes").put("OLDDEAL:net.obdator.basic.month.24.a");
        host.paidLogin(backend);
        // The paid login's token is kept to show that the failed purchase leaves paymentToken
        // unchanged.
        final String paidToken = VPNApplicationImpl.vpnState.entitlement.purchaseToken;
        final ConnectActivity connect = connect();
        final Intent intent = new Intent(app, BillingActivity.class).putExtra("sku", MONTH).putExtra("model", "MODEL_A");

        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
        billing.findViewById(R.id.purchaseButton).performClick();
        PurchaseFailedEvent failed = host.await(PurchaseFailedEvent.class);
        // Code 4 on the plain sku: the Play model here is not ready, so the purchase fails without
        // a Play flow.
        assertEquals(MONTH + " 4", failed.sku + " " + failed.code);
        assertFalse(GooglePlayBillingModel.instance.billingReady);
        final UserModel user = VPNApplicationImpl.vpnState;
        // The failure takes the entitlement away, while paymentToken still holds the paid token.
        assertFalse(user.isEntitled());
        assertEquals(paidToken, user.paymentToken);
        billingUnavailableShown(connect, PLAY_UNREACHABLE);
        // No store installed the app here: the sideload warning shows too
        dialogShown("Sideload Detected");

        billing = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
        ((EditText) billing.findViewById(R.id.referralCode)).setText("OLDDEAL");
        // With the referral code the purchase asks for the 24-month sku. That sku fails too, and
        // the app then logs the user out and removes the device, which leaves the account with no
        // devices and the user with no valid credentials.
        billing.findViewById(R.id.purchaseButton).performClick();
        failed = host.await(PurchaseFailedEvent.class);
        assertEquals("net.obdator.basic.month.24.a 4", failed.sku + " " + failed.code);
        assertEquals(Host.USER, host.await(LogoutRequestEvent.class).accountId);
        assertTrue(host.await(DeviceRemovedEvent.class).success);
        assertTrue(backend.accounts.get(Host.USER).devices.isEmpty());
        assertFalse(user.hasValidCredentials());
        billingUnavailableShown(connect, PLAY_UNREACHABLE);
    }

    @Test
    public void playPurchaseIsRegisteredWithTheBackendThenAcknowledgedAndLoggedInAgain() throws Exception {
        // The mock model lets the acknowledgement after registration go through; the next test
        // shows the real model failing it with SERVICE_DISCONNECTED.
        VPNApplicationImpl.BillingStore.googlePlayBillingModel = MockGooglePlayBillingModel.getInstance(app);
        host.register();
        final ConnectActivity connect = connect();
        final JSONObject response = new JSONObject().put("model", "MODEL_A");

        // The account has no paid plan on the back-end yet, so the purchase is refused with code 2
        // and the verify message.
        VPNApplicationImpl.eventBus.post(new PurchaseOkEvent(purchase(MONTH, "play-token-1"), response));
        final PurchaseFailedEvent refused = host.await(PurchaseFailedEvent.class);
        assertEquals(2, refused.code);
        assertEquals("The purchase could not be verified.", refused.message);
        assertFalse(VPNApplicationImpl.vpnState.isEntitled());
        billingUnavailableShown(connect, refused.message);

        // The back-end now holds the account as paid on the weekly sku. Even so, the completed
        // event, the account and the stored entitlement must carry MONTH and the Play token, so
        // what is registered is what Play sold.
        backend.markPaid(Host.USER, "net.obdator.basic.month.1w.a", System.currentTimeMillis() / 1000 + 7 * 24 * 3600);
        VPNApplicationImpl.eventBus.post(new PurchaseOkEvent(purchase(MONTH, "play-token-1"), response));
        assertEquals(MONTH, host.await(PurchaseCompletedEvent.class).sku);
        final BackendStandIn.Account held = backend.accounts.get(Host.USER);
        assertEquals(MONTH + " play-token-1 GPA.0001", held.sku + " " + held.token + " " + held.orderId);
        // The persisted entitlement is read back from the JSON in VpnPref.USER under "ent".
        final Entitlement stored = Entitlement.fromJson(new JSONObject(VpnPref.USER.getValue(null)).getJSONObject("ent"));
        assertEquals(MONTH + " play-token-1", stored.sku + " " + stored.purchaseToken);
        // Registration is followed by a login, which must succeed and leave vpnState entitled to
        // MONTH.
        assertTrue(host.await(LoginResultEvent.class).success);
        assertTrue(VPNApplicationImpl.vpnState.isEntitled());
        assertEquals(MONTH, VPNApplicationImpl.vpnState.entitlement.sku);
    }

    @Test
    public void registrationFailuresResetTheEntitlement() throws Exception {
        host.register();
        final UserModel user = VPNApplicationImpl.vpnState;
        final JSONObject response = new JSONObject().put("model", "MODEL_A");

        // a purchase naming no sku is not sent
        VPNApplicationImpl.eventBus.post(new PurchaseOkEvent(purchase(null, "play-token-1"), response));
        PurchaseFailedEvent failed = host.await(PurchaseFailedEvent.class);
        assertEquals(4, failed.code);
        assertEquals("Invalid Purchase", failed.reason);

        // accepted, but Play cannot take the acknowledgement
        backend.markPaid(Host.USER, MONTH, System.currentTimeMillis() / 1000 + 7 * 24 * 3600);
        VPNApplicationImpl.eventBus.post(new PurchaseOkEvent(purchase(MONTH, "play-token-1"), response));
        failed = host.await(PurchaseFailedEvent.class);
        assertEquals("Failed to Ack purchase", failed.message);
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, failed.code);
        assertTrue(user.isEntitled());
        // host.events holds every event since the Host was built, minus those await has taken.
        for (Object e : host.events) assertFalse(e instanceof PurchaseCompletedEvent);

        // the back-end cannot be reached
        backend.stop();
        VPNApplicationImpl.eventBus.post(new PurchaseOkEvent(purchase(MONTH, "play-token-2"), response));
        host.await(SubscribeFailedEvent.class);
        assertFalse(user.isEntitled());
        assertEquals("play-token-1", user.paymentToken);
    }

    @Test
    public void skuDetailsAreAskedForTheCatalogsSkusAndTheScreenGoesOnWithoutThem() throws Exception {
        final GooglePlayBillingModel play = VPNApplicationImpl.BillingStore.googlePlayBillingModel;
        final List<String> asked = new CopyOnWriteArrayList<>();
        // Records each updateSkuDetails call as "type [skus] found", in call order; the list copes
        // with calls arriving from another thread while the test reads it.
        final GooglePlayBillingModel recorder = new GooglePlayBillingModel() {
            @Override
            public boolean updateSkuDetails(final List<String> skus, final String type) {
                final String call = type + " " + skus;
                final boolean found = super.updateSkuDetails(skus, type);
                asked.add(call + " " + found);
                return found;
            }
        };
        // Reuses the existing model's billing client so the recorder talks to the same client.
        recorder.billingClient = play.billingClient;
        VPNApplicationImpl.BillingStore.googlePlayBillingModel = recorder;

        host.register();
        // Waits up to 30 seconds, 3000 steps of 10 ms, for the two lookups that registration's
        // catalog load starts; opening the connect screen then asks twice more, giving four.
        for (int i = 0; i < 3000 && asked.size() < 2; i++) Thread.sleep(10);
        final ConnectActivity connect = connect();
        assertEquals(4, asked.size());
        // The in-app skus are looked up but not found.
        final String spots = "inapp [net.obdator.basic.spot.month, net.obdator.basic.spot.year] false";
        // Each pair is one subs request naming the catalog's three subscription skus, followed by
        // the in-app request.
        for (int i = 0; i < 4; i += 2) {
            for (String sku : Arrays.asList(MONTH, "net.obdator.basic.month.1w.a", "net.obdator.basic.month.12.a")) {
                assertTrue(asked.get(i), asked.get(i).startsWith("subs [") && asked.get(i).contains(sku));
            }
            assertEquals(spots, asked.get(i + 1));
        }
        // With no details found, billing stays not ready and the cache stays empty, yet the screen
        // still shows its idle state with Connect enabled.
        assertFalse(recorder.billingReady);
        assertTrue(GooglePlayBillingModel.skuDetailsCache.isEmpty());
        assertEquals("Disconnected...", connect.statusHeading.getText().toString());
        assertTrue(connect.connectButton.isEnabled());
    }
}
