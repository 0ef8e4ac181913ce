package app.ui;

import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obdator.activities.SettingsActivity;

import app.vpn2.VpnSetting;

public final class AutoConnectChangeListener implements RadioGroup.OnCheckedChangeListener {
	public final SettingsActivity settingsActivity;

	public AutoConnectChangeListener(SettingsActivity settingsActivity2) {
		settingsActivity = settingsActivity2;
	}

	@Override
	public final void onCheckedChanged(RadioGroup radioGroup, int i) {
		CompoundButton radioButton = (RadioButton) settingsActivity.autoStartGroup.findViewById(i);
		radioButton.setChecked(true);
		// Only the first two buttons are mapped. Index 0 turns auto-connect off, index 1 turns it
		// on, and any other index changes nothing.
		int i2 = settingsActivity.autoStartGroup.indexOfChild(radioButton);
		if (i2 != 0) {
			if (i2 == 1) {
				VpnSetting.AUTOCONNECT.setBoolean(true);
			}
			return;
		}
		VpnSetting.AUTOCONNECT.setBoolean(false);
	}
}
