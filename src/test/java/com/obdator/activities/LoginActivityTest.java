/*
 * Tests LoginActivity, the form that registers a new account or logs into an existing one, against
 * the backend object that Host supplies. Each test fills the fields, taps submit, waits through
 * host.await for the event the request produces, then checks VPNApplicationImpl.vpnState, the
 * backend's accounts and the activities started. The dialog helpers read started intents in order,
 * so an intent left in the queue would shift every later check, and login() drains the queue
 * first. Without a registered account the form opens in register mode; after host.register() it
 * opens in login mode with the email already filled in.
 */
package com.obdator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.obdator.app.R;
import com.obdator.app.VPNApplicationImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.billing.UserModel;
import backend.BackendStandIn;
import events.AlreadyRegisteredEvent;
import events.ApiUnreachableEvent;
import events.FailedApiEvent;
import events.LoginFailedEvent;
import events.RemoveDeviceEvent;
import events.SubscriptionExpiredEvent;
import events.SubscriptionRequiredEvent;
import events.ViewResetEvent;
import events.LoginResultEvent;
import events.RegisterRequestEvent;
import events.RegisterResultEvent;
import region.RegionStore;
import testing.AppTestRunner;
import testing.Host;

@RunWith(AppTestRunner.class)
public class LoginActivityTest {
    BackendStandIn backend;
    Host host;
    Application app;

    @Before
    public void setUp() throws Exception {
        backend = Host.backend();
        host = new Host();
        app = RuntimeEnvironment.getApplication();
    }

    LoginActivity form() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * All four fields are set on every call, so each attempt replaces every value of the previous
     * one.
     */
    void fill(final LoginActivity form, final String name, final String email, final String password, final String confirm) {
        form.nameField.setText(name);
        form.emailField.setText(email);
        form.passwordField.setText(password);
        form.confirmPasswordField.setText(confirm);
    }

    /** The dialog the next started activity shows, or null when none was started. */
    Intent nextDialog() {
        // Null means nothing was started; a started activity other than DialogActivity fails the
        // test.
        final Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) return null;
        assertEquals(DialogActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void registerCreatesTheAccountAndStoresItsCredentialsAndCatalog() throws Exception {
        final LoginActivity form = form();
        assertFalse(form.isLoginMode());
        fill(form, "User", Host.USER, Host.PASSWORD, Host.PASSWORD);
        form.submitButton.performClick();
        // Blocks until the register result arrives, after which the backend account and the stored
        // credentials and catalog can be checked.
        host.await(RegisterResultEvent.class);

        assertTrue(backend.accounts.containsKey(Host.USER));
        final UserModel user = VPNApplicationImpl.vpnState;
        assertEquals(Host.USER, user.credentials.account);
        assertEquals(Host.PASSWORD, user.credentials.password);
        assertTrue(user.hasValidCredentials());
        assertNotNull(user.catalog.findBySku(Host.PLAN));
        assertTrue(form.isFinishing());

        // a second registration of the same id shows the back-end's message
        final LoginActivity again = form();
        // Forces register mode so the same id is sent for registration a second time.
        again.setLoginMode(false);
        fill(again, "User", Host.USER, Host.PASSWORD, Host.PASSWORD);
        again.submitButton.performClick();
        final AlreadyRegisteredEvent failed = host.await(AlreadyRegisteredEvent.class);
        final Intent dialog = nextDialog();
        // The dialog shows the failure event's message text unchanged.
        assertEquals(failed.message, dialog.getStringExtra("message"));
        assertTrue(dialog.getStringExtra("message").contains("already registered"));
        // A failed registration keeps the form open for another try.
        assertFalse(again.isFinishing());
    }

    @Test
    public void registerChecksShowTheirDialogAndSendNothing() throws Exception {
        final LoginActivity form = form();
        fill(form, "", Host.USER, Host.PASSWORD, Host.PASSWORD);
        form.submitButton.performClick();
        // An empty name marks the field with errorBackground instead of opening a dialog.
        assertSame(form.errorBackground, form.nameField.getBackground());
        fill(form, "User", "", Host.PASSWORD, Host.PASSWORD);
        form.submitButton.performClick();
        assertSame(form.errorBackground, form.emailField.getBackground());
        // Neither empty-field attempt queued a dialog; these checks only mark the field.
        assertNull(nextDialog());
        // typing again clears the marks
        form.emailField.setText(Host.USER);
        // Typing resets the background to the plain input drawable.
        assertEquals(R.drawable.input, shadowOf(form.emailField.getBackground()).getCreatedFromResId());

        // A value that is not an email address opens the Invalid Userid dialog.
        fill(form, "User", "not-an-email", Host.PASSWORD, Host.PASSWORD);
        form.submitButton.performClick();
        assertEquals("Invalid Userid", nextDialog().getStringExtra("subtitle"));

        fill(form, "User", Host.USER, Host.PASSWORD, Host.PASSWORD + "x");
        form.submitButton.performClick();
        assertEquals("Passwords are Unequal", nextDialog().getStringExtra("subtitle"));
        // A mismatch opens a dialog and also marks the confirm field until it is typed in again.
        assertEquals(R.drawable.input_error, shadowOf(form.confirmPasswordField.getBackground()).getCreatedFromResId());
        form.confirmPasswordField.setText(Host.PASSWORD);
        assertEquals(R.drawable.input, shadowOf(form.confirmPasswordField.getBackground()).getCreatedFromResId());

        // Each of these passwords is rejected with the same subtitle; the value is the assertion
        // message, so a failure names the password that passed.
        for (String weak : new String[] {"Short1", "0123456789", "abcdefghij", "aaaaaaBcd1"}) {
            fill(form, "User", Host.USER, weak, weak);
            form.submitButton.performClick();
            assertEquals(weak, "Password is Too Simple", nextDialog().getStringExtra("subtitle"));
        }
        Host.idle();
        // No register request was posted and the backend holds no account, so none of the failed
        // checks reached the backend.
        for (Object e : host.events) assertFalse(e instanceof RegisterRequestEvent);
        assertTrue(backend.accounts.isEmpty());
    }

    @Test
    public void loginStoresTheAccountStateAndClosesTheForm() throws Exception {
        host.register();
        // Paid until 30 days from now in seconds: now/1000 + 30*24*3600 = now + 2,592,000.
        backend.markPaid(Host.USER, Host.PLAN, System.currentTimeMillis() / 1000 + 30 * 24 * 3600);

        final LoginActivity form = form();
        assertTrue(form.isLoginMode());
        assertEquals(Host.USER, form.emailField.getText().toString());
        form.passwordField.setText(Host.PASSWORD);
        form.submitButton.performClick();
        host.await(LoginResultEvent.class);

        final UserModel user = VPNApplicationImpl.vpnState;
        assertTrue(user.isEntitled());
        assertEquals(Host.PLAN, user.getEntitlement().sku);
        assertTrue(user.getLogin().isValid());
        // After login the state holds exactly one device entry, the catalog with the plan, and
        // three regions.
        assertEquals(1, user.devices.entries.size());
        assertNotNull(user.catalog.findBySku(Host.PLAN));
        assertEquals(3, RegionStore.regions.size());
        assertTrue(form.isFinishing());
    }

    /** Subtitle of the next dialog opened, skipping other screens. */
    String nextDialogSubtitle() {
        // Reads and discards started intents until a DialogActivity appears; returns null when the
        // queue empties first.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(DialogActivity.class.getName())) return next.getStringExtra("subtitle");
        }
        return null;
    }

