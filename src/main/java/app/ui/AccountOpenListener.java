package app.ui;

import android.content.Intent;
import android.view.View;

import com.obdator.activities.AccountDetailActivity;
import com.obdator.activities.SettingsActivity;

public final class AccountOpenListener implements View.OnClickListener {
    public final SettingsActivity settingsActivity;

    public AccountOpenListener(SettingsActivity settingsActivity2) {
        this.settingsActivity = settingsActivity2;
    }

    @Override
    public final void onClick(View view) {
        SettingsActivity activity = this.settingsActivity;
        Intent intent = new Intent(activity, AccountDetailActivity.class);
        // The account screen gets a SettingsFinisher for this settings activity as its "finisher"
        // extra.
        intent.putExtra("finisher", new FinishOnResultReceiver(activity));
        // 805306368 is 0x30000000, which is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_SINGLE_TOP.
        intent.setFlags(805306368);
        activity.startActivity(intent);
    }
}
