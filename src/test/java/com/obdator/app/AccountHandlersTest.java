/*
 * Checks the expiries the app's login handler puts on vpnState from what the back-end grants. The
 * entitlement keeps the back-end's expiry, while the login session is cut to three hours from now.
 * A test-plan sku shortens both to its own 30-minute period. Host.paidLogin registers, marks the
 * account paid and logs in before the first checks.
 */
package com.obdator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.billing.LoginSession;
import app.billing.UserModel;
import backend.BackendStandIn;
import events.LoginRequestEvent;
import events.LoginResultEvent;
import testing.AppTestRunner;
import testing.Host;

/** The rules VPNApplicationImpl's login handler applies to what the back-end grants. */
@RunWith(AppTestRunner.class)
public class AccountHandlersTest {
    final Host host = new Host();
    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
    }

    @Test
    public void loginCapsTheSessionAtThreeHoursAndATestPlanAtItsPeriod() throws Exception {
        host.paidLogin(backend);
        final UserModel user = VPNApplicationImpl.vpnState;
        final long month = backend.accounts.get(Host.USER).expiry;
        long now = LoginSession.nowEpochSeconds();
        assertEquals(month, user.getEntitlement().expiry);
        // The 60-second delta covers the time between the login and reading the clock here.
        assertEquals(now + 3 * 3600, user.getLogin().expiryUtc, 60);
        assertTrue(user.getLogin().isValid());

        // a 30-minute test plan: its entitlement and the session end 30 minutes on, whatever the back-end says
        backend.markPaid(Host.USER, "net.obdator.basic.test.30m", month);
        // Posted with no credentials, the request logs in again. The checks then read the same
        // UserModel taken before, after the result has been awaited.
        VPNApplicationImpl.eventBus.post(new LoginRequestEvent());
        host.await(LoginResultEvent.class);
        now = LoginSession.nowEpochSeconds();
        assertTrue(user.currentProduct().test);
        assertEquals(now + 30 * 60, user.getEntitlement().expiry, 60);
        // The session expiry equals the entitlement's exactly, so the 30-minute period replaces
        // the three-hour cap.
        assertEquals(user.getEntitlement().expiry, user.getLogin().expiryUtc);
    }
}
