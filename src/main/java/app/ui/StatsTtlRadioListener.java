/*
 * Stores the stats TTL preference from the settings screen's clear-stats radio group, based on
 * where the checked button sits in the group.
 */
package app.ui;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.prefs.VpnPref;
import com.obdator.activities.SettingsActivity;

public final class StatsTtlRadioListener implements RadioGroup.OnCheckedChangeListener{
	public final SettingsActivity settingsActivity;

	public StatsTtlRadioListener(SettingsActivity settingsActivity){
		this.settingsActivity = settingsActivity;
	}

	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId){
		RadioButton b = settingsActivity.clearStatsGroup.findViewById(checkedId);
		b.setChecked(true);
		int ix = settingsActivity.clearStatsGroup.indexOfChild(b);
		
		// The mapping is inverted: position 0 stores 1 and position 1 stores 0. Any other position
		// stores nothing.
		switch(ix){
		case 0:
			VpnPref.STATSTTL.setInt(1);
			break;
		case 1:
			VpnPref.STATSTTL.setInt(0);
		}
	}

}
