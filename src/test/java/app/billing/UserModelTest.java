/*
 * Tests UserModel against the application's shared instance. The first test sets credentials,
 * entitlement and login fields by hand and checks each rule of isEntitled, isEntitlementExpired
 * and LoginSession.isValid. The second logs in through the test Host, starts the tunnel so the
 * model is saved, wipes static state, and checks that a new UserModel built from stored
 * preferences has the same account, entitlement, login, devices and log.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evvinia.vpn.service.BaduVPNService;
import com.obdator.app.VPNApplicationImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import app.events.StartedEvent;
import app.prefs.VpnPref;
import testing.AppTestRunner;
import testing.Host;
import testing.Statics;

@RunWith(AppTestRunner.class)
public class UserModelTest {
    @Test
    public void licenceChecksReadTheStoredState() {
        // Starts with no entitlement, so it is neither entitled nor unexpired.
        final UserModel user = VPNApplicationImpl.vpnState;
        final long now = LoginSession.nowEpochSeconds();
        assertFalse(user.isEntitled());
        assertTrue(user.isEntitlementExpired());

        // a plan needs both the account's credentials with a device handle and a purchase token
        user.entitlement = new Entitlement();
        user.entitlement.sku = Host.PLAN;
        user.entitlement.expiry = now + 3600;
        user.credentials.account = Host.USER;
        user.credentials.password = Host.PASSWORD;
        user.credentials.hostId = 7;
        // Credentials with a host id and a plan are not enough without a purchase token.
        assertFalse(user.isEntitled());
        user.entitlement.purchaseToken = "token";
        assertTrue(user.isEntitled());
        assertFalse(user.isEntitlementExpired());
        // A host id of 0 counts as having no device handle.
        user.credentials.hostId = 0;
        assertFalse(user.isEntitled());
        user.credentials.hostId = 7;

        // a past expiry keeps the entitlement but marks it expired
        user.entitlement.expiry = now - 1;
        assertTrue(user.isEntitled());
        assertTrue(user.isEntitlementExpired());

        // a session is valid while logged in, not forced out and before its end
        final LoginSession login = user.getLogin();
        login.unusable = false;
        login.loggedIn = true;
        login.expiryUtc = now + 60;
        assertTrue(login.isValid());
        login.expiryUtc = now - 1;
        assertFalse(login.isValid());
        login.expiryUtc = now + 60;
        login.forcedExpired = true;
        assertFalse(login.isValid());
        // resetLogin invalidates the same LoginSession object the test still holds.
        user.resetLogin();
        assertFalse(login.isValid());
    }

    @Test
    public void aConnectSavesTheAccountStateForARestart() throws Exception {
        final Host host = new Host();
        // Logs in against the test backend with a paid plan.
        host.paidLogin(Host.backend());
        final UserModel before = VPNApplicationImpl.vpnState;
        before.append("a log line");
        // a connect saves the model
        ShadowVpnService.setPrepareResult(null);
        BaduVPNService.stateModel.startTunnel("");
        // StartedEvent is posted at the end of startTunnel whatever the outcome, so waiting for it
        // means the connect has run.
        host.await(StartedEvent.class);

        // Static state is wiped and the preferences reopened, so the new model can only get its
        // values from what was stored.
        Statics.reset();
        VpnPref.init(RuntimeEnvironment.getApplication());
        final UserModel after = new UserModel(RuntimeEnvironment.getApplication());
        assertEquals(Host.USER, after.credentials.account);
        assertEquals(Host.PASSWORD, after.credentials.password);
        assertEquals(before.credentials.hostId, after.credentials.hostId);
        assertTrue(after.isEntitled());
        assertEquals(before.entitlement.purchaseToken, after.entitlement.purchaseToken);
        assertEquals(before.entitlement.expiry, after.entitlement.expiry);
        assertEquals(Host.PLAN, after.currentProduct().sku);
        // The stored catalog also comes back, with products other than the current plan.
        assertNotNull(after.catalog.findBySku("net.obdator.basic.test.30m"));
        assertTrue(after.getLogin().isValid());
        assertEquals(before.login.expiryUtc, after.login.expiryUtc);
        assertEquals(before.login.endDate, after.login.endDate);
        assertEquals(before.devices.entries.keySet(), after.devices.entries.keySet());
        // The appended line is the last entry of the restored log.
        assertEquals("a log line", after.log.getString(after.log.length() - 1));
    }
}
