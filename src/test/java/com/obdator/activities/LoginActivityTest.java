package com.obdator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.obdator.app.VPNApplicationImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.billing.UserModel;
import backend.BackendStandIn;
import events.AlreadyRegisteredEvent;
import events.LoginResultEvent;
import events.RegisterRequestEvent;
import events.RegisterResultEvent;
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

    @After
    public void tearDown() {
        backend.stop();
    }

    LoginActivity form() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    void fill(final LoginActivity form, final String name, final String email, final String password, final String confirm) {
        form.nameField.setText(name);
        form.emailField.setText(email);
        form.passwordField.setText(password);
        form.confirmPasswordField.setText(confirm);
    }

    /** The dialog the next started activity shows, or null when none was started. */
    Intent nextDialog() {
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
        again.setLoginMode(false);
        fill(again, "User", Host.USER, Host.PASSWORD, Host.PASSWORD);
        again.submitButton.performClick();
        final AlreadyRegisteredEvent failed = host.await(AlreadyRegisteredEvent.class);
        final Intent dialog = nextDialog();
        assertEquals(failed.message, dialog.getStringExtra("message"));
        assertTrue(dialog.getStringExtra("message").contains("already registered"));
        assertFalse(again.isFinishing());
    }

    @Test
    public void registerChecksShowTheirDialogAndSendNothing() throws Exception {
        final LoginActivity form = form();
        fill(form, "", Host.USER, Host.PASSWORD, Host.PASSWORD);
        form.submitButton.performClick();
        assertNull(nextDialog());

        fill(form, "User", "not-an-email", Host.PASSWORD, Host.PASSWORD);
        form.submitButton.performClick();
        assertEquals("Invalid Userid", nextDialog().getStringExtra("subtitle"));

        fill(form, "User", Host.USER, Host.PASSWORD, Host.PASSWORD + "x");
        form.submitButton.performClick();
        assertEquals("Passwords are Unequal", nextDialog().getStringExtra("subtitle"));

        for (String weak : new String[] {"Short1", "0123456789", "abcdefghij", "aaaaaaBcd1"}) {
            fill(form, "User", Host.USER, weak, weak);
            form.submitButton.performClick();
            assertEquals(weak, "Password is Too Simple", nextDialog().getStringExtra("subtitle"));
        }
        Host.idle();
        for (Object e : host.events) assertFalse(e instanceof RegisterRequestEvent);
        assertTrue(backend.accounts.isEmpty());
    }

    @Test
    public void loginStoresTheAccountStateAndClosesTheForm() throws Exception {
        VPNApplicationImpl.eventBus.post(new RegisterRequestEvent("User", Host.USER, Host.PASSWORD));
        host.await(RegisterResultEvent.class);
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
        assertEquals(1, user.devices.entries.size());
        assertNotNull(user.catalog.findBySku(Host.PLAN));
        assertTrue(form.isFinishing());
    }
}
