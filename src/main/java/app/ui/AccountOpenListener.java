/*
 * Opens the account detail screen from settings when clicked, starting AccountDetailActivity from
 * the stored SettingsActivity.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.obdator.activities.AccountDetailActivity;
import com.obdator.activities.SettingsActivity;

public final class AccountOpenListener implements View.OnClickListener {
    public final SettingsActivity settingsActivity;

    public AccountOpenListener(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onClick(View view) {
        SettingsActivity activity = this.settingsActivity;
        Intent intent = new Intent(activity, AccountDetailActivity.class);
        // The account screen gets a FinishOnResultReceiver for this settings activity as its "finisher"
        // extra.
        intent.putExtra("finisher", new FinishOnResultReceiver(activity));
        // A new task is allowed, and an instance already at the top of the stack is reused rather
        // than stacked again.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }
}
