/*
 * Closes the settings screen when clicked by finishing the SettingsActivity it was built with;
 * nothing else changes.
 */
package app.ui;

import android.view.View;

import com.obdator.activities.SettingsActivity;

public final class SettingsCloseListener implements View.OnClickListener {
    public final SettingsActivity settingsActivity;

    public SettingsCloseListener(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final void onClick(View view) {
        this.settingsActivity.finish();
    }
}
