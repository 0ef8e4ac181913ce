/*
 * Text watcher that LoginActivity puts on its email field, so any edit drops the error background
 * that marked the address. Only afterTextChanged acts; the other two callbacks are empty because
 * TextWatcher requires them.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.obdator.activities.LoginActivity;
import com.obdator.app.R;

/**
 * Watches a text field and, after any edit, puts the email field back on the plain input
 * background.
 */
public final class EmailFieldResetWatcher implements TextWatcher {
    /**
     * Held so each edit can reach the activity's emailField.
     */
    public final LoginActivity loginActivity;

    public EmailFieldResetWatcher(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // This clears any error background on the email field as soon as the user types again.
        this.loginActivity.emailField.setBackgroundResource(R.drawable.input);
    }
}
