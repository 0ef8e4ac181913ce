/*
 * Drives the account screen as a logged-in user reaches it from Settings, with a BackendStandIn
 * account on a weekly plan and a second device. setUp logs in through the event bus and drains the
 * screens the login opened. It then opens Settings, taps the account button and builds the account
 * screen from the intent that tap started. The tests read the plan and device views, remove a
 * device, clear the credentials and open the plan summary. Each checks the views, the backend
 * records and the static VPNApplicationImpl.vpnState.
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
import android.view.View;
import android.widget.TextView;

import com.obdator.app.R;
import com.obdator.app.VPNApplicationImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import app.billing.UserModel;
import app.vpn2.VpnSetting;
import backend.BackendStandIn;
import events.DeviceRemovedEvent;
import events.LoginRequestEvent;
import events.LoginResultEvent;
import testing.AppTestRunner;
import testing.Host;

/** The account screen, opened from Settings on an account with a weekly plan and another phone attached. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AccountDetailActivityTest {
    /**
     * Product id the account is marked paid for; the plan summary is expected to report it back as
     * its sku.
     */
    static final String WEEK = "net.obdator.basic.month.1w.a";
    static final String OTHER = "other-phone";

    final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();
    BackendStandIn backend;
    SettingsActivity settings;
    AccountDetailActivity account;

    @Before
    public void setUp() throws Exception {
        // Account data is added to the backend before the login, so the login result carries the
        // plan and both devices.
        backend = Host.backend();
        host.register();
        backend.addDevice(Host.USER, OTHER);
        // Paid until one week from now in epoch seconds, so the entitlement stays valid while the
        // tests run.
        backend.markPaid(Host.USER, WEEK, System.currentTimeMillis() / 1000 + 7 * 24 * 3600);
        VPNApplicationImpl.eventBus.post(new LoginRequestEvent(Host.USER, Host.PASSWORD));
        // Blocks until the login result arrives, so vpnState holds the account and device list
        // before any screen is built.
        host.await(LoginResultEvent.class);
        // Empties the queue of started screens, so next() later sees only the screens the tests
        // open.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }

        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.accountInfoButton.performClick();
        // The account screen is built from the intent that the Settings button started, so it gets
        // whatever extras Settings passes.
        account = Robolectric.buildActivity(AccountDetailActivity.class, next(AccountDetailActivity.class)).setup().get();
        Host.idle();
    }

    /** The next screen opened, which must be of the given class. */
    Intent next(final Class<? extends Activity> screen) {
        // Pops the oldest started intent; if nothing was started it is null and the class check
        // throws.
        final Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    String text(final Activity a, final int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The card of the device in the account screen's list. */
    View card(final String uuid) {
        // Finds the card by the adapter's key array rather than by a fixed row; indexOf gives -1
        // for a uuid that is not listed.
        final int position = Arrays.asList(((DeviceListAdapter) account.deviceList.getAdapter()).m_DeviceKeys).indexOf(uuid);
        return account.deviceList.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void showsTheAccountItsPlanAndItsDevices() {
        assertEquals(Host.USER, account.userLoginIdView.getText().toString());
        assertEquals("1 Week", text(account, R.id.currentPlanDuration));
        assertEquals("$ 1.99/week", text(account, R.id.currentPlanPrice));
        assertEquals("Weekly plan", text(account, R.id.currentPlanDescription));
        assertEquals("Weekly plans have a 2 device limit.", account.deviceLimitView.getText().toString());
        // Two devices: this phone, whose DEVUUID the clearing test later finds in the backend, and
        // OTHER added in setUp.
        assertEquals(2, account.deviceList.getAdapter().getItemCount());
        assertEquals("Other Phone", ((TextView) card(OTHER).findViewById(R.id.deviceModel)).getText().toString());
        assertEquals("Other", ((TextView) card(OTHER).findViewById(R.id.deviceManufacturer)).getText().toString());
    }

    @Test
    public void removingAnotherDeviceDropsItAndClosesAccountAndSettings() throws Exception {
        // Tapping this phone's own card refuses with a dialog and leaves the deactivate button
        // disabled; another device's card enables it.
        card(VpnSetting.DEVUUID.get()).performClick();
        assertEquals("You cannot detach THIS device from the subscription.", next(DialogActivity.class).getStringExtra("message"));
        assertFalse(account.deactivateButton.isEnabled());

        card(OTHER).performClick();
        assertTrue(account.deactivateButton.isEnabled());
        account.deactivateButton.performClick();
        // Waits for the removal round trip; success is required before the backend and local state
        // are checked.
        assertTrue(host.await(DeviceRemovedEvent.class).success);

        assertFalse(backend.accounts.get(Host.USER).devices.containsKey(OTHER));
        // One device is left locally and the entitlement still holds. Both the account screen and
        // Settings are finishing, so the user goes back past Settings.
        assertEquals(1, VPNApplicationImpl.vpnState.devices.entries.size());
        assertTrue(VPNApplicationImpl.vpnState.isEntitled());
        assertTrue(account.isFinishing());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void clearingCredentialsDropsThisDeviceAndWipesTheLogin() throws Exception {
        // Clearing asks for confirmation through a DialogActivity; its confirm button sends the
        // removal of this device.
        account.clearSubscriptionView.performClick();
        Robolectric.buildActivity(DialogActivity.class, next(DialogActivity.class)).setup().get()
            .findViewById(R.id.dualDialogConfirm).performClick();
        assertTrue(host.await(DeviceRemovedEvent.class).success);

        assertFalse(backend.accounts.get(Host.USER).devices.containsKey(VpnSetting.DEVUUID.get()));
        final UserModel user = VPNApplicationImpl.vpnState;
        // Along with the device, the stored account and password are nulled. The credentials,
        // entitlement and login then all read as invalid.
        assertNull(user.credentials.account);
        assertNull(user.credentials.password);
        assertFalse(user.hasValidCredentials());
        assertFalse(user.getEntitlement().isValid());
        assertFalse(user.getLogin().loggedIn);
        assertTrue(account.isFinishing());
    }

    @Test
    public void currentPlanCardOpensThePlanSummary() {
        account.currentPlanHolder.performClick();
        final PlanSummaryActivity plan = Robolectric.buildActivity(PlanSummaryActivity.class, next(PlanSummaryActivity.class)).setup().get();

        assertEquals(WEEK, plan.sku);
        final String summary = text(plan, R.id.skuDescription);
        assertTrue(summary, summary.contains("Plan length: 1 Week, Weekly plan"));
        assertTrue(summary, summary.contains("3. Up to 2 devices."));
        // The summary is checked for the end date exactly as vpnState holds it, so the test does
        // not fix a date format.
        assertTrue(summary, summary.contains(VPNApplicationImpl.vpnState.getLogin().endDate));
        // The referral code field is disabled when the plan summary is opened for the current
        // plan.
        assertFalse(plan.referralCodeView.isEnabled());

        // Without a current product the card opens nothing, and the screen stays up.
        VPNApplicationImpl.vpnState.getEntitlement().purchaseToken = null;
        account.currentPlanHolder.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(account.isFinishing());
    }
}
