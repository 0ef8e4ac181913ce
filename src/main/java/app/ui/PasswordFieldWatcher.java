/*
 * Text watcher that LoginActivity puts on both the password field and the confirmation field, so
 * each keystroke in either one rechecks both. An empty password and a confirmation that differs
 * turn to the error background, and each clears as soon as it passes.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.obdator.activities.LoginActivity;

public final class PasswordFieldWatcher implements TextWatcher {
    public final LoginActivity loginActivity;

    public PasswordFieldWatcher(LoginActivity loginActivity) {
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
        // Every edit makes the same updatePasswordBackground(false) call that the submit path
        // makes for an empty password or mismatched fields.
        this.loginActivity.updatePasswordBackground(false);
    }
}
