/*
 * Stores the tutorial preference from the settings screen's tutorial radio group, based on where
 * the checked button sits in the group.
 */
package app.ui;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.prefs.VpnPref;
import com.obdator.activities.SettingsActivity;

public final class ShowTutorialRadioListener implements RadioGroup.OnCheckedChangeListener{
	public final SettingsActivity settingsActivity;

	public ShowTutorialRadioListener(SettingsActivity settingsActivity){
		this.settingsActivity = settingsActivity;
	}

	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId){
		// The button is looked up in tutorialGroup and checked. Position 0 stores false and
		// position 1 stores true; any other position leaves the preference unchanged.
		RadioButton b = settingsActivity.tutorialGroup.findViewById(checkedId);
		b.setChecked(true);
		int ix = settingsActivity.tutorialGroup.indexOfChild(b);
		
		switch(ix){
		case 0:
			VpnPref.SHOWTUTORIAL.setBoolean(false);
			break;
		case 1:
			VpnPref.SHOWTUTORIAL.setBoolean(true);
		}
	}

}