    /**
     * Drains old intents, submits the given password, waits for the expected failure event and
     * then ViewResetEvent, checks that submit is enabled again and returns the next dialog's
     * subtitle.
     */
    String login(final LoginActivity form, final String password, final Class<?> failure) throws Exception {
        // The empty body is intended: each condition call removes one started intent.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        form.passwordField.setText(password);
        form.submitButton.performClick();
        host.await(failure);
        // ViewResetEvent comes after the failure event and re-enables submit, so the isEnabled
        // check would be racy without this wait.
        host.await(ViewResetEvent.class);
        assertTrue(form.submitButton.isEnabled());
        return nextDialogSubtitle();
    }

    @Test
    public void eachLoginFailureCodeReachesTheUser() throws Exception {
        Host.bindableService();
        host.register();
        // Builds a connect screen that stays registered on the bus while the form is used, so it
        // also receives the failure events.
        Robolectric.buildActivity(ConnectActivity.class).setup();
        final LoginActivity form = form();
        // Expiry 30 days ahead in seconds, reused below to make the plan valid again.
        final long month = System.currentTimeMillis() / 1000 + 30 * 24 * 3600;

        // 401: no paid plan; the connect screen shows the expired-plan dialog
        assertEquals("Expired Usage Plan", login(form, Host.PASSWORD, SubscriptionRequiredEvent.class));
        // The failed login leaves the stored entitlement invalid.
        assertFalse(VPNApplicationImpl.vpnState.getEntitlement().isValid());
        // 403
        assertEquals("Invalid Credentials", login(form, "Wrong42Password", LoginFailedEvent.class));
        // 402 and 405 also end the login
        backend.markPaid(Host.USER, Host.PLAN, month);
        // Each backend status string leads to its own failure event and subtitle.
        backend.setStatus(Host.USER, "st-inactive");
        assertEquals("Subscription Hold", login(form, Host.PASSWORD, LoginFailedEvent.class));
        // A failure here also leaves the user logged out.
        assertFalse(VPNApplicationImpl.vpnState.getLogin().loggedIn);
        backend.setStatus(Host.USER, "st-paused");
        assertEquals("Login Failed", login(form, Host.PASSWORD, FailedApiEvent.class));
        // 404
        backend.setStatus(Host.USER, "st-active");
        // month - 31 days = now + 30 days - 31 days, one day in the past, so the plan is expired.
        backend.markPaid(Host.USER, Host.PLAN, month - 31 * 24 * 3600);
        assertEquals("Expired Usage Plan", login(form, Host.PASSWORD, SubscriptionExpiredEvent.class));
        // 426: this device is not yet attached and the plan is full; the account screen opens to detach one
        backend.markPaid(Host.USER, Host.PLAN, month);
        // Clears all attached devices, then fills the plan with MAX_DEVICES others so this device
        // cannot be added.
        backend.accounts.get(Host.USER).devices.clear();
        for (int i = 0; i < BackendStandIn.MAX_DEVICES; i++) backend.addDevice(Host.USER, "other-" + i);
        // Drained by hand because this case opens AccountDetailActivity instead of a dialog, which
        // login() would skip.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        form.passwordField.setText(Host.PASSWORD);
        form.submitButton.performClick();
        host.await(RemoveDeviceEvent.class);
        host.await(ViewResetEvent.class);
        final Intent account = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountDetailActivity.class.getName(), account.getComponent().getClassName());
        // The account screen gets the account id as the accountid extra and lists three devices.
        assertEquals(Host.USER, account.getStringExtra("accountid"));
        assertEquals(3, Robolectric.buildActivity(AccountDetailActivity.class, account).setup().get().deviceList.getAdapter().getItemCount());
        // anything else: the back-end cannot be reached
        backend.stop();
        // With the backend stopped, the failure is ApiUnreachableEvent.
        assertEquals("Service is Unreachable", login(form, Host.PASSWORD, ApiUnreachableEvent.class));
        // Through every failure code the form never finished.
        assertFalse(form.isFinishing());
    }
}
