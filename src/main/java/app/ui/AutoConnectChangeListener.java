/*
 * Stores the auto-connect setting from the settings radio group: the checked button's position
 * among the group's children picks the value.
 */
package app.ui;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obdator.activities.SettingsActivity;

import app.vpn2.VpnSetting;

public final class AutoConnectChangeListener implements RadioGroup.OnCheckedChangeListener {
	public final SettingsActivity settingsActivity;

	public AutoConnectChangeListener(SettingsActivity settingsActivity) {
		this.settingsActivity = settingsActivity;
	}

	@Override
	public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		RadioButton radioButton = settingsActivity.autoStartGroup.findViewById(checkedId);
		radioButton.setChecked(true);
		int index = settingsActivity.autoStartGroup.indexOfChild(radioButton);
		// Position 0 writes false and position 1 writes true; any other position returns without
		// touching AUTOCONNECT.
		if (index != 0) {
			if (index == 1) {
				VpnSetting.AUTOCONNECT.setBoolean(true);
			}
			return;
		}
		VpnSetting.AUTOCONNECT.setBoolean(false);
	}
}
