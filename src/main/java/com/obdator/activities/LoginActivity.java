/*
 * The form's mode lives only in the submit button's text, which setLoginMode writes and
 * isLoginMode reads back. onCreate registers the activity on the bus, and onDestroy unregisters
 * it. Between those two calls, text watchers keep the field backgrounds current, and result and
 * failure events drive the busy state and close the form.
 */
package com.obdator.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import base.BaseActivity;
import app.billing.Credentials;
import app.ui.PasswordFieldWatcher;
import app.ui.EmailFieldResetWatcher;
import app.ui.LoginSubmitListener;
import events.ApiUnreachableEvent;
import events.FailedApiEvent;
import events.LoginResultEvent;
import events.RegisterResultEvent;
import events.RemoveDeviceEvent;
import events.SubscriptionExpiredEvent;
import events.SubscriptionRequiredEvent;

import com.obdator.app.R;
import com.obdator.app.VPNApplicationImpl;

/**
 * Login and registration form. The submit button's label is the mode ("LOGIN" or "REGISTER") and
 * the toggle switches it; LoginSubmitListener checks the input and posts the request, and the
 * result or failure comes back here as an event. A success closes the form so the connect screen
 * goes on.
 */
public class LoginActivity extends BaseActivity {
    public TextView titleView;
    public EditText nameField;
    public EditText emailField;
    public EditText passwordField;
    public EditText confirmPasswordField;
    public Button submitButton;
    public TextView toggleButton;
    public ProgressBar loginProgress;
    public Drawable errorBackground;

    /**
     * Any well-formed email address is a valid userid.
     */
    public static boolean isValidEmail(LoginActivity activity, String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // register throws a RuntimeException, for example when this object is already
            // registered; the exception is logged and onCreate goes on with the layout.
            VPNApplicationImpl.eventBus.register(this);
        } catch (RuntimeException ex) {
            VPNApplicationImpl.log.error(ex, "--- LoginActivity: %s, %s", "onCreate", "Cannot register with event bus");
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.login);

        titleView = findViewById(R.id.loginTitle);
        nameField = findViewById(R.id.nameField);
        emailField = findViewById(R.id.emailField);
        passwordField = findViewById(R.id.passwordField);
        confirmPasswordField = findViewById(R.id.confirmPasswordField);
        submitButton = findViewById(R.id.submitButton);
        toggleButton = findViewById(R.id.toggleButton);
        loginProgress = findViewById(R.id.loginProgress);
        errorBackground = ContextCompat.getDrawable(this, R.drawable.input_error);

        // The email watcher clears its own field's error mark on any edit; both password fields
        // share one behavior, rechecking emptiness and match on each keystroke.
        emailField.addTextChangedListener(new EmailFieldResetWatcher(this));
        passwordField.addTextChangedListener(new PasswordFieldWatcher(this));
        confirmPasswordField.addTextChangedListener(new PasswordFieldWatcher(this));
        submitButton.setOnClickListener(new LoginSubmitListener(this));
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current mode is read back from the button text, so each tap flips it.
                setLoginMode(!isLoginMode());
            }
        });

        // A device that already holds an account logs in with it; a new one registers first.
        final Credentials credentials = VPNApplicationImpl.vpnState.credentials;
        setLoginMode(credentials.account != null);
        if (credentials.account != null) {
            emailField.setText(credentials.account);
        }

        // hideProgress runs first so the buttons start enabled; the launching intent can ask for
        // the busy state with a true "progress" extra.
        hideProgress();
        if (getIntent().getBooleanExtra("progress", false)) {
            showProgress();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Pairs the register in onCreate, so the bus no longer holds or calls a destroyed
        // activity.
        VPNApplicationImpl.eventBus.unregister(this);
    }

    public final boolean isLoginMode() {
        // Compares case-insensitively with "login", so only the LOGIN label counts; any other text
        // reads as registration mode.
        return "login".equalsIgnoreCase(submitButton.getText().toString());
    }

    /**
     * Login asks for userid and password; registration also for a name and the password twice.
     */
    public final void setLoginMode(boolean login) {
        titleView.setText(login ? "Login" : "Register");
        submitButton.setText(login ? "LOGIN" : "REGISTER");
        toggleButton.setText(login ? "New here? Register" : "Already registered? Login");
        nameField.setVisibility(login ? View.GONE : View.VISIBLE);
        // Hidden fields keep their text, and passwordsMatch still compares the confirmation in
        // login mode.
        confirmPasswordField.setVisibility(login ? View.GONE : View.VISIBLE);
    }

    public final boolean passwordsMatch() {
        return passwordField.getText().toString().equals(confirmPasswordField.getText().toString());
    }

    /**
     * Marks the password when tooSimple is set or it is empty, and the confirmation when it
     * differs; each field that passes gets the plain background back.
     */
    public final void updatePasswordBackground(boolean tooSimple) {
        // Password "abc" with an empty confirmation gives a plain password field and an error
        // confirmation.
        passwordField.setBackgroundResource(tooSimple || passwordField.length() == 0 ? R.drawable.input_error : R.drawable.input);
        confirmPasswordField.setBackgroundResource(passwordsMatch() ? R.drawable.input : R.drawable.input_error);
    }

    public final void showProgress() {
        loginProgress.setVisibility(View.VISIBLE);
        submitButton.setEnabled(false);
    }

    public final void hideProgress() {
        loginProgress.setVisibility(View.GONE);
        submitButton.setEnabled(true);
        toggleButton.setEnabled(true);
    }

    // ### Events

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(LoginResultEvent loginEvent) {
        VPNApplicationImpl.eventBus.logEvent(loginEvent);
        if (loginEvent.success) {
            // An unsuccessful result leaves the form as it is.
            finish();
        }
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, so these handlers may change views even
     * when the event was posted from a worker.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(RegisterResultEvent registerEvent) {
        VPNApplicationImpl.eventBus.logEvent(registerEvent);
        if (registerEvent.success) {
            finish();
        }
    }

    /**
     * Every failed call ends the busy state. Too many devices (426) opens the account screen to
     * detach one; the connect screen underneath reports unreachable, expired and missing plans
     * itself; any other failure is shown with its title and message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(FailedApiEvent failedEvent) {
        VPNApplicationImpl.eventBus.logEvent(failedEvent);
        hideProgress();
        // Reapplies the current mode's texts and field visibility.
        setLoginMode(isLoginMode());

        if (failedEvent instanceof RemoveDeviceEvent) {
            Intent intent = new Intent(this, AccountDetailActivity.class);
            // NEW_TASK with SINGLE_TOP reuses an account screen already on top instead of stacking
            // a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The trimmed email and password go along as the accountid and password extras.
            intent.putExtra("accountid", emailField.getText().toString().trim());
            intent.putExtra("password", passwordField.getText().toString().trim());
            startActivity(intent);
        } else if (!(failedEvent instanceof ApiUnreachableEvent
                || failedEvent instanceof SubscriptionRequiredEvent
                || failedEvent instanceof SubscriptionExpiredEvent)) {
            DialogActivity.showWithOk("Alert ...", failedEvent.title, failedEvent.message, this, null);
        }
    }
}
