/*
 * Handles the submit button of the login screen, which serves both login and registration; the
 * button label picks the mode. Login checks that email and password are filled, then posts a
 * LoginRequestEvent. Registration checks name, email format, matching passwords and password
 * strength, then clears stored credentials and posts a RegisterRequestEvent. A failing check marks
 * a field or shows a dialog and stops, so nothing is posted.
 */
package app.ui;

import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.obdator.activities.DialogActivity;
import com.obdator.activities.LoginActivity;
import com.obdator.app.VPNApplicationImpl;

import app.util.ClickDebouncer;
import events.LoginRequestEvent;
import events.RegisterRequestEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LoginSubmitListener implements View.OnClickListener {
    public final LoginActivity loginActivity;

    public LoginSubmitListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        // The submit button is debounced before any check runs, including checks that then fail.
        ClickDebouncer.debounce(this.loginActivity.submitButton);
        // Email, password and name are read trimmed, and these trimmed values are the ones written
        // back and sent.
        String email = this.loginActivity.emailField.getEditableText().toString().trim();
        String password = this.loginActivity.passwordField.getEditableText().toString().trim();
        String name = this.loginActivity.nameField.getEditableText().toString().trim();
        String buttonLabel = this.loginActivity.submitButton.getText().toString();
        if ("login".equalsIgnoreCase(buttonLabel)) {
            // Only the first empty field is flagged, so an empty email hides an empty password.
            if (email.isEmpty()) {
                this.loginActivity.emailField.setBackground(this.loginActivity.errorBackground);
            } else if (password.isEmpty()) {
                this.loginActivity.updatePasswordBackground(false);
            } else {
                // an invalid userid is only reported; the login still goes ahead
                if (!LoginActivity.isValidEmail(this.loginActivity, email)) {
                    DialogActivity.showWithOk("Alert ...", "Invalid Userid", "The userid must be a valid email.\n\nIf you use an email that is invalid or does not exist, then you will not be able to reset your password.", this.loginActivity.getApplicationContext(), null);
                }
                // The toggle button is disabled and progress is shown before the request goes out,
                // and the fields are rewritten with their trimmed values.
                this.loginActivity.toggleButton.setEnabled(false);
                this.loginActivity.showProgress();
                this.loginActivity.emailField.setText(email);
                this.loginActivity.passwordField.setText(password);
                VPNApplicationImpl.eventBus.post(new LoginRequestEvent(email, password));
            }
        } else if (name.isEmpty()) {
            this.loginActivity.nameField.setBackground(this.loginActivity.errorBackground);
        } else if (email.isEmpty()) {
            this.loginActivity.emailField.setBackground(this.loginActivity.errorBackground);
        } else if (!LoginActivity.isValidEmail(this.loginActivity, email)) {
            DialogActivity.showWithOk("Alert ...", "Invalid Userid", "The userid must be a valid email.\n\nIf you use an email that is invalid or does not exist, then you will not be able to reset your password.", this.loginActivity.getApplicationContext(), null);
        } else if (this.loginActivity.passwordsMatch()) {
            // password rules: at least 10 characters, no character more than 5 times, enough variety
            HashMap<Character, Integer> counts = new LinkedHashMap<>();
            // Strength is checked on the raw field text, which is not trimmed, while the trimmed
            // password is what gets sent.
            int length = this.loginActivity.passwordField.length();
            char[] chars = new char[length];
            this.loginActivity.passwordField.getEditableText().getChars(0, this.loginActivity.passwordField.length(), chars, 0);
            // Starts true, so a field shorter than 10 characters fails without anything being
            // counted.
            boolean tooSimple = true;
            if (this.loginActivity.passwordField.length() >= 10) {
                // Counts each character. The map keeps first-seen order, and the checks below look
                // only at distinct characters.
                for (int index = 0; index < length; index++) {
                    char c = chars[index];
                    int count = counts.containsKey(c) ? counts.get(c) : 0;
                    counts.put(c, count + 1);
                }
                Iterator<Map.Entry<Character, Integer>> iterator = counts.entrySet().iterator();
                int maxRepeat = 0;
                boolean hasDigit = false;
                boolean hasOther = false;
                boolean hasUpper = false;
                boolean hasLower = false;
                boolean overRepeated = false;
                // Any character seen more than 5 times ends the scan. Otherwise the loop notes the
                // highest count and whether digits, non-digits, lowercase and uppercase appear.
                while (iterator.hasNext()) {
                    Map.Entry<Character, Integer> entry = iterator.next();
                    if (entry.getValue() > 5) {
                        overRepeated = true;
                        break;
                    }
                    if (maxRepeat < entry.getValue()) {
                        maxRepeat = entry.getValue();
                    }
                    if (Character.isDigit(entry.getKey())) {
                        hasDigit = true;
                    } else {
                        hasOther = true;
                    }
                    if (Character.isLowerCase(entry.getKey())) {
                        hasLower = true;
                    }
                    if (Character.isUpperCase(entry.getKey())) {
                        hasUpper = true;
                    }
                }
                // Too simple when a character repeats more than 5 times, when every character is a
                // digit used once, or when there is no digit and not both lowercase and uppercase.
                // Traces: 1234567890 fails by the second rule and abcdefghij by the third;
                // abc123defg, Abcdefghij and 1122334455 all pass.
                tooSimple = overRepeated
                        || maxRepeat == 1 && hasDigit && !hasOther
                        || hasOther && !hasDigit && (!hasUpper || !hasLower);
            }
            if (tooSimple) {
                // The password background is updated with true here and with false for an empty or
                // unequal password.
                this.loginActivity.updatePasswordBackground(true);
                DialogActivity.showWithOk("Alert ...", "Password is Too Simple", "Passwords Must Be:\n\n1. At least 10 characters,\n2. Mix of numbers and letters,\n3. Max 5 repeated characters,\n4. Easy to remember.", this.loginActivity.getApplicationContext(), null);
                return;
            }
            Typeface typeface = this.loginActivity.passwordField.getTypeface();
            this.loginActivity.passwordField.setTypeface(typeface);
            EditText text = this.loginActivity.passwordField;
            // Places the cursor after the last character.
            text.setSelection(text.length());
            // The password is masked again.
            this.loginActivity.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // The confirm field is hidden but keeps its layout space.
            this.loginActivity.confirmPasswordField.setVisibility(View.INVISIBLE);
            this.loginActivity.emailField.setText(email);
            this.loginActivity.nameField.setText(name);
            this.loginActivity.passwordField.setText(password);
            // Stored credentials are cleared before the register request is posted.
            VPNApplicationImpl.vpnState.clearCredentials();
            this.loginActivity.showProgress();
            VPNApplicationImpl.eventBus.post(new RegisterRequestEvent(name, email, password));
        } else {
            // Unequal passwords flag the field and show a dialog; nothing is posted.
            this.loginActivity.updatePasswordBackground(false);
            DialogActivity.showWithOk("Alert ...", "Passwords are Unequal", "Please ensure that the same password is in both fields.", this.loginActivity.getApplicationContext(), null);
        }
    }
}
