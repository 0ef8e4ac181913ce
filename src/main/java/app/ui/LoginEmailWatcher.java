package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.obdator.activities.LoginActivity;

public final class LoginEmailWatcher implements TextWatcher {
    public final LoginActivity loginActivity;

    public LoginEmailWatcher(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Every edit makes the same updatePasswordBackground(false) call that the submit path
        // makes for an empty password or mismatched fields.
        this.loginActivity.updatePasswordBackground(false);
    }
}
