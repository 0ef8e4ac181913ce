package app.ui;

import android.view.View;

import com.obdator.activities.SettingsActivity;

public final class SettingsCloseListener implements View.OnClickListener {
    public final SettingsActivity settingsActivity;

    public SettingsCloseListener(SettingsActivity settingsActivity2) {
        this.settingsActivity = settingsActivity2;
    }

    @Override
    public final void onClick(View view) {
        // Only closes the settings screen. Choices are stored as they change.
        this.settingsActivity.finish();
    }
}
